/*
 * Records a multi-step walk-thru in power mode. A WalkThruCapture controller reports each captured
 * element through onStepCreated, which logs a pm_action event, briefly flashes a highlight and
 * shows the element's name in the bubble. An approved precise selection sets interacting, which
 * pauses those highlights until onFinished, and passes the element and a tap offset to the
 * controller. When onStepsReady delivers the steps, they go to a PmSaveScreen as a JSON array, or
 * the flow returns to the menu if there are none.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkThruCaptureCampaign extends BaseCampaign implements CaptureOverlay.CaptureListener, Lifecycle, VisibilityListener {

    /**
     * True from an approved precise selection until onFinished; while it is set, onStepCreated
     * skips the highlight and the bubble update.
     */
    private boolean           interacting;
    /**
     * Becomes true at the first captured step or approved selection and is not reset in this
     * class; every bubble state passes it along.
     */
    private boolean           captured;
    private CaptureOverlay    walkThruController;
    /**
     * Name of the latest captured element, shown again in the bubble by onFinished.
     */
    private String            elementName;

    public WalkThruCaptureCampaign( PowerModeSession d) {
        super( d);
        interacting = false;
        captured = false;
        walkThruController = new WalkThruCapture( this);
    }

    @Override
    public void register() {
        super.register();
        walkThruController.subscribe();
        if (isReady()) {
            sdk.getOverlay().setBubbleClickListener( this);
            sdk.getOverlay().setPreciseCaptureListener( this);
            publishEvent( BubbleStateFactory.createPreciseCapture(
                    captured, true, "Capturing Walk-Thru", 8, true));
        }
    }

    @Override
    public void onStepCreated( CaptureContext ck, View v) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "capture_step_simple");

            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
        captured = true;
        elementName = ck != null && ck.hasAutomationId() ? ck.getAutomationId() : ViewUtils2.getElementName(v);
        if (interacting == false) {
            // For a WebView with a web element the highlight uses that element's frame, otherwise
            // the view's own rectangle.
            RectF highlight = v instanceof WebView && ck != null && ck.getWebElement() != null ? ck.getWebElement().getFrame() : ViewUtils2.getViewRect(v);
            // The highlight is posted to the main thread at once and its removal 50 ms later, so
            // the flash is brief and the removal always comes after the add.
            highlightRect(highlight);
            removeOverlayDelayed( 50);
            publishEvent( BubbleStateFactory.createPreciseCapture( captured, true,
                    elementName, 8, true));
        }
    }

    @Override
    public void onStepsReady( ArrayList<WalkthroughElement> steps) {
        BaseCampaign nextState;
        // A null or empty list returns to the menu instead of opening a save screen.
        if (steps == null || steps.size() == 0) {
            nextState = new PowerModeMenu( sdk);
        }
        else {
            JSONArray flatSteps = new JSONArray();
            // Each step is serialised on its own; a step whose toJson throws is logged and left
            // out, so the array can be shorter than the list.
            for (WalkthroughElement e : steps) {
                try {
                    flatSteps.put(e.toJson());
                }
                catch (Exception ex) {
                    Logger.logError( ex.toString());
                }
            }
            nextState = new PmSaveScreen( sdk, flatSteps, null, 1, null);
        }
        navigateTo(nextState);
    }

    @Override
    public void unregister() {
        super.unregister();
        walkThruController.unsubscribe();
        walkThruController.setListener( null);
    }

    @Override
    public void onStart() {
        // Only tells the controller to finish; this method itself doesn't navigate.
        walkThruController.finish();
    }

    @Override
    public void onStop() {
        navigateTo( new PowerModeMenu( sdk));
    }

    @Override
    public void onSelectionApproved() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "approve_selection");

            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
        captured = true;
        ElementNavigator capture = sdk.getOverlay().getChosenCapture();
        int offsetX = 0;
        int offsetY = 0;
        // For a web element inside a WebView the offset is the element's frame centre relative to
        // the WebView's screen position: a centre at x=300 with the WebView at x=100 gives offsetX
        // 200. For other views both offsets stay 0.
        if (capture.getCurrentView() instanceof WebView && capture.getCurrentPath() != null
                && capture.getCurrentPath().getWebElement() != null) {
            int[] location = new int[2];
            capture.getCurrentView().getLocationOnScreen( location);
            offsetX = (int)capture.getCurrentPath().getWebElement().getFrame().centerX() - location[0];
            offsetY = (int)capture.getCurrentPath().getWebElement().getFrame().centerY() - location[1];
        }
        // Set before the controller is told, so step highlights stay paused until onFinished
        // clears the flag.
        interacting = true;
        publishEvent( BubbleStateFactory.createPreciseCapture(
                captured, true, "Interact within selection to continue", 10, true));
        walkThruController.onCaptured( capture.getCurrentView(), capture.getCurrentPath(), offsetX, offsetY, false);
    }

    @Override
    public void onSelectionMade() {
        publishEvent( BubbleStateFactory.createPreciseCapture(
                captured, false, "Capturing Walk-Thru", 11, true));
    }

    @Override
    public void onCancelled() {
        publishEvent( BubbleStateFactory.createPreciseCapture(
                captured, true, "Couldn't Capture", 8, false));
        // Restores the capturing text after 1000 ms on this thread's looper; a campaign
        // unregistered by then publishes nothing.
        new Handler( Looper.myLooper()).postDelayed( new Runnable() {
            @Override
            public void run() {
                publishEvent( BubbleStateFactory.createPreciseCapture(
                        captured, true, "Capturing Walk-Thru", 8, true));
            }
        }, 1000);
    }

    @Override
    public void onHide() {
        // Logs the start of precise capture; the bubble update below still runs if the logging
        // fails.
        try {
            JSONObject json = new JSONObject();
            json.put("action", "precise_started");

            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
        publishEvent( BubbleStateFactory.createPreciseCapture( captured, false, "Capturing Walk-Thru",
                9, true));
    }

    @Override
    public void onFinished() {
        // Ends the interaction phase, so the next captured step is highlighted again, and shows
        // the last element's name.
        interacting = false;
        publishEvent( BubbleStateFactory.createPreciseCapture(
                captured, true, elementName, 8, true));
    }

    @Override
    public void onReset() {
        // Logs the cancelled precise capture, then puts the bubble back to its plain capturing
        // text.
        try {
            JSONObject json = new JSONObject();
            json.put("action", "precise_canceled");

            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
        publishEvent( BubbleStateFactory.createPreciseCapture( captured, true, "Capturing Walk-Thru",
                8, true));
    }
}
