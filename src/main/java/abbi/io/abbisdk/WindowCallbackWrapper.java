package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * The window callback set on an activity's windows: touches are first handed to the
 * {@link TouchEventDispatcher}, then to the window's own callback.
 */
public class WindowCallbackWrapper extends DelegatingWindowCallback {

    public WindowCallbackWrapper(Activity activity) {
        super(activity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchEventDispatcher.getInstance().dispatch(event);
        return super.dispatchTouchEvent(event);
    }
}
