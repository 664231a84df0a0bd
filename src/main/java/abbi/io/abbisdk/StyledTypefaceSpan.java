/*
 * Swaps a text run's typeface for the given family on both the draw and the measure paints, so
 * measured width matches the drawn text. The run's current style is carried over and is faked
 * wherever the new typeface lacks it.
 */
package abbi.io.abbisdk;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the font family of a rich text run, keeping the run's bold and italic.
 */
public class StyledTypefaceSpan extends MetricAffectingSpan {
    private final String family;

    public StyledTypefaceSpan(String family) {
        this.family = family;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int style = old != null ? old.getStyle() : Typeface.NORMAL;
        Typeface typeface = Typeface.create(family, style);
        // These are the style bits that were asked for but not supplied. For example, if
        // BOLD_ITALIC is requested and only ITALIC comes back, BOLD is left over and is then
        // faked.
        int missing = style & ~typeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
