/*
 * Draws a translucent overlay across the whole parent area with a see-through hole at a
 * SpotlightTarget. Each frame clears an offscreen bitmap, fills it with the overlay color and
 * punches the target shape out with a CLEAR paint, then copies the bitmap onto the real canvas.
 * The target view is held weakly, and updateArea and refresh rebuild the target when the view
 * moves or a custom area is given.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotlightDrawable extends Drawable {

    private SpotlightTarget spotlight;

    private Bitmap bitmap;
    private Canvas canvas;

    private WeakReference<View> viewRef;

    /**
     * Optional element properties that supply the spotlight radii and the overlay color and
     * opacity.
     */
    private ElementProperties step;

    private final Paint clearPaint;

    public SpotlightDrawable(final SpotlightTarget spotlight) {
        this.spotlight = spotlight;

        this.viewRef = new WeakReference<View>(this.spotlight.getTargetView());
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(final SpotlightTarget spotlight, ElementProperties step) {
        this.spotlight = spotlight;

        this.viewRef = new WeakReference<View>(this.spotlight.getTargetView());
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.step = step;

        // The step's X and Y offsets become the spotlight's corner or oval radii; SpotlightTarget
        // converts them from dp to pixels.
        if (step != null) {
            spotlight.setRadiusX(step.getOffsetX());
            spotlight.setRadiusY(step.getOffsetY());
        }
    }

    /**
     * Nothing happens once the activity is gone or when area is null; otherwise the target is
     * rebuilt around the custom area, and the given radii are not carried over.
     */
    public void updateArea(final RectF area) {

        if (this.spotlight.getActivity() == null) {
            return;
        }

        if (area != null) {
            this.spotlight = new SpotlightTarget(this.spotlight.getActivity(), this.viewRef.get(), area);

            invalidateSelf();
        }
    }

    /**
     * Returns whether the rebuilt target lies fully inside the parent; it returns true when the
     * activity is gone or the rebuild throws, so callers see no change in those cases.
     */
    public boolean refresh() {

        if (this.spotlight.getActivity() == null) {
            return true;
        }

        try {
            this.spotlight = new SpotlightTarget(this.spotlight.getActivity(), this.viewRef.get());

            invalidateSelf();

            return this.spotlight.isInside();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return true;
    }

    @Override
    public void draw(final Canvas canvas) {

        try {

            // The offscreen bitmap is sized to the parent once and then reused on every draw.
            if (this.bitmap == null || canvas == null) {

                if (this.bitmap != null) {
                    this.bitmap.recycle();
                }

                this.bitmap = Bitmap.createBitmap(this.spotlight.getParentWidth(), this.spotlight.getParentHeight(), Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(this.bitmap);
            }

            // Clears the previous frame, so a hole from a moved target does not linger.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int color = UiConstants.overlayColor;

            if (this.step != null && this.step.getBackcoverColor() != null) {
                try {
                    // The overlay color gets the step's opacity; a bad color or opacity string, or
                    // a missing opacity, throws and falls back to the default overlay color.
                    color = ViewUtils.applyAlpha(Color.parseColor(this.step.getBackcoverColor()), Float.parseFloat(this.step.getBackcoverOpacity()));
                } catch (Exception e) {
                    color = UiConstants.overlayColor;
                }
            }

            this.canvas.drawColor(color);
            // The CLEAR transfer mode sets the target shape to transparent pixels, which makes the
            // hole.
            this.spotlight.draw(this.canvas, this.clearPaint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        } catch (Exception e) {
            Logger.logError("Draw spotlight error: %s", e.getMessage());
        }
    }

    /**
     * Alpha and color filters are ignored; the overlay always draws with its own color.
     */
    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
