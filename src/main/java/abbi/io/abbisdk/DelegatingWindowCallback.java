/*
 * Routes each Window.Callback call of an activity's window to the callback recorded for whichever
 * root view has focus, and otherwise to a fallback callback. The constructor takes the window's
 * existing callback as that fallback and records a pair for the decor view. attachToActivity then
 * installs this object on the activity's window. refreshCallbacks scans the root views reported by
 * ViewUtils, records each view's callback in a view/callback pair, and adopts the result of
 * ViewUtils.replaceWindowCallback as the new fallback. detach writes the recorded callbacks back
 * onto their views and empties the list, and collected views or callbacks simply stop matching
 * because every pair holds weak references.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DelegatingWindowCallback implements Window.Callback {

    /**
     * Weak, so this callback does not keep the activity alive; attachToActivity checks get() for
     * null before using it.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Holds one pair per root view seen so far, starting with the decor view. It grows only in
     * attachToViews and is emptied by detach, and during dispatch the first pair whose view
     * matches wins.
     */
    private List<ViewCallbackPair> viewHandlers;
    /**
     * Used whenever no pair matches the focused view. It is captured from the window here and
     * replaced by refreshCallbacks whenever replaceWindowCallback returns non-null.
     */
    private Window.Callback originalCallback;

    public DelegatingWindowCallback(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Read before attachToActivity installs this object; reading it afterwards would make the
        // fallback this object itself, and dispatch would call back into itself.
        originalCallback = activity.getWindow().getCallback();
        viewHandlers = new ArrayList<>();
        // The decor view's pair lets the callback recorded for the main window handle events while
        // the decor view holds focus.
        viewHandlers.add(new ViewCallbackPair(activity.getWindow().getDecorView()));
    }

    /**
     * Scans the pairs in order, comparing each live view with ViewUtils.getFocusedView(). It
     * returns null when nothing matches, which includes the cases where no view has focus (a
     * non-null view never equals null) or where a pair's references have been cleared.
     */
    private Window.Callback getCurrentViewCallback() {

        View focusedView = ViewUtils.getFocusedView();

        for (ViewCallbackPair handler : viewHandlers) {
            if (handler.getView() != null && handler.getCallback() != null && handler.getView().equals(focusedView)) {
                return handler.getCallback();
            }
        }

        return null;
    }

    private void attachToViews() {
        List<View> views = ViewUtils.getRootViews();
        for (View view : views) {

            // Root views whose tag equals the string compared here are skipped, so their callbacks
            // are never recorded or used for dispatch.
            if (view.getTag() != null
                    && view.getTag().equals("WALKME_VIEW")) {
                continue;
            }
            boolean viewExists = false;
            // A view that is already known keeps its existing pair; updateView refreshes the
            // reference and the recorded callback instead of adding a duplicate pair.
            for (ViewCallbackPair callbackPair : viewHandlers) {
                if (callbackPair.getView() != null && callbackPair.getView().equals(view)) {
                    viewExists = true;
                    callbackPair.updateView(view);
                    break;
                }
            }
            if (!viewExists) {
                ViewCallbackPair callbackPair = new ViewCallbackPair(view);
                // A new pair is stored only if its callback is non-null and is not this object.
                // Storing this object would let getCurrentViewCallback return it, and each
                // dispatch would then recurse into itself.
                if (callbackPair.getCallback() != null && callbackPair.getCallback() != this) {
                    viewHandlers.add(callbackPair);
                }
            }
        }
    }

    /**
     * Call after construction; from then on the window sends its callbacks here. Does nothing if
     * the activity has already been collected.
     */
    public void attachToActivity() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().getWindow().setCallback(this);
        }
    }

    /**
     * Restores each pair's recorded callback onto its still-live view and then clears the list. If
     * ViewUtils throws partway, the error is logged and both the remaining views and the list are
     * left as they are.
     */
    public void detach() {
        try {
            for (ViewCallbackPair pair : viewHandlers) {
                if (pair.getView() != null) {
                    ViewUtils.setWindowCallback(pair.getView(), pair.getCallback());
                }
            }
            viewHandlers.clear();
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    protected WeakReference<Activity> getActivityRef() { return activityRef; }

    /**
     * Weakly links a root view to the Window.Callback that ViewUtils reported for it when the pair
     * was created or last refreshed.
     */
    class ViewCallbackPair {
        private WeakReference<View> viewRef;
        private WeakReference<Window.Callback> callbackRef;

        public ViewCallbackPair(View view) {
            viewRef = new WeakReference<>(view);
            callbackRef = new WeakReference<>(ViewUtils.getWindowCallback(view));
        }

        public Window.Callback getCallback() {
            return callbackRef.get();
        }

        public void updateView(View view) {
            viewRef = new WeakReference<>(view);
            Window.Callback callback = ViewUtils.getWindowCallback(view);
            // Keeps the earlier callback when the view already points at this object, so a pair
            // never records the delegator as a view's own callback.
            if(callback != DelegatingWindowCallback.this) {

                callbackRef = new WeakReference<>(callback);
            }

        }

        public View getView() {
            return viewRef.get();
        }
    }


    /**
     * Runs attachToViews before replaceWindowCallback, so new root views get pairs built from
     * their callbacks as they stood before that call. A null return keeps the existing fallback.
     */
    public void refreshCallbacks() {
        attachToViews();
        final Window.Callback callback = ViewUtils.replaceWindowCallback(this);
        if(callback != null) {
            originalCallback = callback;
        }
    }

    /**
     * Each dispatch method below follows the same shape: the focused view's recorded callback
     * handles the call if one exists, otherwise the fallback does.
     */
    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchGenericMotionEvent(event);
        }
        // With no focused-view callback and no fallback, this guard makes the call return false,
        // meaning not handled.
        return originalCallback != null && originalCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchKeyEvent(event);
        }
        return originalCallback != null && originalCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchKeyShortcutEvent(event);
        }
        return originalCallback != null && originalCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchPopulateAccessibilityEvent(event);
        }
        return originalCallback != null && originalCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchTouchEvent(event);
        }
        return originalCallback != null && originalCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.dispatchTrackballEvent(event);
        }
        return originalCallback != null && originalCallback.dispatchTrackballEvent(event);
    }

    /**
     * Void methods return right after the focused view's callback runs, so the fallback is not
     * also notified of the same action mode.
     */
    @Override
    public void onActionModeFinished(final ActionMode mode) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onActionModeFinished(mode);
            return;
        }
        originalCallback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onActionModeStarted(mode);
            return;
        }
        originalCallback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onAttachedToWindow();
            return;
        }
        // With neither a focused-view callback nor a fallback, this notification is dropped.
        if (originalCallback != null) {
            originalCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onContentChanged();
            return;
        }
        if (originalCallback != null) {
            originalCallback.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onCreatePanelMenu(featureId, menu);
        }
        return originalCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(final int featureId) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onCreatePanelView(featureId);
        }
        // Returns null, meaning no custom panel view, when neither callback exists.
        return originalCallback != null ? originalCallback.onCreatePanelView(featureId) : null;
    }

    @Override
    public void onDetachedFromWindow() {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onDetachedFromWindow();
            return;
        }
        originalCallback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onMenuItemSelected(featureId, item);
        }
        // Reports the item as unhandled when no callback is available to receive the selection.
        return originalCallback != null && originalCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onMenuOpened(featureId, menu);
        }
        return originalCallback !=null && originalCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onPanelClosed(featureId, menu);
            return;
        }
        originalCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onPreparePanel(featureId, view, menu);
        }
        return originalCallback != null && originalCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onSearchRequested() {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onSearchRequested();
        }
        return originalCallback.onSearchRequested();
    }

    /**
     * Marked for API 23, the level at which Window.Callback gained the SearchEvent overload; the
     * event is passed through unchanged.
     */
    @TargetApi(23)
    @Override
    public boolean onSearchRequested(final SearchEvent searchEvent) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            return callback.onSearchRequested(searchEvent);
        }

        return originalCallback.onSearchRequested(searchEvent);
    }
    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onWindowAttributesChanged(attrs);
            return;
        }
        if (originalCallback != null) {
            originalCallback.onWindowAttributesChanged(attrs);
        }
    }

    /**
     * Only one callback receives each focus change: the focused view's recorded callback if there
     * is one, otherwise the fallback.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        final Window.Callback callback = getCurrentViewCallback();
        if (callback != null) {
            callback.onWindowFocusChanged(hasFocus);
            return;
        }
        if (originalCallback != null) {
            originalCallback.onWindowFocusChanged(hasFocus);
        }
    }

    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        final Window.Callback win = getCurrentViewCallback();
        if (win != null) {
            return win.onWindowStartingActionMode(callback);
        }
        return originalCallback.onWindowStartingActionMode(callback);
    }

    /**
     * The typed overload is likewise marked for API 23; both the action-mode callback and the type
     * are passed through unchanged.
     */
    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int type) {
        final Window.Callback win = getCurrentViewCallback();
        if (win != null) {
            return win.onWindowStartingActionMode(callback, type);
        }
        return originalCallback.onWindowStartingActionMode(callback, type);
    }
}
