/*
 * Paints a full-screen overlay into an offscreen bitmap and cuts a transparent hole over a target
 * rectangle so that area shows through. The constructor decides once whether the hole is a rounded
 * rectangle or an oval, computes a default corner radius and an oval padding from the target size,
 * and reads optional radius overrides, color and opacity from the element properties.
 * startAnimation drives animatedFraction from 0 to the opacity over 500 ms, invalidating on every
 * frame. onDraw uses that fraction as the alpha of a custom overlay color before clearing the hole
 * with a CLEAR-mode paint.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Standalone Spotlight component which has the ability to cast a full screen
 * portal over the view to highlight the main area of focus
 */
public class SpotlightView extends View {

    /**
     * Holds the overlay alpha during the fade-in. It applies only when a custom color is set; the
     * default overlay color is drawn as it is.
     */
    private float animatedFraction = 0;

    private int screenWidth;
    private int screenHeight;

    private int rectWidth;
    private int rectHeight;

    private boolean enabled;

    private int bitmapWidth;
    private int bitmapHeight;

    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    private Rect targetRect;

    private Paint maskPaint;

    private String backgroundColorHex;
    private String opacityText;

    private float opacity;

    /**
     * Lower bound for the computed corner radius: 8 dp converted to pixels.
     */
    private int minRadius = ViewUtils.dpToPx(8);

    /**
     * When the properties set these, they replace the default radius in both shapes; null means
     * the computed radius is used.
     */
    private Integer radiusX = null;
    private Integer radiusY = null;

    private int padding;

    private boolean useRoundRect;
    private int defaultRadius;


    public SpotlightView(Context context, Rect rect, int bitmapWidth, int bitmapHeight, ElementProperties spotlightProperties, boolean enabled) {
        super(context);
        this.enabled = enabled;
        this.maskPaint = new Paint();
        this.maskPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases the pixels it covers, so shapes drawn with this paint punch
        // see-through holes in the mask.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Point point = ViewUtils.getScreenSize();
        this.screenWidth = point.x;
        this.screenHeight = point.y;
        targetRect = rect;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        rectWidth = targetRect.right - targetRect.left;
        rectHeight = targetRect.bottom - targetRect.top;

        useRoundRect = isRoundRectShape(rectWidth, rectHeight, screenWidth, screenHeight);

        defaultRadius = computeRadius(rectWidth, rectHeight);
        padding = computePadding(new RectF(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom));

        if (spotlightProperties != null) {
            radiusX = spotlightProperties.getOffsetX();
            radiusY = spotlightProperties.getOffsetY();
            backgroundColorHex = spotlightProperties.getBackcoverColor();
            opacityText = spotlightProperties.getBackcoverOpacity();
        }

        // Without opacity text the fade targets 0.2; text that is not a number makes
        // Float.parseFloat throw here.
        opacity = opacityText != null ? Float.parseFloat(opacityText) : 0.2f;
    }

    private int computeRadius(int w, int h) {
        // Takes a twentieth of the shorter side, but never less than minRadius. For a 300 by 100
        // target that is 5, so minRadius is used.
        int radius = w > h ? h / 20 : w / 20;
        return radius < minRadius ? minRadius : radius;
    }

    private int computePadding(RectF rect) {
        // Half the longer side times √2, the distance from the centre to a corner of a square with
        // that half-side. For a 200 by 100 target, 100 × 1.414 gives 141.
        int maxSize = Math.max((int) rect.width() / 2, (int) rect.height() / 2);
        return (int) ((maxSize * (Math.sqrt(2) / 2)) * 2);
    }

    private void animateFraction(float start, float end) {
        final ValueAnimator valueAnimator = ObjectAnimator.ofFloat(new float[]{start, end});
        valueAnimator.setDuration(500L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    private boolean isRoundRectShape(int w, int h, int screenWidth, int screenHeight) {
        int averageAxis = (w + h) / 2;
        // Four tenths of the shorter screen side, after integer division by 10. On a 1080 by 1920
        // screen this is 108 × 4 = 432, so any target whose average side exceeds 432 gets a
        // rounded rectangle.
        int maxRectSize = ((screenHeight > screenWidth ? screenWidth : screenHeight) / 10) * 4;
        int minDimension = ViewUtils.dpToPx(40);
        if (averageAxis > maxRectSize) {
            return true;
        }
        // Width and height within 20% of each other: close to a square, drawn as an oval
        if ((w * 1.2) > h && h > (w * 0.8)) {
            return false;
        }

        if ((h * 1.2) > w && w > (h * 0.8)) {
            return false;
        }

        // Small rects are drawn as an oval, larger ones as a rounded rect
        return averageAxis >= minDimension;
    }

    public void startAnimation() {
        // Fades in from fully transparent to the configured opacity.
        animateFraction(0f, opacity);
    }

    /**
     * Returns the custom color at the full configured opacity, not the animated value. Falls back
     * to the default overlay color when no color is set or it fails to parse.
     */
    public int getBackCoverColor() {
        if (backgroundColorHex != null) {
            try {
                final Integer color = Color.parseColor(backgroundColorHex);
                return ViewUtils.applyAlpha(color, opacity);
            } catch (Exception ignored) {
            }
        }
        //Default color
        return UiConstants.overlayColor;
    }


    /**
     * Returns the same Rect instance that was given to the constructor.
     */
    public Rect getRect() {
        return targetRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!enabled) return;

        // The bitmap is created on the first enabled draw, at the size given to the constructor,
        // and reused afterwards.
        if (maskBitmap == null || canvas == null) {
            if (maskBitmap != null)
                maskBitmap.recycle();
            maskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }
        // Clears the previous frame's mask before repainting, so holes drawn at earlier positions
        // do not remain.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int mainColor = UiConstants.overlayColor;

        if (backgroundColorHex != null) {
            try {
                final Integer color = Color.parseColor(backgroundColorHex);
                mainColor = ViewUtils.applyAlpha(color, animatedFraction);
            } catch (Exception ignored) {

            }
        }
        maskCanvas.drawColor(mainColor);

        if (useRoundRect) {
            final int radiusXValue = radiusX != null ? radiusX : defaultRadius;
            final int radiusYValue = radiusY != null ? radiusY : defaultRadius;

            // The hole grows by the radius on each side only when that still fits on screen at
            // both edges. On a 1080-wide screen with radius 16, a target at left 100 with width
            // 200 becomes 84 to 316, while one at left 10 stays 10 to 210.
            boolean forceMaximizeWidth = (targetRect.left - radiusXValue) > 0 && (targetRect.left + radiusXValue + rectWidth) < screenWidth;
            boolean forceMaximizeHeight = (targetRect.top - radiusYValue) > 0 && (targetRect.top + radiusYValue + rectHeight) < screenHeight;
            final int left = targetRect.left - ((forceMaximizeWidth) ? radiusXValue : 0);
            final int leftPosition = left < 0 ? 0 : left;
            final int top = targetRect.top - (forceMaximizeHeight ? radiusYValue : 0);
            final int topPosition = top < 0 ? 0 : top;
            final int right = forceMaximizeWidth ? targetRect.left + rectWidth + radiusXValue : leftPosition + rectWidth;
            final int bottom = forceMaximizeHeight ? targetRect.top + rectHeight + radiusYValue : topPosition + rectHeight;

            RectF rect = new RectF(leftPosition, topPosition, right, bottom);
            maskCanvas.drawRoundRect(rect, radiusXValue, radiusYValue, maskPaint);
            Logger.logDebug("Spotlight: Left: " + leftPosition + "; Top: " + topPosition + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int centerX = targetRect.centerX();
            int centerY = targetRect.centerY();

            // The oval radius is the override, or half the default radius, plus padding. A 100 by
            // 100 target with a default radius of 24 gets 12 + 70 = 82 on each axis around its
            // centre.
            int finalRadiusX = (radiusX != null ? radiusX : (defaultRadius / 2)) + padding;
            int finalRadiusY = (radiusY != null ? radiusY : (defaultRadius / 2)) + padding;


            RectF ovalRect = new RectF(centerX - finalRadiusX, centerY - finalRadiusY, centerX + finalRadiusX, centerY + finalRadiusY);
            maskCanvas.drawOval(ovalRect, maskPaint);
        }

        // Drawn at the origin, so mask coordinates and view coordinates coincide.
        canvas.drawBitmap(maskBitmap, 0, 0, null);

    }
}
