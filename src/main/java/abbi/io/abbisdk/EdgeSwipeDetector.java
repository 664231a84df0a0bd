/*
 * Turns a stream of touch events into swipe callbacks. The caller passes each MotionEvent to
 * onMotionEvent, which keeps a copy of the down event and marks any move as a swipe in progress.
 * On up it compares speed and distance against limits derived from a 0–100 sensitivity, then
 * checks the configured direction before notifying the listener. The target view and the listener
 * are held weakly, so the detector does not keep them alive, and events outside the visible target
 * view cancel the gesture.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class EdgeSwipeDetector {
    /**
     * Bounds that sensitivity interpolates between: distances in dp, speeds in pixels per
     * millisecond of event time.
     */
    private int minThreshold = 10;
    private int maxThreshold = 240;
    private float minSpeed = 0.5f;
    private float maxSpeed = 8;
    private MotionEvent downEvent;
    private WeakReference<View> targetView;
    private WeakReference<SwipeListener> listener;
    private boolean swiping;
    private float speedLimit;
    private int distanceLimit;
    private String direction;

    public interface SwipeListener {
        void onSwipe(MotionEvent motionEvent);
    }

    public EdgeSwipeDetector(int sensitivity, String direction, View targetView, SwipeListener listener) {
        this.listener = new WeakReference<>(listener);
        this.targetView = new WeakReference<>(targetView);
        // Sensitivity is read as a percent. For 50, speedLimit = 0.5 + 7.5 * 0.5 = 4.25 and
        // distanceLimit = 10 + (int)(0.5 * 230) = 125, so a higher sensitivity demands a faster or
        // longer swipe.
        float rangePercent = sensitivity / 100f;
        this.speedLimit = minSpeed + (maxSpeed - minSpeed) * rangePercent;
        this.distanceLimit = minThreshold + (int) (rangePercent * (maxThreshold - minThreshold));
        this.direction = direction;
    }

    private boolean isInsideView(View targetView, MotionEvent motionEvent) {
        try {
            if (targetView == null)
                return false;

            // A WebView accepts every event without a bounds check.
            if (targetView instanceof WebView)
                return true;

            Rect outRect = new Rect();
            targetView.getGlobalVisibleRect(outRect);

            // Hit-tests the event's raw coordinates against the rect filled in by
            // getGlobalVisibleRect.
            return outRect.contains((int) (motionEvent.getRawX()), (int) (motionEvent.getRawY()));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return false;
    }

    /**
     * this method will determine if a swipe has occurred using the down and up motion events
     */
    public void onMotionEvent(MotionEvent motionEvent) {
        try {
            // With a live target, any event outside it cancels the pending swipe. Once the target
            // has been collected the check is skipped and every event is handled.
            if (targetView.get() != null && !isInsideView(targetView.get(), motionEvent)) {
                swiping = false;
                return;
            }

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A copy is kept because the framework may recycle the event it passed in. The
                    // up handler later reads this copy's position and time.
                    downEvent = MotionEvent.obtain(motionEvent);
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    swiping = true;
                    break;
                case MotionEvent.ACTION_UP:

                    // Only a down followed by at least one move qualifies, so a plain tap (down
                    // then up) never reports a swipe.
                    if (swiping) {
                        // Pixel travel is divided by elapsed milliseconds. Equal timestamps give
                        // Infinity, which passes the speed test.
                        float speedX = Math.abs(downEvent.getRawX() - motionEvent.getRawX()) / (motionEvent.getEventTime() - downEvent.getEventTime());
                        float speedY = Math.abs(downEvent.getRawY() - motionEvent.getRawY()) / (motionEvent.getEventTime() - downEvent.getEventTime());
                        int distanceX = ViewUtils.pxToDp((int) Math.abs(downEvent.getRawX() - motionEvent.getRawX()));
                        int distanceY = ViewUtils.pxToDp((int) Math.abs(downEvent.getRawY() - motionEvent.getRawY()));

                        // One axis exceeding either limit is enough. With distanceLimit 125, a
                        // slow 130 dp horizontal drag passes.
                        if ((speedX > speedLimit || distanceX > distanceLimit || speedY > speedLimit || distanceY > distanceLimit) && listener.get() != null) {
                            boolean swipeDetected = false;
                            int dir = -1;
                            // An unrecognised direction string leaves dir at -1, so no swipe is
                            // ever reported.
                            switch (direction) {
                                case "left":
                                    dir = 0;
                                    break;
                                case "right":
                                    dir = 1;
                                    break;
                                case "top":
                                    dir = 2;
                                    break;
                                case "bottom":
                                    dir = 3;
                                    break;
                                case "any_side":
                                    dir = 4;
                                    break;
                                default:
                                    break;
                            }


                            switch (dir) {
                                case 0://moving left
                                    // Each directional case also requires most of the travel to
                                    // lie on that axis. A tie (distanceX == distanceY) matches no
                                    // single direction, only any_side.
                                    swipeDetected = downEvent.getRawX() > motionEvent.getRawX() && distanceX > distanceY;
                                    break;
                                case 1://moving right
                                    swipeDetected = downEvent.getRawX() < motionEvent.getRawX() && distanceX > distanceY;
                                    break;
                                case 2://moving up
                                    swipeDetected = downEvent.getRawY() > motionEvent.getRawY() && distanceX < distanceY;
                                    break;
                                case 3://moving down
                                    swipeDetected = downEvent.getRawY() < motionEvent.getRawY() && distanceX < distanceY;
                                    break;
                                case 4:// any side
                                    swipeDetected = true;
                                    break;
                                default:
                                    break;
                            }

                            // The listener gets its own copy of the up event.
                            if (swipeDetected)
                                listener.get().onSwipe(MotionEvent.obtain(motionEvent));
                        }
                    }
                    // Reset after every up so the next gesture starts fresh.
                    swiping = false;
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }
}
