/*
 * Places every adapter item in a grid of equal cells and scrolls the grid both ways by pixel
 * offsets. onLayoutChildren takes the cell size from the first item, clamps offsetX and offsetY to
 * the content bounds, then attaches every item at its column and row minus those offsets. The
 * scroll methods move the same offsets within the same bounds. scrollToPosition and setColumnCount
 * only set state and request a layout.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the cells of the walkthrough steps graph out in a fixed grid: item i sits at column
 * i % columns, row i / columns, every cell the size of the first one. The grid scrolls both ways.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {

    private int columnCount = 1;
    private int cellWidth;
    private int cellHeight;
    private int offsetX;
    private int offsetY;

    public void setColumnCount(int count) {
        // At least 1, so the modulo and division in the position math never divide by zero.
        columnCount = Math.max(1, count);
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        // Both sizes stay at least 1 after this, so the first item is measured only once per
        // manager.
        if (cellWidth == 0 || cellHeight == 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            cellWidth = Math.max(1, getDecoratedMeasuredWidth(first));
            cellHeight = Math.max(1, getDecoratedMeasuredHeight(first));
            detachAndScrapView(first, recycler);
        }
        // Example: 7 items in 3 columns with 100x50 cells and a 250x120 space give content of
        // 300x150, so offsetX stays in 0..50 and offsetY stays in 0..30.
        offsetX = clamp(offsetX, getContentWidth(count) - getHorizontalSpace());
        offsetY = clamp(offsetY, getContentHeight(count) - getVerticalSpace());
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // In that grid, item 5 sits at column 2, row 1, so left = padding + 200 - offsetX.
            int left = getPaddingLeft() + (i % columnCount) * cellWidth - offsetX;
            int top = getPaddingTop() + (i / columnCount) * cellHeight - offsetY;
            layoutDecoratedWithMargins(child, left, top, left + cellWidth, top + cellHeight);
        }
    }

    private int clamp(int offset, int max) {
        // When the content fits the view, max is negative and the range collapses to 0.
        return Math.max(0, Math.min(offset, Math.max(0, max)));
    }

    private int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getContentWidth(int count) {
        return Math.min(count, columnCount) * cellWidth;
    }

    private int getContentHeight(int count) {
        return ((count + columnCount - 1) / columnCount) * cellHeight;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With offsetX 10, max 50 and dx 80, target is 50 and only 40 is consumed, which tells
        // RecyclerView the edge was reached.
        int target = clamp(offsetX + dx, getContentWidth(state.getItemCount()) - getHorizontalSpace());
        int consumed = target - offsetX;
        offsetX = target;
        offsetChildrenHorizontal(-consumed);
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = clamp(offsetY + dy, getContentHeight(state.getItemCount()) - getVerticalSpace());
        int consumed = target - offsetY;
        offsetY = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Puts the cell at the viewport's top-left; the offsets are clamped in the next layout.
        offsetX = (position % columnCount) * cellWidth;
        offsetY = (position / columnCount) * cellHeight;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int dx = (position % columnCount) * cellWidth - offsetX;
        int dy = (position / columnCount) * cellHeight - offsetY;
        recyclerView.smoothScrollBy(dx, dy);
    }
}
