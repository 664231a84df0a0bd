/*
 * Lets the user pick one screen element during capture and reports its description to the capture
 * listener. A CaptureViewsMapper bound to the current activity is started by subscribe and stopped
 * by unsubscribe, finish or movePrevious. Its touch callbacks, and the overlay's handleTouch, all
 * lead to captureElement, which hands the view and touch point to ElementDescriber and passes the
 * result on as onStepCreated or onCancelled. moveNext starts a new mapper so capture can follow a
 * change of activity.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;

public class ElementCapture extends CaptureOverlay implements BroadcastHub.MappedViewListener {
    /**
     * Screen size from ViewUtils, passed to every CaptureViewsMapper this class creates.
     */
    private Point anchorPoint;
    private CaptureViewsMapper viewMapper;

    public ElementCapture(CaptureListener listener) {
        super(listener);
        title = "Capturing Element";
        anchorPoint = ViewUtils.getScreenSize();
        viewMapper = new CaptureViewsMapper(EventManager.getInstance().getCurrentActivity(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, anchorPoint, this);
    }

    /**
     * A described context is reported as onStepCreated, and a null context is dropped; a cancel is
     * reported as onCancelled. onFinished is sent as soon as describe returns without throwing. If
     * describe throws, only the error is logged and onFinished is skipped.
     */
    private void captureElement(final int x, final int y, final View view) {
        try {
            ElementDescriber.describe(x, y, view, true, new ElementDescriber.Callback() {
                @Override
                public void onCancelled() {
                    if (ElementCapture.this.listener != null) {
                        ElementCapture.this.listener.onCancelled();
                    }
                }

                @Override
                public void onDescribed(CaptureContext context) {
                    if (context == null) return;
                    try {
                        if (ElementCapture.this.listener != null) {
                            ElementCapture.this.listener.onStepCreated(context, view);
                        }
                    } catch (Exception e) {
                        Logger.logError(e.toString());
                    }
                }
            });
            
            if (ElementCapture.this.listener != null) {
                ElementCapture.this.listener.onFinished();
            }
        } catch (Exception e) {
            Logger.logError("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }

    @Override
    public void subscribe() {
        super.subscribe();
        viewMapper.start();
    }

    @Override
    void handleTouch(int x, int y, View view) {
        captureElement(x, y, view);
    }

    @Override
    public void onCaptured(View view, CaptureContext context, int distanceSquared, int id, boolean contextCreated) {
    }

    @Override
    public void onMappedViewChanged(View view, boolean selectedView) {
    }

    @Override
    public boolean onMappedViewTouch(View view, int x, int y, boolean hasError) {
        try {
            // A view tagged true under touchTagId gets the overlay instead of a capture. A tag
            // that isn't a Boolean throws ClassCastException, which the catch turns into a logged
            // error. Every path returns true.
            if (view.getTag(touchTagId) != null && ((boolean) view.getTag(touchTagId))) {
                showOverlay(x, y, view, false);
                return true;
            }
            captureElement(x, y, view);
        } catch (Exception e) {
            Logger.logError("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
            return true;
        }
        return true;
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        viewMapper.stop();
    }

    @Override
    public void moveNext() {
        // Builds a fresh mapper so capture follows whichever activity is current after moving on.
        viewMapper = new CaptureViewsMapper(EventManager.getInstance().getCurrentActivity(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, anchorPoint, this);
        viewMapper.start();
    }

    @Override
    public void movePrevious() {
        viewMapper.stop();
    }

    @Override
    public void finish() {
        unsubscribe();
    }
}
