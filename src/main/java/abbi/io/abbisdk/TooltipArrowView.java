/*
 * Image view that shows a TooltipOverlayDrawable as a tooltip arrow and exposes a fixed layout
 * margin of 8 dp converted to pixels.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TooltipArrowView extends AppCompatImageView {

    private int layoutMargin;

    public TooltipArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        TooltipOverlayDrawable arrowDrawable = new TooltipOverlayDrawable(context);
        setImageDrawable(arrowDrawable);
        // Converted once at setup; getLayoutMargins returns this cached pixel value.
        this.layoutMargin = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return this.layoutMargin;
    }
}
