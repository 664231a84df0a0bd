package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * A helper class containing all information required to draw a spotlight effect.
 */
public class SpotlightTarget {
    private View targetView;
    private int width;
    private int height;
    private Point center;
    private int radius;
    private boolean circular;
    private int left;
    private int top;
    /**
     * Null means the computed radius is used. When set, the value is already in px.
     */
    private Integer radiusX = null;
    private Integer radiusY = null;
    private int padding;
    private RectF bounds;
    private int offset;
    private int parentWidth;
    private int parentHeight;

    private WeakReference<Activity> activityRef;


    /**
     * Constructs a new SpotlightTarget for a view.
     *
     * @param view Target view used to create the spotlight.
     */
    public SpotlightTarget(final Activity activity, final View view) {
        this.activityRef = new WeakReference<Activity>(activity);

        // The parent size comes from the activity's content view and is 0 before layout.
        final ViewGroup contentView = ViewUtils.getContentView(activity);

        this.parentWidth = contentView.getWidth();
        this.parentHeight = contentView.getHeight();

        this.targetView = view;

        final int[] viewSize = new int[2];
        view.getLocationInWindow(viewSize);
        final Point point = ViewUtils.toPoint(viewSize[0], viewSize[1]);

        this.left = point.x;
        this.top = point.y;
        this.width = view.getWidth();
        this.height = view.getHeight();
        this.padding = ViewUtils.dpToPx(8);
        // Order matters: computeCircular needs the parent size and target size, and computeOffset
        // needs the bounds.
        this.circular = this.computeCircular();
        center = new Point(this.left + this.width / 2, this.top + this.height / 2);
        this.radius = this.computeRadius();
        this.bounds = this.computeBounds();
        this.offset = this.computeOffset();
    }

    /**
     * Constructs a new SpotlightTarget for a custom area of the screen.
     *
     * @param view Target view used to create the spotlight.
     */
    public SpotlightTarget(final Activity activity, final View view, final RectF customArea) {
        this.activityRef = new WeakReference<Activity>(activity);

        this.targetView = view;

        // Custom area coordinates and sizes are truncated to int.
        Point point = ViewUtils.toPoint((int) customArea.left, (int) customArea.top);
        this.left = point.x;
        this.top = point.y;
        this.width = (int)customArea.width();
        this.height = (int)customArea.height();
        this.padding = ViewUtils.dpToPx(8);

        final ViewGroup contentView = ViewUtils.getContentView(activity);

        this.parentWidth = contentView.getWidth();
        this.parentHeight = contentView.getHeight();

        // Same order as the view constructor; the parent size must be set before computeCircular.
        this.circular = this.computeCircular();
        center = new Point(this.left + this.width / 2, this.top + this.height / 2);
        this.radius = this.computeRadius();
        this.bounds = this.computeBounds();
        this.offset = this.computeOffset();
    }

    /**
     * Returns the radius of the spotlight.
     *
     * @return The radius of the spotlight.
     */
    public int getRadius() {
        return this.radius;
    }

    /**
     * Computes the radius of the spotlight: a twentieth of the shorter side of the
     * target, but never less than the padding.
     *
     * @return The radius of the spotlight.
     */
    private int computeRadius() {

        // Example: a 400x100 target gives 100 / 20 = 5. If that is below the 8dp padding in px,
        // the padding is used.
        final int rad = (this.width > this.height ? this.height : this.width) / 20;

        return rad < this.padding ? this.padding : rad;
    }

    /**
     * True selects the rounded rectangle in draw, false the oval. True when the average side
     * exceeds 40% of the parent's shorter side. Otherwise true only when the sides differ by more
     * than about 20% and the average side is at least 40dp.
     */
    private boolean computeCircular() {
        final int diameter = (this.width + this.height) / 2;
        // Integer division comes first: a 1080 px shorter side gives 1080 / 10 * 4 = 432.
        final int maxRadius = (this.parentHeight > this.parentWidth ? this.parentWidth : this.parentHeight) / 10 * 4;

        if (diameter > maxRadius) {
            return true;
        }

        final int minDiameter = ViewUtils.dpToPx(40);
        // Whether the sides of the target are of similar length. Only targets whose
        // sides differ enough (and that are not too small) get the rounded rectangle.
        final boolean ratioFiltering = (this.width * 1.2 > this.height) && (this.height > this.width * 0.8) || ((this.height * 1.2 > this.width) && (this.width > this.height * 0.8));

        return !ratioFiltering && diameter >= minDiameter;
    }

    /**
     * Computes the offset added to the radii of the oval spotlight.
     *
     * @return The offset to use while drawing the spotlight.
     */
    private int computeOffset() {
        // Half the larger side of the bounds. Example: 200x100 gives 100, so the offset is 100 *
        // sqrt(2) = 141. For a square target, an oval of that radius passes through its corners.
        final int maxDiameter = Math.max((int) this.bounds.width() / 2, (int) this.bounds.height() / 2);

        return (int) (maxDiameter * (Math.sqrt(2) / 2.0) * 2.0);
    }

    private RectF computeBounds() {
        return new RectF(this.left, this.top, this.left + this.width, this.top + this.height);
    }

    /**
     * Returns the bounds of the spotlight (actually, of the enclosing rectangle of the
     * spotlight.)
     *
     * @return The bounds of the spotlight.
     */
    public RectF getBounds() {
        return this.bounds;
    }

    public Rect getRect() {

        final Rect rect = new Rect();

        this.bounds.round(rect);

        return rect;
    }

    /**
     * Stores left only; center, bounds, radius and offset are recomputed by setTop. Set left
     * before top.
     */
    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
        this.circular = this.computeCircular();
        this.center = new Point(this.left + this.width / 2, this.top + this.height / 2);
        this.radius = this.computeRadius();
        this.bounds = this.computeBounds();
        this.offset = this.computeOffset();
    }

    /**
     * Performs the drawing of the spotlight. This method is called by the
     * SpotlightDrawable.
     *
     * @param canvas The canvas on which to perform the drawing.
     * @param paint  The paint used to draw.
     */
    public void draw(Canvas canvas, Paint paint) {

        if (this.isCircular()) {
            int tempRadiusX = radiusX != null ? radiusX.intValue() : radius;
            int tempRadiusY = radiusY != null ? radiusY.intValue() : radius;

            // Widens the rectangle by the radius on both sides only when both widened edges stay
            // inside the parent; otherwise the width is left as is. The vertical check works the
            // same way.
            boolean rTL = (this.left - tempRadiusX > 0) && (this.left + tempRadiusX + this.width < this.parentWidth);
            boolean rTT = (this.top - tempRadiusY > 0) && (this.top + tempRadiusY + this.height < this.parentHeight);

            int tempLeft = rTL ? left - tempRadiusX : left;
            int tempTop = rTT ? top - tempRadiusY : top;
            int tempRight = rTL ? left + this.width + tempRadiusX : tempLeft + this.width;
            int tempBottom = rTT ? top + this.height + tempRadiusY : tempTop + this.height;

            // Clamps the rectangle to the parent area.
            tempLeft = tempLeft < 0 ? 0 : tempLeft;
            tempTop = tempTop < 0 ? 0 : tempTop;
            tempRight = tempRight > this.parentWidth ? this.parentWidth : tempRight;
            tempBottom = tempBottom > this.parentHeight ? this.parentHeight : tempBottom;

            canvas.drawRoundRect(new RectF(tempLeft, tempTop, tempRight, tempBottom), tempRadiusX, tempRadiusY, paint);
        } else {
            int x = this.center.x;
            int y = this.center.y;
            // Oval semi-axes: the explicit radius (or half the computed radius) plus the offset.
            int radiusX = (this.radiusX != null ? this.radiusX.intValue() : this.radius / 2)  + this.offset;
            int radiusY = (this.radiusY != null ? this.radiusY.intValue() : this.radius / 2)  + this.offset;

            canvas.drawOval(new RectF(x - radiusX, y - radiusY , x + radiusX, y + radiusY), paint);
        }

    }

    public View getTargetView() {
        return targetView;
    }

    public boolean isCircular() {
        return circular;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Converts the dp input to px. Null restores the computed radius.
     */
    public void setRadiusX(Integer radiusX) {
        this.radiusX = radiusX != null ? ViewUtils.dpToPx(radiusX) : null;
    }

    public void setRadiusY(Integer radiusY) {
        this.radiusY = radiusY != null ? ViewUtils.dpToPx(radiusY) : null;
    }

    public int getParentWidth() {
        return parentWidth;
    }

    public int getParentHeight() {
        return parentHeight;
    }

    /**
     * True only when the rounded target bounds lie wholly within 0..parent size.
     */
    public boolean isInside() {

        Rect activityRect = new Rect(0,0, this.parentWidth, this.parentHeight);
        Rect targetRect = this.getRect();

        return activityRect.contains(targetRect);
    }
}
