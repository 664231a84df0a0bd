package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.Calendar;

/**
 * Detects when the user has held a fixed number of fingers (pointers) on the
 * screen for a minimum duration. It receives raw touch events, tracks how
 * long all required pointers have been simultaneously down, and fires an
 * event once the hold threshold is reached. The required pointer count
 * and hold duration are read from {@link EventManager}.
 */

public class HoldGestureDetector {
    private long holdStartTime;
    private final int holdDurationMs;
    private final int requiredPointers;
    private boolean holding;
    protected GestureListener listener;
    public HoldGestureDetector(GestureListener listener) {
        this.listener = listener;
        holdDurationMs = EventManager.getInstance().getSessionTimeout();
        requiredPointers = EventManager.getInstance().getPowerModeTaps();
    }


    public void onTouchEvent(MotionEvent motionEvent){
        try {
            final int points = motionEvent.getPointerCount();

            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                if (points == requiredPointers && !holding) {
                    holding = true;
                    holdStartTime = Calendar.getInstance().getTimeInMillis();
                }

                if (points != requiredPointers && holding) {
                    holdStartTime = Calendar.getInstance().getTimeInMillis();
                }

                if (points == requiredPointers && holding) {
                    if (Calendar.getInstance().getTimeInMillis() - holdStartTime >= holdDurationMs) {
                        holdStartTime = 0;
                        holding = false;
                        if (listener != null)
                            listener.onHoldDetected();
                    }
                }
            }
        } catch (Exception e){
            Logger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }
    public interface GestureListener {
        void onHoldDetected();
    }
}
