/*
 * Shows a row or two of circular numbered buttons for picking one rating between a minimum and a
 * maximum. layoutNumbers must be called first to build the buttons, each tagged with its number. A
 * click or setValue stores the number in value, and setSelectedNumber then restyles every button:
 * the chosen one is filled, the rest are outlined. The two colors come from the element's shape
 * style. Clicks are passed to the registered RatingBar listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.widget.TextViewCompat;

public class NumberRatingView extends LinearLayout implements RatingWidget, View.OnClickListener {

    private RatingBar.OnRatingBarChangeListener listener;
    /**
     * Last chosen number; -1 means nothing has been picked yet, and getValue returns it until a
     * click or setValue changes it.
     */
    private int value = -1;
    /**
     * selectedColor is read from the shape's secondary color and normalColor from its primary
     * color; each keeps this default when the shape or that color is missing.
     */
    private int selectedColor = 0xFFFFFFFF;
    private int normalColor = 0xFF0000FF;
    private int strokeWidth = ViewUtils.dpToPx(1);

    public NumberRatingView(final Context context, ElementProperties elementProperties) {
        super(context);

        // A malformed color string makes Color.parseColor throw; the exception is logged, and a
        // color parsed before the failure is kept.
        try {
            if (elementProperties.getShape() != null) {
                final ShapeStyle shapeStyle = elementProperties.getShape();

                if (!TextUtils.isEmpty(shapeStyle.getSecondaryColor())) {
                    selectedColor = Color.parseColor(shapeStyle.getSecondaryColor());
                }

                if (!TextUtils.isEmpty(shapeStyle.getPrimaryColor())) {
                    normalColor = Color.parseColor(shapeStyle.getPrimaryColor());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private Drawable createCircleDrawable(int fillColor, int strokeColor) {

        //  Shape container (the circle)
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(fillColor);

        //  Stroke (border)
        shape.setStroke(strokeWidth, strokeColor);

        return shape;
    }

    /**
     * Adds one square button per number from minNumber to maxNumber inclusive, all in the
     * unselected style, to the given container; an empty range adds nothing.
     */
    private void addNumberButtons(final int minNumber, final int maxNumber, final int buttonSize, final int margin, LinearLayout container) {

        for (int i = minNumber; i <= maxNumber; i++) {

            Button number = new Button(getContext());
            number.setText(String.valueOf(i));

            LayoutParams buttonParams = new LayoutParams(buttonSize, buttonSize);
            buttonParams.setMargins(margin, margin, margin, margin);
            // The number is stored as the tag, which onClick and updateButtonState read back with
            // an int cast.
            number.setTag(i);
            number.setOnClickListener(this);
            number.setTextColor(normalColor);
            // Text shrinks uniformly from its current size down to 10 in steps of 1, so longer
            // numbers still fit inside the circle.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(number, 10, (int) number.getTextSize(), 1, TypedValue.COMPLEX_UNIT_DIP);
            ViewUtils.setBackground(number, createCircleDrawable(Color.TRANSPARENT, selectedColor));

            container.addView(number, buttonParams);
        }
    }

    private void updateButtonState(final Button button, final int selectedValue) {
        // A matching tag gets selectedColor text on a circle filled and stroked with normalColor;
        // any other button gets normalColor text on a transparent circle stroked with
        // selectedColor.
        button.setTextColor((int) button.getTag() != selectedValue ? normalColor : selectedColor);
        ViewUtils.setBackground(button, createCircleDrawable((int) button.getTag() != selectedValue ? Color.TRANSPARENT : normalColor, (int) button.getTag() != selectedValue ? selectedColor : normalColor));
    }

    private void setSelectedNumber(final int selectedValue) {
        // Children are plain Buttons in the single-row layout, or two LinearLayout rows of Buttons
        // in the two-row layout; any non-Button child is cast as a row.
        for (int i = 0; i < getChildCount(); i++) {

            if (getChildAt(i) instanceof Button) {
                final Button button = (Button) getChildAt(i);
                updateButtonState(button, selectedValue);
            } else {
                final LinearLayout child = (LinearLayout) getChildAt(i);

                for (int j = 0; j < child.getChildCount(); j++) {
                    final Button button = (Button) child.getChildAt(j);
                    updateButtonState(button, selectedValue);
                }
            }
        }
    }

    /**
     * Builds one centered row when there are fewer than 7 numbers, otherwise two rows of half the
     * height each; each button is its share of the width minus margins, capped by the available
     * height.
     */
    public void layoutNumbers(final int minNumber, final int maxNumber, final int width, final int height) {

        try {
            int margin = ViewUtils.dpToPx(4);

            int numbersCount = maxNumber + 1 - minNumber;

            if (numbersCount < 7) {

                this.setOrientation(LinearLayout.HORIZONTAL);
                this.setGravity(Gravity.CENTER);

                //  Calculate available space for each number
                int containerWidth = width / numbersCount;

                int buttonSize = containerWidth - 2 * margin;

                // Keeps the circle within the row: for example with width 500 and 5 numbers the
                // share is 100, minus margins of 8 on each side gives 84; with height 60 it
                // becomes 60 - 16 = 44.
                if (buttonSize > height) {
                    buttonSize = height - 2 * margin;
                }

                addNumberButtons(minNumber, maxNumber, buttonSize, margin, this);
            } else {

                this.setOrientation(LinearLayout.VERTICAL);

                LinearLayout firstLayout = new LinearLayout(getContext());
                firstLayout.setOrientation(LinearLayout.HORIZONTAL);
                firstLayout.setGravity(Gravity.CENTER);
                LayoutParams firstLayoutParams = new LayoutParams(width, height / 2);
                firstLayout.setLayoutParams(firstLayoutParams);

                //  Calculate available space for each number
                int firstRowCount = numbersCount % 2 == 0 ? numbersCount / 2 : numbersCount / 2 + 1;
                int containerWidth = width / firstRowCount;

                int buttonSize = containerWidth - 2 * margin;

                if (buttonSize > (height / 2)) {
                    buttonSize = (height / 2) - 2 * margin;
                }

                addNumberButtons(minNumber, minNumber + firstRowCount - 1, buttonSize, margin, firstLayout);

                this.addView(firstLayout);

                LinearLayout secondLayout = new LinearLayout(getContext());
                secondLayout.setOrientation(LinearLayout.HORIZONTAL);
                secondLayout.setGravity(Gravity.CENTER);
                LayoutParams secondLayoutParams = new LayoutParams(width, height / 2);
                secondLayout.setLayoutParams(secondLayoutParams);

                addNumberButtons(minNumber + firstRowCount, maxNumber, buttonSize, margin, secondLayout);
                this.addView(secondLayout);
            }
        } catch(Exception e){
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {

        try {
            this.value = (int) v.getTag();

            setSelectedNumber(value);

            if (listener != null) {
                // The RatingBar argument is null, and the fromUser flag is false even for a click.
                listener.onRatingChanged(null, value, false);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        // Updates the highlight without notifying the listener.
        this.value = value;
        setSelectedNumber(value);
    }
}
