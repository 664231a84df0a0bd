/*
 * Draws connector lines between the cells of a RecyclerView, plus a text header and a dimming
 * overlay. getItemOffsets opens a gap around each item, and onDraw paints lines into those gaps.
 * For each visible child, onDraw reads the child's ArrowObject or PromotionCell and chooses lines
 * from its type, direction and row position. All drawing shares one stroke paint and the gap and
 * offset sizes. The text layouts are built once, in the constructor, and only when it receives
 * non-null text.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class WalkThruDecoration extends RecyclerView.ItemDecoration {
    /**
     * An orange 1dp stroke used for every connector line, tick and arc.
     */
    private Paint linePaint;
    /**
     * The height below a view's top at which horizontal lines and left ticks run (28dp).
     */
    private int topOffset;
    /**
     * Matches the spacing set in getItemOffsets, so lines of this length span the gap between
     * neighbouring items; half of it (8dp) sizes the arcs and the vertical position of bottom
     * lines.
     */
    private int gapSize = ViewUtils.dpToPx(16);
    /**
     * A half-transparent fill (alpha 127 of 255), drawn over everything this decoration paints.
     */
    private Paint overlayPaint;
    /**
     * The four layouts are assigned only in buildLayouts, and tipLayout is also assigned in
     * setTipText.
     */
    private StaticLayout tipLayout;
    private StaticLayout revisionLayout;
    private StaticLayout valueLayout;
    private StaticLayout yesLayout;
    /**
     * How far above the row-1 step the tip block is placed (72dp).
     */
    private int tipOffset = ViewUtils.dpToPx(72);
    private boolean hasTip;

    public WalkThruDecoration(String tipText) {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#ff9634"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ViewUtils.dpToPx(1));
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#fafafa"));
        overlayPaint.setAlpha(127);
        overlayPaint.setStyle(Paint.Style.FILL);
        topOffset = ViewUtils.dpToPx(28);
        hasTip = tipText != null ? true : false;
        if (hasTip) {
            buildLayouts(tipText);
        }
    }

    /**
     * Centres the tip line in the given width, clamping x to 0 when the text is wider than the
     * width. The revision label starts at the same x, 10dp below top, and the value follows 20dp
     * to its right. For example, with a width of 1080 and a tip 600 wide, x is 240.
     */
    private void drawTipText(Canvas canvas, int width, int top) {
        int bounds = (int) tipLayout.getPaint().measureText(tipLayout.getText().toString());
        int x = (width - bounds) / 2;
        if (x < 0) x = 0;
        int tipTop = top + ViewUtils.dpToPx(48);
        canvas.save();
        canvas.translate(x, tipTop);
        tipLayout.draw(canvas);
        canvas.restore();
        // bounds is reused for the label width, so that the value is placed just past the label.
        bounds = (int) revisionLayout.getPaint().measureText(revisionLayout.getText().toString());
        tipTop = top + ViewUtils.dpToPx(10);
        canvas.save();
        canvas.translate(x, tipTop);
        revisionLayout.draw(canvas);
        canvas.restore();
        x += bounds + ViewUtils.dpToPx(20);
        tipTop = top + ViewUtils.dpToPx(8);
        canvas.save();
        canvas.translate(x, tipTop);
        valueLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a line from 16dp left of the view, at topOffset, to the view's centre, then bends it
     * down through a small arc and runs it to 16dp above the bottom, where the YES label sits.
     */
    private void drawYesArrow(View view, Canvas canvas) {
        Path path = new Path();
        path.moveTo(view.getX() - gapSize, view.getY() + topOffset);
        path.lineTo(view.getX() + (view.getWidth() >> 1) - (gapSize >> 1), view.getY() + topOffset);
        float arcX = view.getX() + (view.getWidth() >> 1);
        float arcY = view.getY() + topOffset;
        // An 8dp-square oval to the left of the centre line; the arc sweeps 90 degrees from its
        // top.
        RectF arc = new RectF(arcX - (gapSize >> 1), arcY, arcX, arcY + (gapSize >> 1));
        path.arcTo(arc, -90, 90);
        path.lineTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() - ViewUtils.dpToPx(16));
        canvas.drawPath(path, linePaint);

        canvas.save();
        canvas.translate(view.getX() + (view.getWidth() >> 1) - ViewUtils.dpToPx(8), view.getY() + view.getHeight() - ViewUtils.dpToPx(16));
        yesLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws within the 8dp band under the view, in the gap that getItemOffsets reserves. Callers
     * check for null first, because a switch on a null String throws NullPointerException.
     * Unmatched strings draw nothing.
     */
    private void drawDirectionLine(View view, String direction, Canvas canvas) {
        switch (direction) {
            case "right":
                // "right" curves down from the bottom centre, then runs left to 16dp past the
                // view's left edge.
                float arcX = view.getX() + (view.getWidth() >> 1);
                float arcY = view.getY() + view.getHeight();
                RectF arc = new RectF(arcX - (gapSize >> 1), arcY, arcX, arcY + (gapSize >> 1));
                Path path = new Path();
                path.moveTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight());
                path.arcTo(arc, 0, 90);
                path.lineTo(view.getX() - gapSize, view.getY() + view.getHeight() + (gapSize >> 1));
                canvas.drawPath(path, linePaint);
                break;
            case "left":
                // "left" runs from the right edge to the centre, then arcs down.
                arcX = view.getX() + (view.getWidth() >> 1);
                arcY = view.getY() + view.getHeight() + (gapSize >> 1);
                arc = new RectF(arcX, arcY, arcX + (gapSize >> 1), arcY + gapSize);
                path = new Path();
                path.moveTo(view.getX() + view.getWidth(), view.getY() + view.getHeight() + (gapSize >> 1));
                path.lineTo(arcX + (gapSize >> 1), arcY);
                path.arcTo(arc, -90, -90);
                canvas.drawPath(path, linePaint);
                break;
            case "horizontal":
                // A straight line across the view and the 16dp gap to its left.
                canvas.drawLine(
                        view.getX() - gapSize,
                        view.getY() + view.getHeight() + (gapSize >> 1),
                        view.getX() + view.getWidth(),
                        view.getY() + view.getHeight() + (gapSize >> 1),
                        linePaint);
                break;
            // The combined values produced by DirectionState draw both of their parts.
            case "right_horizontal":
                drawDirectionLine(view, "right", canvas);
                drawDirectionLine(view, "horizontal", canvas);
                break;
            case "left_horizontal":
                drawDirectionLine(view, "left", canvas);
                drawDirectionLine(view, "horizontal", canvas);
                break;

        }
    }

    /**
     * A vertical tick of gap length above the view's centre, reaching toward the row above.
     */
    private void drawTopTick(View view, Canvas canvas) {
        Point start = new Point((int) (view.getX() + view.getWidth() / 2), (int) view.getY());
        canvas.drawLine(start.x, start.y, start.x, start.y - gapSize, linePaint);
    }

    /**
     * Each layout is exactly as wide as its measured text, so each is meant to stay on a single
     * line.
     */
    private void buildLayouts(String value) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils.dpToPx(14));
        paint.setColor(Color.parseColor("#01b768"));

        String tmp = "Tap a step to edit the Walk-Thru";
        int bounds = (int) paint.measureText(tmp);
        tipLayout = new StaticLayout(tmp, paint, bounds, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils.dpToPx(11));
        paint.setColor(Color.parseColor("#466482"));
        tmp = "REVISION ID:";
        bounds = (int) paint.measureText(tmp);
        revisionLayout = new StaticLayout(tmp, paint, bounds, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils.dpToPx(15));
        paint.setColor(Color.parseColor("#202225"));
        // The constructor's text becomes the value shown after "REVISION ID:", while tipLayout
        // holds fixed text.
        bounds = (int) paint.measureText(value);
        valueLayout = new StaticLayout(value, paint, bounds, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils.dpToPx(10));
        paint.setColor(Color.parseColor("#ff9634"));
        bounds = (int) paint.measureText("YES");
        yesLayout = new StaticLayout("YES", paint, bounds, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

    }

    /**
     * A horizontal tick of gap length to the left of the view, at topOffset, reaching toward the
     * item on the left.
     */
    private void drawLeftTick(View view, Canvas canvas) {
        Point start = new Point((int) view.getX(), (int) (view.getY() + topOffset));
        canvas.drawLine(start.x, start.y, start.x - gapSize, start.y, linePaint);
    }

    /**
     * Replaces only tipLayout, with the same 14dp green style. hasTip is left unchanged, so the
     * tip is still drawn only if the constructor received non-null text.
     */
    public void setTipText(String text) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils.dpToPx(14));
        paint.setColor(Color.parseColor("#01b768"));

        int bounds = (int) paint.measureText(text);
        tipLayout = new StaticLayout(text, paint, bounds, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 8dp on each side, items sit 16dp apart horizontally and 16dp apart vertically,
        // which is the space the connector lines fill.
        outRect.bottom = gapSize;
        outRect.left = outRect.right = gapSize / 2;
    }

    /**
     * ItemDecoration.onDraw runs before the item views are drawn, so the items themselves paint
     * over these lines and over the overlay.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int count = parent.getChildCount();

        boolean hasOverlay = false;

        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (view instanceof ObjectCellView) {
                ObjectCellView objectCellView = (ObjectCellView) view;
                ArrowObject arrowObject = objectCellView.getCurrentObject();
                // A "horizontal" type draws a line across at topOffset plus a left tick. A
                // "vertical" type draws a line down the centre plus a top tick.
                // "horizontal_vertical" draws the YES arrow plus a left tick. Any other type draws
                // only its direction line.
                switch (arrowObject.getType()) {
                    case "horizontal":
                        c.drawLine(view.getX(),
                                view.getY() + topOffset,
                                view.getX() + view.getWidth(),
                                view.getY() + topOffset,
                                linePaint);
                        drawLeftTick(view, c);
                        break;
                    case "vertical":
                        c.drawLine(view.getX() + (view.getWidth() >> 1),
                                view.getY(),
                                view.getX() + (view.getWidth() >> 1),
                                view.getY() + view.getHeight(),
                                linePaint);
                        drawTopTick(view, c);
                        break;
                    case "horizontal_vertical":
                        drawYesArrow(view, c);
                        drawLeftTick(view, c);
                        break;
                }

                if (arrowObject.getDirection() != null) {
                    drawDirectionLine(view, arrowObject.getDirection(), c);
                }


            } else if (view instanceof StepView) {

                StepView stepView = (StepView) view;
                PromotionCell promotionCell = stepView.getCurrentObject();
                if (promotionCell != null) {
                    if (promotionCell.getDirection() != null) {
                        drawDirectionLine(view, promotionCell.getDirection(), c);
                    }


                    // The tip block is drawn only for steps in row 1 and only when there is tip
                    // text. For a step at y = 500 and a tipOffset of 189, the block's top is 311.
                    if (promotionCell.getPosition() != null && promotionCell.getPosition().y == 1 && hasTip) {
                        drawTipText(c, parent.getWidth(), (int) stepView.getY() - tipOffset);
                    }


                    if (promotionCell.isDimmed()) {
                        // Only noted here, so that one full-canvas rectangle is drawn after all
                        // children rather than once per dimmed step.
                        hasOverlay = true;
                    }

                    // Steps outside row 1 get a top tick joining them to the row above.
                    if (promotionCell.getPosition() != null && promotionCell.getPosition().y != 1) {
                        drawTopTick(view, c);
                    }
                }
            }
        }

        if (hasOverlay) {
            c.drawRect(new Rect(0, 0, c.getWidth(), c.getHeight()), overlayPaint);
        }
    }
}
