/*
 * A horizontal row of clickable stars acting as a rating widget. The constructor reads an optional
 * primary color, and layoutStars adds one star per rating value, tagged 1 to n. A tap or setValue
 * stores the value and fills each star whose tag is at most that value. A tap also reports the
 * value to the listener, so setListener must be called before any star is tapped.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class StarRatingView extends LinearLayout implements RatingWidget, View.OnClickListener {

    private RatingBar.OnRatingBarChangeListener listener;
    /**
     * -1 means no rating is chosen, and updateFilled leaves the stars untouched while it holds.
     */
    private int value = -1;
    private int color = 0xFF0000FF;
    public StarRatingView(Context context, ElementProperties elementProperties) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        try {

            if (elementProperties.getShape() != null) {
                final ShapeStyle shapeStyle = elementProperties.getShape();

                if (!TextUtils.isEmpty(shapeStyle.getPrimaryColor())) {
                    // A color string that fails to parse throws, is logged by the catch, and keeps
                    // the default color.
                    color = Color.parseColor(shapeStyle.getPrimaryColor());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void updateFilled() {

        if (value == -1) {
            return;
        }

        for(int i = 0; i < this.getChildCount(); i++) {
            final StarView starView = (StarView) this.getChildAt(i);
            // Tags start at 1, so a value of 3 fills stars 1 to 3 and clears the rest.
            starView.setIsFilled((int) starView.getTag() <= value);
        }
    }

    public void layoutStars(final int noOfStars, final int width, final int height) {
        int margin = ViewUtils.dpToPx(4);

        this.setGravity(Gravity.CENTER);

        //  Calculate available space for each star
        int containerSpace = width / noOfStars;

        // Each star takes its equal share of the width minus a margin on both sides.
        int starSize = containerSpace - 2 * margin;

        // If that is taller than the row, the size is taken from the height instead.
        if (starSize > height) {
            starSize = height - 2 * margin;
        }

        for(int i = 1; i <= noOfStars; i++) {

            StarView star = new StarView(getContext(), this.color);
            star.setContentDescription(Integer.toString(i));

            LayoutParams starParams = new LayoutParams(starSize, starSize);
            starParams.setMargins(margin, margin, margin, margin);
            star.setTag(i);
            star.setOnClickListener(this);
            this.addView(star, starParams);

        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View view) {

        this.value = (int) view.getTag();
        updateFilled();
        // No RatingBar exists here, so null is passed as the bar, and true marks the change as
        // user-made.
        listener.onRatingChanged(null, value, true);
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        updateFilled();
    }
}
