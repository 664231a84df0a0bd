/*
 * Draws a tap ripple at a given point: a filled disc and a 4-pixel ring in the same blue both grow
 * from 3 dp to 40 dp while fading out over 600 ms. startAnimation runs two animators whose update
 * listeners write the current radius and alpha into fields and invalidate the view, and onDraw
 * paints whichever circle has a radius set. The layout params make the view fill a RelativeLayout
 * parent, and the centre is given in the view's own coordinates.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class RippleView extends View {
    private int centerX;
    private int centerY;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * -1 means that circle's animator has produced no value yet, so onDraw skips it.
     */
    private int currentRadius = -1;
    private int currentRingRadius = -1;
    /**
     * Converted from dp once, when the class is first loaded.
     */
    private static int minRadius = ViewUtils.dpToPx(3);
    private static int maxRadius = ViewUtils.dpToPx(40);


    public RippleView(Context context, int centerX, int centerY) {
        super(context);
        // Set the view's layout parameters
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        this.centerX = centerX;
        this.centerY = centerY;

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
    }

    public void startAnimation() {
        try {
            // Called with holders only, this resolves to ValueAnimator's target-less factory.
            // "opacity" and "radius" are just keys read back with getAnimatedValue, not properties
            // set on any object.
            ValueAnimator fillAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));

            // The disc starts slowly and accelerates (fast-out-linear-in), while the ring below
            // starts fast and decelerates (linear-out-slow-in). The ring therefore runs ahead of
            // the disc mid-animation, and both end at 40 dp together.
            fillAnimator.setInterpolator(new FastOutLinearInInterpolator());
            fillAnimator.setDuration(600);
            fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentRadius = (int) animation.getAnimatedValue("radius");
                    fillPaint.setAlpha((int) animation.getAnimatedValue("opacity"));
                    // Each tick changes radius and alpha, so the view must redraw to show them.
                    invalidate();
                }
            });
            fillAnimator.start();

            ValueAnimator strokeAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));
            strokeAnimator.setInterpolator(new LinearOutSlowInInterpolator());
            strokeAnimator.setDuration(600);
            strokeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentRingRadius = (int) animation.getAnimatedValue("radius");
                    strokePaint.setAlpha((int) animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            strokeAnimator.start();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Does not invalidate, so a new centre appears on the next draw, such as the next animation
     * tick.
     */
    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is drawn after the disc, so it stays visible on top of it.
        if (this.currentRadius != -1) canvas.drawCircle(this.centerX, this.centerY, this.currentRadius, fillPaint);
        if (this.currentRingRadius != -1) canvas.drawCircle(centerX, centerY, this.currentRingRadius, strokePaint);

    }
}
