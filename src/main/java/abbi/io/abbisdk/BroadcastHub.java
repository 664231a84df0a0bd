/*
 * BroadcastHub is a process-wide singleton that maps keys to listener lists under the instance
 * lock. send with a key copies that key's list, then delivers to each listener on the main thread.
 * It calls them directly when already on the main thread, and otherwise posts. send with a touch
 * finds the deepest visible view under the raw point in the current activity's content. It then
 * calls every registered listener that also implements MappedViewListener, once each, on the
 * calling thread.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's message bus: listeners register for keys ("walkme.sdk.*") and receive every message sent
 * with one of them, on the main thread. A touch sent on the bus is mapped to the app view under it and
 * handed to the listeners that map views.
 */
public class BroadcastHub {

    private static BroadcastHub instance;
    /**
     * This map is only read or changed while holding the lock on this instance.
     */
    private final Map<String, List<BroadcastListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BroadcastListener {
        void onBroadcast(String key, Bundle extra);
    }

    public interface MappedViewListener {
        void onMappedViewChanged(View view, boolean selectedView);

        boolean onMappedViewTouch(View view, int x, int y, boolean hasError);
    }

    private BroadcastHub() {
    }

    public static synchronized BroadcastHub getInstance() {
        if (instance == null) {
            instance = new BroadcastHub();
        }
        return instance;
    }

    public synchronized void register(BroadcastListener listener, String... keys) {
        if (listener == null || keys == null) {
            return;
        }
        // A listener already listed under a key is not added twice. A null listener or key array
        // does nothing.
        for (String key : keys) {
            List<BroadcastListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public synchronized void unregister(BroadcastListener listener) {
        // The listener is removed under every key. Emptied lists stay in the map, and send returns
        // early for them.
        for (List<BroadcastListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void send(final String key, final Bundle extra) {
        final List<BroadcastListener> targets;
        synchronized (this) {
            List<BroadcastListener> list = listeners.get(key);
            if (list == null || list.isEmpty()) {
                return;
            }
            // Listeners get a snapshot, so they may register or unregister during delivery without
            // changing the list being iterated.
            targets = new ArrayList<>(list);
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (BroadcastListener listener : targets) {
                    try {
                        listener.onBroadcast(key, extra);
                    } catch (Exception e) {
                        // A failing listener is only logged, and the remaining listeners still
                        // receive the message.
                        Logger.logError("broadcast of %s failed: %s", key, e.getMessage());
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread delivery finishes before send returns. From other threads it
            // happens later.
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }

    /**
     * Hands a touch to the view-mapping listeners, with the app view found under it.
     */
    public void send(MotionEvent event) {
        Activity activity = EventManager.getInstance().getCurrentActivity();
        if (activity == null || event == null) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        // Raw screen coordinates are used because findViewAt compares them with each view's global
        // visible rectangle.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        View target = findViewAt(root, x, y);
        if (target == null) {
            return;
        }
        List<MappedViewListener> targets = new ArrayList<>();
        synchronized (this) {
            for (List<BroadcastListener> list : listeners.values()) {
                for (BroadcastListener listener : list) {
                    // A listener registered under several keys is called only once.
                    if (listener instanceof MappedViewListener && !targets.contains(listener)) {
                        targets.add((MappedViewListener) listener);
                    }
                }
            }
        }
        for (MappedViewListener listener : targets) {
            // Each listener's return value is ignored, and hasError is always false.
            listener.onMappedViewTouch(target, x, y, false);
        }
    }

    /**
     * The search is depth-first and tries children from last to first, so the last-added child
     * containing the point wins. Non-visible views and views tagged with the SDK's own view tag
     * are never returned. A group is returned only when none of its children contains the point.
     */
    private View findViewAt(View view, int x, int y) {
        if (view == null || view.getVisibility() != View.VISIBLE || "WALKME_VIEW".equals(view.getTag())) {
            return null;
        }
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findViewAt(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view;
    }
}
