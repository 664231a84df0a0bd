/*
 * Builds a small badge: a 12-pixel accent-colored bar and, centered over it, a white text label on
 * a rounded accent background. setHighlighted switches both to gray and back, and setText changes
 * the label.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LabelView extends RelativeLayout {
    private View divider;
    /**
     * Kept as a field so setHighlighted can recolor the label's background in place without
     * building a new drawable.
     */
    private GradientDrawable background;
    private TextView label;

    public LabelView(final Context context) {
        super(context);
        RelativeLayout.LayoutParams dividerParams =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 12);
        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(UiConstants.accentColor));
        divider.setLayoutParams(dividerParams);
        background = new GradientDrawable();
        background.setCornerRadius(8f);
        background.setColor(Color.parseColor(UiConstants.accentColor));
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        label = new TextView(context);
        label.setLayoutParams(labelParams);
        ViewUtils.setBackground(label, background);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(12.0F);
        label.setPadding(25, 0, 25, 0);
        // The label takes no clicks or focus, so it only displays text.
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);

        // The divider is added first, so the label is drawn on top of it.
        addView(divider);
        addView(label);
    }

    public void setHighlighted(final boolean highlighted) {
        // Passing true turns both parts gray; passing false restores the accent color set in the
        // constructor.
        if (!highlighted) {
            divider.setBackgroundColor(Color.parseColor(UiConstants.accentColor));
            background.setColor(Color.parseColor(UiConstants.accentColor));
        } else {
            divider.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(final String text) {
        label.setText(text);
    }
}
