/*
 * Compares each layout pass's width and height change against a fixed expected change, and
 * notifies a UiChangeListener when they don't match. attach and detach register and unregister
 * this same instance on a view.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;

public class LayoutChangeListener implements View.OnLayoutChangeListener {
    private final Point expectedSize;
    private final UiChangeListener callback;

    LayoutChangeListener(Point targetViewSize, UiChangeListener emitter) {
        expectedSize = targetViewSize;
        callback = emitter;
    }

    void attach(View v) {
        v.addOnLayoutChangeListener(this);
    }

    void detach(View v) {
        v.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        /*
         * The callback is dispatched unless both the width and the height changed
         * by exactly the expected, non-zero amount.
         */
        int afterWidth = right - left;
        int afterHeight = bottom - top;
        // Deltas compare outer sizes before and after the layout. For example, old width 100 and
        // new width 150 give widthChange 50, so with expectedSize (50, 20) and heightChange 20 the
        // callback is skipped.
        int widthChange = afterWidth - (oldRight-oldLeft);
        int heightChange = afterHeight - (oldBottom-oldTop);

        try {
            if (widthChange!=0 && heightChange!=0 &&
                    widthChange == expectedSize.x && heightChange == expectedSize.y) {
                return;
            }
            else {
                callback.onUiChanged();
            }
        } catch (Exception e) {
            // Exceptions from the callback are logged here rather than propagated into the view's
            // layout pass.
            Logger.logError("error: %s", e.getMessage());
        }
    }

}
