/*
 * Vertical list that builds its own LinearLayoutManager and switches on scrollbars for a view
 * created in code by calling View's initializeScrollbars through reflection. It can also add a
 * thin coloured line between rows. Errors from either step are logged rather than thrown, so the
 * list still works without scrollbars or a divider.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

/**
 * Custom RecyclerView implementation to add support in divider and scrollbars
 */
public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        try{
            TypedArray arr = context.getTheme().obtainStyledAttributes(new int[]{});
            // initializeScrollbars is not public, so it is looked up with getDeclaredMethod. Any
            // Throwable from the lookup or the invoke is caught below and only logged.
            Method method = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            method.invoke(this, arr);
            setVerticalScrollBarEnabled(true);
            arr.recycle();
        } catch (Throwable t){
           Logger.logError(t.getMessage());
        }
    }

    public void setDivider(DividerStyle dividerStyle) {
        try {
            if (dividerStyle != null && dividerStyle.isEnabled()) {
                ShapeDrawable s = new ShapeDrawable(new RectShape());
                // The divider is 2 pixels tall, and both getItemOffsets and onDraw read this
                // intrinsic height. A colour string that parseColor rejects throws, is logged, and
                // adds no decoration. Each successful call adds one more decoration.
                s.setIntrinsicHeight(2);
                s.getPaint().setColor(Color.parseColor(dividerStyle.getColor()));
                addItemDecoration(new DividerItemDecoration(s));
            }
        } catch (Exception e){
            Logger.logError(e.getMessage());
        }
    }

    class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        DividerItemDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemPosition = parent.getChildAdapterPosition(view);
            // The first adapter item gets no gap. Every other item is pushed down by the divider
            // height, leaving room for the line drawn above it.
            if (itemPosition == 0) {
                return;
            }
            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // The loop stops before the last visible child, so 3 visible rows draw 2 lines. Each
            // line starts at the child's bottom plus its bottom margin, is as tall as the divider,
            // and spans the width between the paddings.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(canvas);
            }
        }
    }
}
