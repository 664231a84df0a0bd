/*
 * Draws a pulsing marker: an inner circle in a fixed color, with a larger circle behind it that
 * grows and fades. An infinitely repeating ValueAnimator writes its 0..1 value into pulseFraction
 * and invalidates the drawable. draw reads that fraction to size and fade the outer circle.
 * setVisible starts the pulse when the drawable is shown and cancels it when hidden, so the
 * animation runs only between those calls.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * The pulsing mark drawn over a tooltip's target: a solid inner circle and an outer ring that grows and
 * fades, over and over, while the drawable is visible.
 */
public class TooltipOverlayDrawable extends Drawable {
    private static final int COLOR = Color.parseColor("#3F51B5");
    private static final long PULSE_DURATION = 1200;

    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse;
    private float pulseFraction;
    private int alpha = 255;

    public TooltipOverlayDrawable(Context context) {
        innerPaint.setColor(COLOR);
        innerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(COLOR);
        outerPaint.setStyle(Paint.Style.FILL);
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(PULSE_DURATION);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulseFraction = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Example: bounds of 100x60 give maxRadius 30 and innerRadius 15; at fraction 0.5 the
        // outer circle has radius 22.5 and alpha (int)(255*0.5*0.5) = 63.
        float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
        float innerRadius = maxRadius / 2f;
        outerPaint.setAlpha((int) (alpha * 0.5f * (1f - pulseFraction)));
        // Drawn before the inner circle, so the inner one stays on top at full alpha.
        canvas.drawCircle(cx, cy, innerRadius + (maxRadius - innerRadius) * pulseFraction, outerPaint);
        innerPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, innerRadius, innerPaint);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            // Starts only if the pulse is not already running or a restart is asked for, so
            // repeated visible calls don't reset it.
            if (restart || !pulse.isStarted()) {
                pulse.start();
            }
        } else {
            // Cancel ends the infinite repeat; pulseFraction keeps its last value.
            pulse.cancel();
        }
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        // Applied to both paints at the next draw, not here.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        innerPaint.setColorFilter(colorFilter);
        outerPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
