package abbi.io.abbisdk;

import android.widget.RatingBar;

/**
 * Contract for reading, setting and observing a rating control's value.
 */
public interface RatingWidget {
    void setListener(RatingBar.OnRatingBarChangeListener listener);
    int getValue();
    void setValue(int value);
}
