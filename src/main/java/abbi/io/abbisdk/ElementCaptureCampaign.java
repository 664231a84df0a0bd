/*
 * Drives element capture in power mode. An ElementCapture controller reports a picked element
 * through onStepCreated, or onStart uses an element already chosen on the overlay, and both paths
 * hand the capture to a PmSaveScreen. In custom mode the element data and automation id come from
 * a stored campaign named elementId. The bubble shows capture progress, and a failed capture shows
 * a message for one second.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

public class ElementCaptureCampaign extends BaseCampaign implements CaptureOverlay.CaptureListener, Lifecycle, VisibilityListener {

    private CaptureOverlay     captureController;
    private String             elementId;
    private boolean            customMode = false;

    public ElementCaptureCampaign( PowerModeSession d) {
        super( d);
        captureController = new ElementCapture( this);
    }

    public ElementCaptureCampaign( PowerModeSession d, String elementId, boolean customMode) {
        super( d);
        captureController = new ElementCapture( this);
        this.elementId = elementId;
        this.customMode = customMode;
    }


    /**
     * In custom mode, builds ElementData from the stored campaign found by elementId, replaces the
     * passed automationId with that data's own, and uses capture type 3; otherwise it starts from
     * empty data with type 0. If the lookup or construction fails, the error is logged and the
     * screen doesn't change.
     */
    private void startCapture( CaptureContext ck, String automationId) {
        try {
            ElementData data;
            int captureType;
            if(customMode){
                data = new ElementData( PromotionStore.getInstance().findCampaignByName(elementId).getData());
                data.setCaptureContext( ck);
                automationId = data.getAutomationId();
                captureType = 3;
            }
            else{
                data = new ElementData();
                data.setCaptureContext( ck);
                captureType = 0;
            }
            navigateTo( new PmSaveScreen( sdk, ck.toString(), automationId, captureType,data));
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        captureController.subscribe();
        if (isReady()) {
            sdk.getOverlay().setBubbleClickListener( this);
            sdk.getOverlay().setPreciseCaptureListener( this);
            publishEvent( BubbleStateFactory.createTextState( false, "Capturing Element", true));
        }
    }

    @Override
    public void onStepCreated( CaptureContext ck, View v) {
        // Uses the context's automation id, falling back to a name taken from the view when ck is
        // null or has no id.
        String elementName = ck != null && ck.hasAutomationId() ? ck.getAutomationId() : ViewUtils2.getElementName( v);
        startCapture( ck, elementName);
    }

    @Override
    public void onStepsReady(ArrayList<WalkthroughElement> steps) {
    }

    @Override
    public void unregister() {
        super.unregister();
        captureController.unsubscribe();
        captureController.setListener( null);
    }

    @Override
    public void onStart() {
        // When capture is unavailable the flow goes back to the menu; otherwise a capture already
        // chosen on the overlay is saved at once, and without one nothing happens.
        if (ViewUtils2.isCaptureUnavailable()) {
            navigateTo(new PowerModeMenu(sdk));
        }
        else {
            ElementNavigator capture = sdk.getOverlay().getChosenCapture();
            if (capture != null) {
                String elementName = capture.getCurrentPath().hasAutomationId() ? capture.getCurrentPath().getAutomationId() : ViewUtils2.getElementName(capture.getCurrentView());
                startCapture(capture.getCurrentPath(), elementName);
            }
        }
    }

    @Override
    public void onStop() {
        navigateTo( new PowerModeMenu( sdk));
    }

    @Override
    public void onSelectionApproved() {
    }

    @Override
    public void onSelectionMade() {
        publishEvent( BubbleStateFactory.createTextState( true, "Capturing Element", true));
    }

    @Override
    public void onCancelled() {
        publishEvent( BubbleStateFactory.createTextState( false, "Couldn't Capture", false));
        // Restores the capturing text after 1000 ms on this thread's looper; publishEvent skips it
        // if the campaign was unregistered in the meantime.
        new Handler( Looper.myLooper()).postDelayed( new Runnable() {
            @Override
            public void run() {
                publishEvent( BubbleStateFactory.createTextState( false, "Capturing Element", true));
            }
        }, 1000);
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onReset() {
    }
}
