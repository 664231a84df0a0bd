/*
 * Fakes a tap by dispatching down, move and up MotionEvents at one point straight to the view,
 * each with an event time 200 ms after its down time.
 */
package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchSimulator {

    public static void simulateTap(View view, float x, float y) {
        int[] actions = new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};

        for (int action : actions
        ) {
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 200, action, x, y, 0));
        }
    }
}
