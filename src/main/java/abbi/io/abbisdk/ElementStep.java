/*
 * Resolves the view that a promotion step points at and reports it to the scheduler callback; if
 * the view is not found, it reports the step done so that the scheduler can retry. Native steps
 * are resolved at once through ViewLocator. Hybrid steps first ask JsBridgeController for the
 * element asynchronously and then check that it is visible before binding it. The callback from
 * the latest execute call is shared by both paths through a weak reference.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

public class ElementStep implements StepHandler {


    /**
     * Weak, so a pending async element lookup does not keep the scheduler's callback alive; every
     * use checks get() for null.
     */
    private WeakReference<StepScheduler.StepCallback> callbackRef;


    /**
     * Native path: a found view is passed on as the step result, and no view means onStepDone,
     * which makes the scheduler retry.
     */
    private void resolveImmediate(PromotionStep2 step) {
        try {
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            final ElementData captureContext = step.getElement().getElementData();
            ElementBinding element = ViewLocator.findView(activity, captureContext, !step.hasScroll(), true);
            if (element != null && element.getView() != null)
            {
                if (callbackRef.get() != null)
                    callbackRef.get().onStepResult(element); // pass element

            } else {
                if (callbackRef.get() != null)
                    callbackRef.get().onStepDone();

            }
        }  catch (Exception exception) {
            Logger.logError(exception.toString());
        }
    }

    /**
     * Hybrid path: the lookup answers later through onFound or onNotFound, and either one ends in
     * exactly one callback.
     */
    private void detectElement(PromotionStep2 step) {
        ElementData captureContext = step.getElement().getElementData();
        JsBridgeController.getInstance().findElement(step.getElementId(), captureContext, !step.hasScroll(), new JsBridgeController.ElementCallback() {
            @Override
            public void onNotFound() {
                if (callbackRef.get() != null)
                    callbackRef.get().onStepDone();
            }


            @Override
            public void onFound(ElementData elementData) {
                try {
                    ElementData data = elementData;
                    boolean mostlyVisible = false;
                    final ElementInfo elementInfo = data.getCaptureContext().getElementInfo();
                    final Point screenSize = ViewUtils2.getScreenSize();
                    if (elementInfo != null ){
                        RectF viewRect = elementInfo.getFrame();
                        RectF windowRect = new RectF(0, 0, screenSize.x, screenSize.y);
                        // intersect() shrinks windowRect to the overlap, so its area is the
                        // visible part. For example, on a 1080x1920 screen a frame of 0,1800 to
                        // 1080,2400 overlaps 1080x120 = 129600, which is at least 10% of 1080x600
                        // = 648000, so it counts. Calling intersect a second time leaves the
                        // overlap unchanged.
                        mostlyVisible = windowRect.intersect(viewRect) && windowRect.intersect(viewRect) && windowRect.width() * windowRect.height() >= viewRect.width() * viewRect.height() * 0.1;
                    }

                    // A visible state other than 0, or an element under the 10% threshold, counts
                    // as not found, so the scheduler retries.
                    if (elementInfo == null ||
                            elementInfo.getVisibleState() != 0 ||
                            !mostlyVisible) {
                        // Element is not available, consider the step done
                        if (callbackRef.get() != null)
                            callbackRef.get().onStepDone();
                        return;
                    }


                    // Bind the element and pass result
                    step.getElement().getCaptureContext().setElementInfo(elementInfo);

                    final Activity activity = EventManager.getInstance().getCurrentActivity();
                    final ElementData captureContext = step.getElement().getElementData();
                    ElementBinding element = ViewLocator.findView(activity, captureContext, !step.hasScroll(), true);

                    if (callbackRef.get() != null)
                        callbackRef.get().onStepResult(element); // pass element

                } catch (Exception exception) {
                    Logger.logError(exception.toString());
                    // Element is not available, consider the step done
                    if (callbackRef.get() != null)
                        callbackRef.get().onStepDone();
                    return;
                }
            }
        });
    }


    /**
     * With a 500 ms delay, a missing element is retried for 40 runs, about 20 seconds, before the
     * step ends.
     */
    @Override
    public int getMaxAttempts() {
        return 40;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        callbackRef = new WeakReference<>(callback);

        // Replaces callbackRef on each run, so a lookup from an earlier attempt that reports late
        // goes to the latest callback.
        if (step.getElement().getCaptureContext().isHybrid()) {
            detectElement(step);
        } else {
            resolveImmediate(step);
        }
    }

    @Override
    public int getRetryDelayMs() {
        return 500;
    }
}
