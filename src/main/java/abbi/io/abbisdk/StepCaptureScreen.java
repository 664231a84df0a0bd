/*
 * Captures a tapped screen element as a walkthrough step, writes it into the walkthrough being
 * edited, then hands control to an edit presenter. `register` subscribes the capture helper and
 * attaches overlay listeners, after which the helper's callbacks drive the flow. `onSelectionMade`
 * and `onCancelled` update the bubble text, while `onStepCreated` builds a `WalkthroughElement`
 * from the view, or from web element info, and routes it through `captureView`. Walkthroughs
 * flagged `isSWT` keep steps in a map keyed by id; the others use an ordered list, where
 * `captureMode` 1 replaces, 2 inserts before and 3 inserts after. `onStart` replays a pending
 * capture from the overlay, and `onStop` returns to an editor or a preview.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StepCaptureScreen extends BaseCampaign implements CaptureOverlay.CaptureListener,Lifecycle,VisibilityListener {

    /**
     * Position of the step used as the template in the list path, and the map key in the `isSWT`
     * path.
     */
    int stepIndex;
    /**
     * List position where the captured step is written; used only by the list path.
     */
    private int insertIndex;
    int captureMode;
    StepsPromotion walkThru;
    /**
     * Created with this screen as its listener; it is subscribed in `register` and unsubscribed in
     * `unregister`.
     */
    private CaptureOverlay captureHelper = new ElementCapture(this);

    public StepCaptureScreen(PowerModeSession sdk, StepsPromotion walkThru, int stepIndex, int insertIndex, int captureMode) {
        super(sdk);
        this.stepIndex = stepIndex;
        this.insertIndex = insertIndex;
        this.captureMode = captureMode;
        this.walkThru = walkThru;
    }


    /**
     * Returns the index passed to the edit presenter; the template comes from `stepIndex`, not
     * from `index`, and any exception is logged with `index` returned as it stood.
     */
    private int saveStepToList(WalkthroughElement e, int index, int mode, String hierarchy) {

        try {

            List<PromotionStep2> list = walkThru.getSteps();
            // An out-of-range `stepIndex` throws here and is caught below, so no step is written
            // and no toast appears.
            PromotionStep2 model = list.get(this.stepIndex);
            // Fall back to the first basic step when the selected one is not basic
            if (!model.isBasicStep()) {

                for (PromotionStep2 node : list) {
                    if (node.isBasicStep()) {
                        model = node;
                        break;
                    }
                }
            }

            // In modify mode the captured element first takes the old step's styling, so the
            // replacement keeps its look.
            if (mode == 1) {
                copyStepData(e, model);
            }
            PromotionStep2 step = new PromotionStep2(model, e, hierarchy, mode);
            step.setState(mode);

            String message = null;
            switch (mode) {
                case 1: // modified

                    if (model.getElement().isCustomized()) {
                        step.getElement().setCustomData(model.getElement().getCustomData());
                        step.getElement().setCustomStyle(model.getElement().getCustomStyle());
                    }

                    step.getElement().setSettings(model.getElement().getSettings());
                    step.getElement().setOptions(model.getElement().getOptions());

                    // Overwrites the entry in place; an out-of-range `index` throws and is caught.
                    list.set(index, step);
                    message = "Step Modified";
                    break;
                case 2: // new step before
                    step.setAutomationEnabled(false);

                    // A negative `index` is clamped, so -1 inserts at the head of the list.
                    if (index < 0) {
                        index = 0;
                    }
                    list.add(index, step);
                    message = "Step Added";
                    break;
                case 3: // new step after

                    step.setAutomationEnabled(false);
                    // An index past the end appends instead of throwing; an index equal to the
                    // size is already a valid end position for `add`.
                    if (index > list.size()) {
                        list.add(step);
                    } else {
                        list.add(index, step);
                    }
                    // The returned index is one below the insert position, for example inserting
                    // at 2 returns 1; any mode other than 1–3 leaves the list unchanged, shows no
                    // toast and returns `index` untouched.
                    index--;
                    message = "Step Added";
                    break;
            }

            showToast(message);

        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }

        return index;
    }

    /**
     * Custom data and style are copied only when the template is marked customized, while settings
     * and options are always copied; a null argument makes this a no-op.
     */
    private void copyStepData(WalkthroughElement e, PromotionStep2 model) {
        if (e != null && model != null) {
            if (model.getElement().isCustomized()) {

                e.applyCustomData(model.getElement().getCustomData());
                e.setCustomStyle(model.getElement().getCustomStyle());
            }

            e.applySettings(model.getElement().getSettings());
            e.setOptions(model.getElement().getOptions());
        }
    }

    private void showToast(String message) {
        if (message != null) {

            Toast toast = Toast.makeText(EventManager.getInstance().getCurrentActivity(), message, Toast.LENGTH_SHORT);

            // Centred, then raised by a sixth of the screen height, for example 320 px on a 1920
            // px tall screen.
            toast.setGravity(Gravity.CENTER, 0, -(ViewUtils.getScreenSize().y / 6));

            toast.show();
        }
    }

    /**
     * Only modify mode is handled, so other modes change nothing and return false; true means a
     * pending placeholder step was filled.
     */
    private boolean saveStepToMap(WalkthroughElement e, Integer index, int mode, String hierarchy) {

        boolean stepAdded = false;
        String message = null;
        try {

            HashMap<Integer, PromotionStep2> map = walkThru.getStepsById();
            // A missing key yields a null model, which fails in the modify branch and is logged,
            // returning false.
            PromotionStep2 model = map.get(this.stepIndex);

            if (mode == 1) {
                copyStepData(e, model);
            }
            PromotionStep2 step = new PromotionStep2(model, e, hierarchy, mode);
            step.setState(mode);

            switch (mode) {
                case 1: // modified
                    if (model.getElement().isCustomized()) {
                        step.getElement().setCustomData(model.getElement().getCustomData());
                        step.getElement().setCustomStyle(model.getElement().getCustomStyle());
                    }

                    step.getElement().setSettings(model.getElement().getSettings());
                    step.getElement().setOptions(model.getElement().getOptions());
                    map.put(index, step);
                    // A pending placeholder becomes a real promotion step, with step type 1 when
                    // it has a tooltip and 0 when it does not.
                    if (step.getCls() == PromotionKinds.PromotionKind.PENDING) {
                        step.setCls(PromotionKinds.PromotionKind.PROMOTION);

                        boolean hasTooltip = step.hasTooltip();
                        step.setStepType(hasTooltip ? 1 : 0);

                        stepAdded = true;
                        message = "Step captured";
                    } else {
                        message = "Step Modified";
                    }
                    break;
            }

            showToast(message);

        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }

        return stepAdded;
    }

    private void captureView(final CaptureContext captureContext,View view) {
        try {

            WalkthroughElement element;
            String hierarchy;
            // Web views take type and label from the capture context's element info, while the
            // hierarchy is always taken from the view itself.
            if (view instanceof WebView) {
                ElementInfo info = captureContext.getElementInfo();
                element = new WalkthroughElement((WebView) view, EventManager.getInstance().getCurrentActivity(), info,
                        info.getType(), info.getLabel());
            } else {
                element = new WalkthroughElement(view, EventManager.getInstance().getCurrentActivity());
            }
            hierarchy = ViewUtils.getHierarchy(view);

            int index;
            WalkthroughEditPresenter steps;
            if (this.walkThru.isSWT()) {

                boolean aBoolean = saveStepToMap(element, this.stepIndex,
                        captureMode, hierarchy);
                // The presenter keeps `stepIndex` and is told whether a pending step was just
                // filled.
                steps = new WalkthroughEditPresenter(sdk, this.walkThru, stepIndex, aBoolean);
            } else {

                index = saveStepToList(element, this.insertIndex,
                        captureMode, hierarchy);
                // In the list path the presenter opens at the index returned by `saveStepToList`.
                steps = new WalkthroughEditPresenter(sdk, this.walkThru, index, false);
            }

            navigateTo(steps);
        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }
    }

    @Override
    public void register() {

        super.register();
        // The helper is subscribed even when the screen is not ready, but overlay listeners and
        // the prompt are added only when it is.
        captureHelper.subscribe();
        if (isReady()) {
            sdk.getOverlay().addLifecycleListener(this);
            sdk.getOverlay().addVisibilityListener(this);

            publishEvent(BubbleStateFactory.createTextState(false, "Capture step", true));
        }

    }

    @Override
    public void onStepCreated(CaptureContext captureContext, View view) {

        String hierarchy = view instanceof WebView ? captureContext.getElementInfo().getDisplayName() : ViewUtils.getDisplayName(view);
        // Names the tapped element to the user before the capture is stored.
        showToast(hierarchy);

        removeOverlayDelayed(100);

        captureView(captureContext, view);
    }

    @Override
    public void onStepsReady(ArrayList<WalkthroughElement> elements) {

    }

    @Override
    public void unregister() {
        super.unregister();

        captureHelper.unsubscribe();
        // Clearing the listener stops the helper from calling back into this unregistered screen.
        captureHelper.setListener(null);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onCancelled() {
        publishEvent(BubbleStateFactory.createTextState(false, "Couldn't Capture", false));

        // `Looper.myLooper()` is null off a looper thread, so this must run on one such as the
        // main thread; after 1000 ms the prompt is restored.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                publishEvent(BubbleStateFactory.createTextState(false, "Capture step", true));
            }
        }, 1000);
    }

    @Override
    public void onStart() {

        if (sdk == null) return;
        // The menu takes precedence over any pending capture.
        if (ViewUtils.shouldShowMenu()) {

            navigateTo(new PowerModeMenu(sdk));
        } else {
            ElementNavigator item = sdk.getOverlay().getPendingCapture();
            // A pending capture is stored through the same path as a live tap.
            if (item != null) {
                captureView(item.getCurrentPath(), item.getCurrentView());
            }
        }
    }

    @Override
    public void onStop() {

        if (sdk == null) return;
        // With at least one step the user returns to the editor at `stepIndex`; with none, to the
        // preview.
        BaseCampaign menu = walkThru.getStepCount() > 0 ? new WalkthroughEditPresenter(sdk, this.walkThru, this.stepIndex, false) : new PromotionPreviewController(sdk, this.walkThru, this.stepIndex);
        navigateTo(menu);
    }

    @Override
    public void onSelectionApproved() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onSelectionMade() {
        // Shown while a selection is in progress, until the step is created or capture is
        // cancelled.
        publishEvent(BubbleStateFactory.createTextState(true, "Capturing Element",true));
    }
}
