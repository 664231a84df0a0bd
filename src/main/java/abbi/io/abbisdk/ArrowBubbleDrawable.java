/*
 * Draws a speech-bubble background: a rounded rectangle inset by arrowPadding on every side, with
 * an optional triangular arrow whose tip reaches out to the edge of the drawable's bounds.
 * setArrow stores the arrow side, padding and anchor point and derives the arrow size, and
 * updatePath rebuilds the shared bubblePath whenever those values or the bounds change. draw only
 * fills that stored path, so the path must be rebuilt before the next draw for any change to show.
 * The outline used for shadows is the inset rounded body without the arrow.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class ArrowBubbleDrawable extends Drawable {

	private final Paint   fillPaint;
	private final Paint   strokePaint;
	/**
	 * Used for the rounded corners and also to keep the arrow base away from the curved corner
	 * regions.
	 */
	private final float   cornerRadius;
	private final Path    bubblePath;
	private final RectF   bubbleRect;
	/**
	 * Scratch point reused on every rebuild; after adjustment it holds the arrow tip as an offset
	 * added to the body's left or top edge.
	 */
	private final Point   arrowPoint   = new Point();
	/**
	 * Reused by getOutline so no Rect is allocated per call.
	 */
	private final Rect    outlineRect  = new Rect();
	private final float   arrowRatio   = 1.4f; // bottom-length = (2 * height) / ratio
	/**
	 * Space kept free on every side of the bounds; the body sits inside it and the arrow tip
	 * reaches across it to the outer bounds edge.
	 */
	private int arrowPadding = 0;
	/**
	 * Half the width of the arrow base, which spans from the tip coordinate minus this value to
	 * the tip coordinate plus it.
	 */
	private int     arrowSize    = 0;
	/**
	 * Copy of the caller's anchor; when null, updatePath draws a plain rounded rectangle with no
	 * arrow.
	 */
	private Point   anchorPoint;
	private Tooltip.Gravity arrowSide;

	public ArrowBubbleDrawable(Context context, Tooltip.Builder builder) {
		this.cornerRadius = builder.cornerRadius;

		int fillColor = builder.fillColor;

		this.bubbleRect = new RectF();
		// A fill color of 0 leaves fillPaint null, so draw paints nothing and getAlpha falls back
		// to the Drawable default.
		if (fillColor != 0) {
			this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.fillPaint.setColor(fillColor);
			this.fillPaint.setStyle(Paint.Style.FILL);
		} else {
			this.fillPaint = null;
		}

		// The stroke paint is always null from this constructor, so the stroke branches in draw
		// and setAlpha do nothing.
		this.strokePaint = null;

		this.bubblePath = new Path();
	}

	/**
	 * Clamps the point in place to the given rectangle; y and x are clamped independently.
	 */
	private static void clampToBounds(int boundLeft, int boundTop, int boundRight, int boundBottom, Point point) {
		if (point.y < boundTop) {
			point.y = boundTop;
		} else if (point.y > boundBottom) {
			point.y = boundBottom;
		}

		if (point.x < boundLeft) {
			point.x = boundLeft;
		}

		if (point.x > boundRight) {
			point.x = boundRight;
		}
	}

	/**
	 * Traces the body clockwise from just right of the top-left corner, turning each corner with a
	 * quadratic curve that uses the corner itself as control point, and splices a three-point
	 * arrow into one edge. The arrow is left out when adjustArrowPosition reports the anchor
	 * outside the body on the relevant axis.
	 */
	private void buildArrowPath(final Rect bounds, final int left, final int top, final int right, final int bottom, final float maxY, final float maxX, final float minY, final float minX) {

		boolean arrowInBounds = adjustArrowPosition(left, top, right, bottom, maxY, maxX, minY, minX, this.arrowPoint, this.anchorPoint, this.arrowSide, this.arrowSize);
		// Runs after the adjustment so a shifted coordinate cannot leave the body's range.
		clampToBounds(left, top, right, bottom, this.arrowPoint);

		this.bubblePath.reset();
		this.bubblePath.moveTo(left + this.cornerRadius, top);
		// BOTTOM puts the arrow on the top edge with its tip at bounds.top; LEFT, TOP and RIGHT
		// likewise use the right, bottom and left edges.
		if (arrowInBounds && this.arrowSide == Tooltip.Gravity.BOTTOM) {
			this.bubblePath.lineTo(left + this.arrowPoint.x - this.arrowSize, top);
			this.bubblePath.lineTo(left + this.arrowPoint.x, bounds.top);
			this.bubblePath.lineTo(left + this.arrowPoint.x + this.arrowSize, top);
		}
		this.bubblePath.lineTo(right - this.cornerRadius, top);
		this.bubblePath.quadTo(right, top, right, top + this.cornerRadius);
		if (arrowInBounds && this.arrowSide == Tooltip.Gravity.LEFT) {
			this.bubblePath.lineTo(right, top + this.arrowPoint.y - this.arrowSize);
			this.bubblePath.lineTo(bounds.right, top + this.arrowPoint.y);
			this.bubblePath.lineTo(right, top + this.arrowPoint.y + this.arrowSize);
		}
		this.bubblePath.lineTo(right, bottom - this.cornerRadius);
		this.bubblePath.quadTo(right, bottom, right - this.cornerRadius, bottom);
		if (arrowInBounds && this.arrowSide == Tooltip.Gravity.TOP) {
			this.bubblePath.lineTo(left + this.arrowPoint.x + this.arrowSize, bottom);
			this.bubblePath.lineTo(left + this.arrowPoint.x, bounds.bottom);
			this.bubblePath.lineTo(left + this.arrowPoint.x - this.arrowSize, bottom);
		}
		this.bubblePath.lineTo(left + this.cornerRadius, bottom);
		this.bubblePath.quadTo(left, bottom, left, bottom - this.cornerRadius);
		if (arrowInBounds && this.arrowSide == Tooltip.Gravity.RIGHT) {
			this.bubblePath.lineTo(left, top + this.arrowPoint.y + this.arrowSize);
			this.bubblePath.lineTo(bounds.left, top + this.arrowPoint.y);
			this.bubblePath.lineTo(left, top + this.arrowPoint.y - this.arrowSize);
		}
		this.bubblePath.lineTo(left, top + this.cornerRadius);
		this.bubblePath.quadTo(left, top, left + this.cornerRadius, top);
	}

	/**
	 * Copies the anchor into arrowPoint. For LEFT or RIGHT it moves y, and for other sides it
	 * moves x, so that the arrow base stays between the min and max limits. Example: top=10,
	 * radius 8, bottom=110 gives maxY=102; with arrowSize 10 and anchor y 95, 95+10+10=115 exceeds
	 * 102, so y becomes 102-10-10=82. Returns false only when the anchor lies outside the checked
	 * range.
	 */
	private static boolean adjustArrowPosition(int left, int top, int right, int bottom, float maxY, float maxX, float minY, float minX, Point arrowPoint, Point anchorPoint, Tooltip.Gravity gravity, int arrowSize) {
		arrowPoint.set(anchorPoint.x, anchorPoint.y);
		// These range checks use the body's absolute edges, while the shifts below treat the
		// coordinate as an offset from top or left.
		boolean isHeightValid = arrowPoint.y >= top && arrowPoint.y <= bottom;
		boolean isWidthValid = arrowPoint.x >= left && arrowPoint.x <= right;
		if ((gravity == Tooltip.Gravity.RIGHT || gravity == Tooltip.Gravity.LEFT) && isHeightValid) {
			if (arrowPoint.y + top + arrowSize > maxY) {
				arrowPoint.y = (int) (maxY - arrowSize - top);
			} else if (arrowPoint.y + top - arrowSize < minY) {
				arrowPoint.y = (int) (minY + arrowSize - top);
			} else {
				return true;
			}
		} else if (gravity != Tooltip.Gravity.RIGHT && gravity != Tooltip.Gravity.LEFT && isWidthValid) {
			if (arrowPoint.x + left + arrowSize > maxX) {
				arrowPoint.x = (int) (maxX - arrowSize - left);
			} else if (arrowPoint.x + left - arrowSize < minX) {
				arrowPoint.x = (int) (minX + arrowSize - left);
			} else {
				return true;
			}
		} else {
			return false;
		}
		return true;
	}

	public float getCornerRadius() {
		return this.cornerRadius;
	}

	public void setArrow(Tooltip.Gravity arrowSide, int arrowPadding, Point anchorPoint) {
		// Rebuilds only when the side, the padding or the anchor actually differs from the stored
		// values.
		if (arrowSide != this.arrowSide || arrowPadding != this.arrowPadding || !SdkUtils.equalsSafe(this.anchorPoint, anchorPoint)) {
			this.arrowSide = arrowSide;
			this.arrowPadding = arrowPadding;
			// The size is truncated; for example, padding 14 gives 14 / 1.4 = 10.
			this.arrowSize = (int) (arrowPadding / this.arrowRatio);
			this.anchorPoint = anchorPoint != null ? new Point(anchorPoint) : null;
			// With empty bounds nothing is built here; onBoundsChange builds the path once bounds
			// are set.
			if (!getBounds().isEmpty()) {
				updatePath(getBounds());
				invalidateSelf();
			}
		}
	}

	/**
	 * Shrinks the bounds by arrowPadding to get the body, then either builds the arrow path or,
	 * with no anchor or no side, a plain rounded rectangle.
	 */
	void updatePath(final Rect bounds) {
		int left = bounds.left + this.arrowPadding;
		int top = bounds.top + this.arrowPadding;
		int right = bounds.right - this.arrowPadding;
		int bottom = bounds.bottom - this.arrowPadding;

		// Limits for the arrow base: each edge pulled in by the corner radius, so the base does
		// not overlap a curved corner.
		final float maxY = bottom - getCornerRadius();
		final float maxX = right - getCornerRadius();
		final float minY = top + getCornerRadius();
		final float minX = left + getCornerRadius();

		boolean canUseArrow = this.anchorPoint != null && this.arrowSide != null;
		if (canUseArrow) {
			buildArrowPath(bounds, left, top, right, bottom, maxY, maxX, minY, minX);
		} else {
			this.bubbleRect.set((float) left, (float) top, (float) right, (float) bottom);
			this.bubblePath.reset();
			this.bubblePath.addRoundRect(this.bubbleRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.fillPaint != null) {
			canvas.drawPath(this.bubblePath, this.fillPaint);
		}

		if (this.strokePaint != null) {
			canvas.drawPath(this.bubblePath, this.strokePaint);
		}
	}

	@Override
	public int getAlpha() {
		return this.fillPaint != null ? this.fillPaint.getAlpha() : super.getAlpha();
	}

	@Override
	public void setAlpha(int alpha) {
		if (this.fillPaint != null) {
			this.fillPaint.setAlpha(alpha);
		}
		if (this.strokePaint != null) {
			this.strokePaint.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void getOutline(Outline outline) {
		// The outline follows only the inset rounded body, so the arrow casts no shadow.
		this.copyBounds(this.outlineRect);
		this.outlineRect.inset(this.arrowPadding, this.arrowPadding);
		outline.setRoundRect(this.outlineRect, this.getCornerRadius());
		// Any alpha below fully opaque makes the outline transparent, which removes the shadow for
		// translucent bubbles.
		if (this.getAlpha() < 255) {
			outline.setAlpha(0.0f);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Keeps the path in step with the new size; draw itself never rebuilds it.
		this.updatePath(bounds);
	}
}
