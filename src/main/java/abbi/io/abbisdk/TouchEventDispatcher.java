/*
 * A process-wide registry that passes each touch event, and each power-mode on/off change, to its
 * listeners. Both paths copy the list under the lock and call the listeners outside it, so a
 * listener may add or remove listeners during a callback.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every touch of the app's windows (caught by {@link WindowCallbackWrapper}) to the listeners,
 * and tells them when the power-mode state turns on or off.
 */
public class TouchEventDispatcher {

    private static TouchEventDispatcher instance;
    private final List<TouchListener> listeners = new ArrayList<>();

    public interface TouchListener {
        void onTouchDispatched(MotionEvent event);

        /**
         * Optional, so listeners that only care about touches need not implement it.
         */
        default void onStateChanged(boolean active) {
        }
    }

    private TouchEventDispatcher() {
    }

    public static synchronized TouchEventDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchEventDispatcher();
        }
        return instance;
    }

    public synchronized void addListener(TouchListener listener) {
        // Null and duplicate registrations are ignored, so each listener is called at most once
        // per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(TouchListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(MotionEvent event) {
        List<TouchListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (TouchListener listener : targets) {
            try {
                listener.onTouchDispatched(event);
            } catch (Exception e) {
                // A listener that throws is logged and skipped, and the rest still get the event.
                Logger.logError("touch dispatch failed: " + e.getMessage());
            }
        }
    }

    public void notifyStateChanged(boolean active) {
        List<TouchListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (TouchListener listener : targets) {
            // There is no per-listener catch here, so an exception propagates to the caller and
            // the remaining listeners are not told.
            listener.onStateChanged(active);
        }
    }
}
