/*
 * Wraps one of several rating views as a form field. configure picks the view from the rate type,
 * fixes the value range and registers this as its change listener, so it must run before ratings
 * are read or set. Each rating change updates the InputWidget's value, then reports to the
 * FormFieldListener a deselect of the old option and a select of the new one, with option indexes
 * counted from minValue. An unset rating reads as -1 and as an empty value string.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * The rating input of a survey: stars, numbers, emoji faces or thumbs, by the widget's rating type.
 */
public class TextInputView extends LinearLayout implements FormField, RatingBar.OnRatingBarChangeListener {
    private long ctaId;
    private boolean mandatory;
    private int minValue;
    private int maxValue;
    /**
     * Stays -1 until a first rating is seen, which keeps the first change from reporting a
     * deselect.
     */
    private int previousValue = -1;
    private RatingWidget ratingWidget;
    private InputWidget widget;
    private FormFieldListener listener;

    public TextInputView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void configure(String rateType, int minOptions, int maxOptions, int width, int height, ElementProperties properties) {
        minValue = minOptions;
        maxValue = maxOptions;
        View view;
        // A null rate type falls through to stars, as does any unknown type.
        switch (rateType != null ? rateType : "") {
            case "numbers": {
                NumberRatingView numbers = new NumberRatingView(getContext(), properties);
                numbers.layoutNumbers(minOptions, maxOptions, width, height);
                view = numbers;
                ratingWidget = numbers;
                break;
            }
            case "emoji": {
                ImageRatingView faces = new ImageRatingView(getContext(), 1);
                // The passed option range is ignored here and fixed at 1 to 5; thumbs likewise use
                // 1 to 2.
                minValue = 1;
                maxValue = 5;
                view = faces;
                ratingWidget = faces;
                break;
            }
            case "thumbs": {
                ImageRatingView thumbs = new ImageRatingView(getContext(), 2);
                minValue = 1;
                maxValue = 2;
                view = thumbs;
                ratingWidget = thumbs;
                break;
            }
            default: {
                StarRatingView stars = new StarRatingView(getContext(), properties);
                minValue = 1;
                // Stars always start at 1; a maximum below 1, e.g. 0, becomes 5.
                if (maxValue < 1) {
                    maxValue = 5;
                }
                stars.layoutStars(maxValue, width, height);
                view = stars;
                ratingWidget = stars;
                break;
            }
        }
        ratingWidget.setListener(this);
        // A zero or negative width means match the parent, and a zero or negative height means
        // wrap the content.
        addView(view, new LayoutParams(width > 0 ? width : LayoutParams.MATCH_PARENT, height > 0 ? height : LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        int value = getRating();
        // Example: a numbers scale of 0 to 10 gives a total of 11, and a rating of 7 reports index
        // 7; for stars 1 to 5, a rating of 3 reports index 2.
        int total = maxValue - minValue + 1;
        if (widget != null) {
            widget.setSelectedValue(getValue());
        }
        if (listener != null) {
            // Choosing the same value again sends no deselect, only another select.
            if (previousValue != -1 && previousValue != value) {
                listener.onOptionDeselected(previousValue - minValue, previousValue, total);
            }
            listener.onOptionSelected(value - minValue, value, total);
            listener.onFormFieldChanged(this);
        }
        previousValue = value;
    }

    private int getRating() {
        return ratingWidget != null ? ratingWidget.getValue() : -1;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = widget;
    }

    @Override
    public void setListener(FormFieldListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(String value) {
        if (ratingWidget != null && !TextUtils.isEmpty(value)) {
            try {
                ratingWidget.setValue(Integer.parseInt(value));
                // Remembered so that the next user change deselects the value set here, not an
                // older one.
                previousValue = getRating();
            } catch (NumberFormatException e) {
                Logger.logError("Not a rating value: " + value);
            }
        }
    }

    @Override
    public String getValue() {
        int value = getRating();
        return value != -1 ? String.valueOf(value) : "";
    }

    @Override
    public String getType() {
        return widget != null ? widget.getInputType() : "rate";
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        return !mandatory || getRating() != -1;
    }
}
