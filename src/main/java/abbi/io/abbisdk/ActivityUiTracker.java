package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Watches one activity: puts the SDK's window callback on its windows (touches go to the
 * {@link TouchEventDispatcher}) and reports layout changes of its screen to the listener.
 */
public class ActivityUiTracker implements ViewTreeObserver.OnGlobalLayoutListener {

    private final WeakReference<Activity> activityRef;
    private final Point screenSize;
    private final UiChangeListener listener;
    private WindowCallbackWrapper windowCallback;
    private boolean tracking = false;

    public ActivityUiTracker(Activity activity, Point screenSize, UiChangeListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.screenSize = screenSize;
        this.listener = listener;
    }

    public void startTracking() {
        Activity activity = activityRef.get();
        if (activity == null || tracking) {
            return;
        }
        try {
            windowCallback = new WindowCallbackWrapper(activity);
            windowCallback.attachToActivity();
            View decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            tracking = true;
        } catch (Exception e) {
            Logger.logError("startTracking() failed: %s", e.getMessage());
        }
    }

    public void stopTracking() {
        Activity activity = activityRef.get();
        tracking = false;
        try {
            if (windowCallback != null) {
                windowCallback.detach();
                if (activity != null && activity.getWindow().getCallback() == windowCallback) {
                    activity.getWindow().setCallback(activity);
                }
                windowCallback = null;
            }
            if (activity != null) {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } catch (Exception e) {
            Logger.logError("stopTracking() failed: %s", e.getMessage());
        }
    }

    /**
     * Takes in windows opened since tracking started (dialogs, popups).
     */
    public void refresh() {
        if (tracking && windowCallback != null) {
            windowCallback.refreshCallbacks();
        }
    }

    public Point getScreenSize() {
        return screenSize;
    }

    @Override
    public void onGlobalLayout() {
        if (tracking && listener != null) {
            listener.onUiChanged();
        }
        // a web view on the screen gets the JS bridge (the controller keeps it while it stays the same view)
        Activity activity = tracking ? activityRef.get() : null;
        WebView webView = activity != null ? findWebView(activity.getWindow().getDecorView()) : null;
        if (webView != null) {
            JsBridgeController.getInstance().attachWebView(webView);
        }
    }

    /** The app's shown web view under the view (not one of the SDK's own campaign views). */
    private static WebView findWebView(View view) {
        if ("WALKME_VIEW".equals(view.getTag())) {
            return null;
        }
        if (view instanceof WebView) {
            return view.isShown() ? (WebView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
