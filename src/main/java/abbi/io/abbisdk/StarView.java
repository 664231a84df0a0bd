/*
 * Draws a star outline, or a filled star, in the given colour, scaled to the view's width and
 * height. The paint and path are built on the first draw and then reused, so the shape keeps the
 * size the view had at that moment. setIsFilled switches the paint style, or stores the flag for
 * that first draw, and requests a redraw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class StarView extends View {

    private boolean filled = false;
    private int color;
    private Paint paint;
    private Path starPath;

    public StarView(Context context, int color) {
        super(context);

        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Lazy setup: a later layout change does not rebuild the path.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(ViewUtils.dpToPx(2));
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

            starPath = new Path();
            starPath.reset();

            float width = getWidth(); // width of square area
            float height = getHeight(); // height of square area
            float offsetX = 0; // x position of square's top left corner
            float offsetY = 0; // y position of square's top left corner

            // Vertices are fractions of the box; for a 100 by 100 view the path starts at (50, 0)
            // and next reaches (65.2, 31.4).
            starPath.moveTo(offsetX + 0.5f * width, offsetY + 0f * height);
            starPath.lineTo(offsetX + 0.652f * width, offsetY + 0.314f * height);
            starPath.lineTo(offsetX + 1.000f * width, offsetY + 0.3625f * height);
            starPath.lineTo(offsetX + 0.75f * width, offsetY + 0.639f * height);
            starPath.lineTo(offsetX + 0.81f * width, offsetY + 1.000f * height);
            starPath.lineTo(offsetX + 0.5f * width, offsetY + 0.829f * height);
            starPath.lineTo(offsetX + 0.20f * width, offsetY + 1.000f * height);
            starPath.lineTo(offsetX + 0.268f * width, offsetY + 0.639f * height);
            starPath.lineTo(offsetX + 0f * width, offsetY + 0.3625f * height);
            starPath.lineTo(offsetX + 0.347f * width, offsetY + 0.314f * height);
            starPath.lineTo(offsetX + 0.5f * width, offsetY + 0f * height);
            starPath.close();
        }

        canvas.drawPath(starPath, paint);
        super.onDraw(canvas);
    }

    public void setIsFilled(boolean filled) {
        this.filled = filled;

        // Before the first draw there is no paint yet, and onDraw reads the flag when it creates
        // one.
        if (this.paint != null) {
            this.paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }

        this.invalidate();
    }
}
