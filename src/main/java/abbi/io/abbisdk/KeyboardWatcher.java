/*
 * Tracks whether the soft keyboard is shown by listening to global layout changes on an activity's
 * first content view and comparing the visible window frame with the root view's height. A static
 * map keeps one watcher per listener: addListener detaches any earlier watcher for that listener
 * before creating a new one, and removeListener detaches it and drops it from the map. The
 * measured height sits in a static field shared by every watcher. Static helpers also hide the
 * keyboard for a given view or for the current activity.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface KeyboardToggleListener {
        void onKeyboardToggled(boolean paramBoolean);
    }

    /**
     * Height in pixels from the latest onGlobalLayout of any watcher; 0 until a layout pass has
     * run.
     */
    private static int keyboardHeight;

    private float density = 1;
    private View contentView;
    private KeyboardToggleListener toggleListener;
    private static HashMap<KeyboardToggleListener, KeyboardWatcher> listeners=new HashMap<>();


    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    public KeyboardWatcher(WeakReference<Activity> act, KeyboardToggleListener listener) {

        this.toggleListener = listener;

        ViewGroup content = (ViewGroup) act.get().findViewById(android.R.id.content);

        // The first child of the content frame is the activity's own layout; if it is null, no
        // layout listener is added and this watcher never reports.
        contentView = content.getChildAt(0);

        // Registration is limited to API 16 and up, the same check detach uses before calling
        // removeOnGlobalLayoutListener.
        if (contentView != null && contentView.getViewTreeObserver() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        density = act.get().getResources().getDisplayMetrics().density;
    }

    public static void removeListener(KeyboardToggleListener listener)
    {
        Logger.logDebug("KeyboardUtils() remove - KeyboardToggleListener");

        if(listeners.containsKey(listener)) {
            listeners.get(listener).detach();
            listeners.remove(listener);
        }
    }

    public static void hideKeyboard(View view){
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception error) {
            Logger.logError("forceCloseKeyboard " + error.getMessage());
        }
    }

    public static void addListener(WeakReference<Activity>  activity, KeyboardToggleListener listener)
    {
        Logger.logDebug("KeyboardUtils() add - KeyboardToggleListener");

        // Detaching first keeps at most one watcher per listener, so an old watcher does not keep
        // firing after a second add.
        removeListener(listener);

        listeners.put(listener,new KeyboardWatcher(activity,listener));
    }


    public static void hideKeyboardInCurrentActivity(){
        try {
            Activity act = EventManager.getInstance().getCurrentActivity();

            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = act.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(act);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception error) {
            Logger.logError("forceCloseKeyboard " + error.getMessage());
        }
    }


    private void detach(){

        Logger.logDebug("KeyboardUtils() remove - removeListener");

        // Clearing the listener stops callbacks even when the layout listener cannot be removed.
        toggleListener = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && contentView != null){
            if (contentView.getViewTreeObserver() != null) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentView.getRootView().getHeight();
        // Example: root 1920, visible frame top 72 and bottom 1100 gives 1920 - 1028 = 892 px,
        // which at density 2.625 is about 340 dp.
        keyboardHeight = screenHeight - (r.bottom - r.top);
        float dp = keyboardHeight / density;
        // Any gap of 200 dp or less is reported as keyboard hidden.
        if (toggleListener != null)
            toggleListener.onKeyboardToggled(dp > 200);
    }
}
