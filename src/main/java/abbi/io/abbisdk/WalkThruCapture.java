/*
 * Records a walk-through as an ordered list of captured elements, covering both native views and
 * elements inside WebViews, and hands the list to the listener on finish. A CaptureViewsMapper on
 * the current activity, started by subscribe and by moveNext, reports touches. A native touch adds
 * a WalkthroughElement right away, while a WebView touch switches on JsBridgeController click
 * capture so the next page click returns through onElementClicked as a hybrid step. onCaptured
 * draws a full-screen spotlight over the decor view; a touch inside its bounds removes the
 * spotlight, resends the event through BroadcastHub and reports onFinished.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WalkThruCapture extends CaptureOverlay implements BroadcastHub.MappedViewListener, WMJsBridgeInterface.ClickListener, View.OnTouchListener {
    private final ArrayList<WalkthroughElement> capturedSteps;
    /**
     * View tag whose Boolean true value makes onMappedViewTouch show the overlay instead of
     * recording a step.
     */
    private final int tagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    private final Point anchorPoint = ViewUtils.getScreenSize();
    /**
     * Held weakly so capture doesn't keep the activity alive. handleHybridStep reads it for the
     * status bar height.
     */
    private WeakReference<Activity> activityRef;
    private SpotlightTarget stepSpotlight;
    private RelativeLayout touchLayout;
    private ViewGroup rootView;
    private CaptureViewsMapper mapper;
    /**
     * Set when a WebView is touched and cleared by a native touch. onElementClicked records a web
     * step only while this still resolves to a WebView.
     */
    private WeakReference<WebView> webViewRef = null;

    public WalkThruCapture(CaptureListener captureListener) {
        super(captureListener);
        title = "Capturing Walk-Thru";
        activityRef = new WeakReference<>(EventManager.getInstance().getCurrentActivity());
        mapper = new CaptureViewsMapper(activityRef.get(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, ViewUtils.getScreenSize(), this);
        capturedSteps = new ArrayList<>();
    }

    /**
     * Turns a web element picked inside a WebView into a step, preferring the WebView's own
     * activity over the current one. With shouldBeFlushed true, as from onCaptured, it also
     * spotlights the element. From onElementClicked it is false, so the step is only recorded and
     * reported.
     */
    private void handleHybridStep(CaptureContext context, WebView webView, boolean shouldBeFlushed) {
        if (context == null) return;

        try {
            Activity targetActivity;
            if (webView.getContext() instanceof Activity && webView.getContext() != null) {
                targetActivity = ((Activity) webView.getContext());
            } else {
                targetActivity = EventManager.getInstance().getCurrentActivity();
            }

            final ElementInfo elementInfo = context.getElementInfo();
            final WalkthroughElement walkthroughElement = new WalkthroughElement(webView, targetActivity, elementInfo, elementInfo.getType(), elementInfo.getLabel());

            if (capturedSteps != null) {
                capturedSteps.add(walkthroughElement);
            }
            if (shouldBeFlushed) {
                RectF frame = elementInfo.getFrame();
                // Without a default action bar, the frame is shifted down by the status bar height
                // before the spotlight is drawn; for example, a top of 100 with a 24px bar becomes
                // 124.
                if (!ViewUtils.hasDefaultActionBar(targetActivity)) {
                    frame.top += ViewUtils.getStatusBarHeight(activityRef.get());
                    frame.bottom += ViewUtils.getStatusBarHeight(activityRef.get());
                }
                showSpotlight(webView, frame);
            }

            if (listener != null) {
                listener.onStepCreated(context, webView);
            }
        } catch (Exception e) {
            Logger.logError("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    /**
     * Adds a step only when isAccepted is true, but always reports onStepCreated with a null
     * context.
     */
    private void handleNativeView(View selectedView, Activity activity, boolean isAccepted) {
        try {
            if (isAccepted) {
                capturedSteps.add(new WalkthroughElement(selectedView, activity));
            }
            if (listener != null) {
                listener.onStepCreated(null, selectedView);
            }
        } catch (Exception e) {
            Logger.logError("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showSpotlight(final View view, final RectF frame) {
        // Web click capture is turned off first so that page clicks can't add steps while the
        // spotlight is showing.
        stopCapture();
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        final int[] mLocation = new int[2];
        view.getLocationInWindow(mLocation);
        // With no frame, the spotlight covers the view itself, with its top set from the view's y
        // position in the window.
        if (frame == null) {
            stepSpotlight = new SpotlightTarget(activity, view);
            stepSpotlight.setTop(mLocation[1]);
        } else {
            stepSpotlight = new SpotlightTarget(activity, view, frame);
        }
        final SpotlightDrawable spotlightDrawable = new SpotlightDrawable(stepSpotlight);

        touchLayout = new RelativeLayout(activity);
        touchLayout.setTag("WALKME_VIEW");
        touchLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewUtils.setBackgroundCompat(touchLayout, spotlightDrawable);

        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches inside the spotlight bounds return false so they reach the views
                // beneath. Touches outside return true and are swallowed by the overlay.
                boolean isConsumed = false;
                RectF bounds = stepSpotlight.getBounds();

                // A touch inside the highlighted area hides it and is passed on
                if (bounds.contains(event.getX(), event.getY())) {
                    hideSpotlight();
                    BroadcastHub.getInstance().send(event);
                    isConsumed = true;
                }

                return !isConsumed;
            }
        });

        // The overlay goes on the decor view at full size, so it sits above all of the activity's
        // content.
        rootView = (ViewGroup) ViewUtils.getDecorView(activity);

        rootView.addView(touchLayout);
    }

    private void hideSpotlight() {
        rootView.removeView(touchLayout);
        if (listener != null) {
            listener.onFinished();
        }
    }

    private void removeTouchLayout() {
        if (rootView != null && touchLayout != null) {
            rootView.removeView(touchLayout);
        }
    }

    private void startCapture() {
        // The listener is registered before click capture is switched on, and stopCapture undoes
        // both steps in reverse order.
        JsBridgeController.getInstance().addClickListener(this);
        JsBridgeController.getInstance().setCaptureClicks(true);
    }

    private void stopCapture() {
        JsBridgeController.getInstance().setCaptureClicks(false);
        JsBridgeController.getInstance().removeClickListener(this);
    }

    @Override
    public void subscribe() {
        super.subscribe();
        mapper.start();
    }

    @Override
    void handleTouch(int x, int y, View view) {
        handleNativeView(view, EventManager.getInstance().getCurrentActivity(), true);
    }

    @Override
    public void onElementClicked(ElementInfo info) {
        if (info != null) {
            if (webViewRef != null && webViewRef.get() != null) {
                CaptureContext captureContext = new CaptureContext();
                captureContext.setElementInfo(info);
                captureContext.setActivityName(EventManager.getInstance().getCurrentActivity().getClass().getCanonicalName());
                captureContext.setCurrentView(EventTracker.getInstance().getCurrentView());
                handleHybridStep(captureContext, webViewRef.get(), false);
            }
        }
        // Runs on every click, so each WebView touch yields at most one web step. A null info or a
        // collected WebView still ends capture.
        stopCapture();
    }

    @Override
    public void onMappedViewChanged(View selectedView, boolean isAccepted) {
        // WebViews are ignored here. Accepting a native view only reports it, since isAccepted
        // false adds no entry; rejecting one drops the last recorded step, if there is one.
        if (selectedView instanceof WebView) return;
        if (isAccepted) {
            handleNativeView(selectedView, EventManager.getInstance().getCurrentActivity(), false);
        } else if (capturedSteps.size() > 0) {
            capturedSteps.remove(capturedSteps.size() - 1);
        }
    }

    @Override
    public boolean onMappedViewTouch(View view, int x, int y, boolean hasError) {
        // Only a tagged view returns true; every other path returns false.
        if (view.getTag(tagKey) != null && ((boolean) view.getTag(tagKey))) {
            showOverlay(x, y, view, true);
            return true;
        }

        Activity currentActivity = EventManager.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            Logger.logWarn("onMappedViewTouch() current activity returned null.");
            return false;
        }

        // A WebView touch records no step by itself. Instead it switches on web click capture so
        // the next page click arrives in onElementClicked.
        if (view instanceof WebView) {
            webViewRef = new WeakReference<>((WebView) view);
            startCapture();
        } else {
            webViewRef = null;
            Logger.logDebug("onMappedViewTouch() current activity %s", currentActivity.getClass().getSimpleName());
            try {
                capturedSteps.add(new WalkthroughElement(view, currentActivity));
            } catch (Exception e) {
                Logger.logError("message: " + e.getMessage());
            }
        }

        return false;
    }

    @Override
    public void onCaptured(View view, CaptureContext context, int distanceSquared, int id, boolean contextCreated) {
        if (view instanceof WebView) {
            handleHybridStep(context, (WebView) view, true);
        } else {
            // A native capture records a step only when an activity is current, but the spotlight
            // is shown either way.
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            if (activity != null) {
                Logger.logWarn("onMappedViewTouch() current activity returned null.");
                handleNativeView(view, activity, true);
            }
            showSpotlight(view, null);
            view.setOnTouchListener(this);
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // Tears down what subscribe, showSpotlight and startCapture set up: the spotlight overlay,
        // the mapper and web click capture.
        removeTouchLayout();
        clearOverlays();
        mapper.stop();
        stopCapture();
    }

    @Override
    protected void clearOverlays() {
        super.clearOverlays();
    }

    @Override
    public void moveNext() {
        mapper = new CaptureViewsMapper(EventManager.getInstance().getCurrentActivity(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, anchorPoint, this);
        mapper.start();
    }

    @Override
    public void movePrevious() {

    }

    @Override
    public void finish() {
        clearOverlays();
        if (listener != null) {
            // An empty capture is reported as null rather than as an empty list.
            listener.onStepsReady(capturedSteps.size() > 0 ? capturedSteps : null);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns false, so the view's own touch handling still runs.
        return false;
    }
}
