package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Maps the views of an activity for a capture: every view gets a touch listener, and the first
 * touch of a gesture on a clickable view (or on a view with no clickable parent) is handed to the
 * listener as a touch on that view. If the listener takes the touch, the app does not get it.
 * Views added later (the layout changing) are mapped too. Mapped views carry the given tag key.
 * A view's own touch listener keeps getting the touches the capture does not take, and is put
 * back when the mapping stops.
 */
public class CaptureViewsMapper implements UiChangeListener, View.OnTouchListener {

    private final WeakReference<Activity> activityRef;
    private final int tagKey;
    private final Point anchorPoint;
    private final BroadcastHub.MappedViewListener listener;
    private final List<WeakReference<View>> mappedViews = new ArrayList<>();
    private final WeakHashMap<View, View.OnTouchListener> ownListeners = new WeakHashMap<>();
    private LayoutChangeListener layoutListener;
    private View rootView;
    private long lastGestureTime = -1;

    public CaptureViewsMapper(Activity activity, int tagKey, Point anchorPoint, BroadcastHub.MappedViewListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.tagKey = tagKey;
        this.anchorPoint = anchorPoint;
        this.listener = listener;
    }

    public void start() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        rootView = activity.getWindow().getDecorView();
        mapViews(rootView);
        layoutListener = new LayoutChangeListener(anchorPoint != null ? anchorPoint : new Point(), this);
        layoutListener.attach(rootView);
    }

    public void stop() {
        if (layoutListener != null && rootView != null) {
            layoutListener.detach(rootView);
        }
        layoutListener = null;
        for (WeakReference<View> ref : mappedViews) {
            View v = ref.get();
            if (v != null) {
                v.setOnTouchListener(ownListeners.get(v));
                v.setTag(tagKey, null);
            }
        }
        mappedViews.clear();
        ownListeners.clear();
    }

    /** The touch listener the app set on the view (View keeps it in its private listener info). */
    private static View.OnTouchListener findTouchListener(View view) {
        try {
            Method getInfo = View.class.getDeclaredMethod("getListenerInfo");
            getInfo.setAccessible(true);
            Object info = getInfo.invoke(view);
            if (info != null) {
                Field field = info.getClass().getDeclaredField("mOnTouchListener");
                field.setAccessible(true);
                return (View.OnTouchListener) field.get(info);
            }
        } catch (Throwable e) {
            Logger.logDebug("no touch listener info: " + e.getMessage());
        }
        return null;
    }

    private void mapViews(View view) {
        if (view == null || "WALKME_VIEW".equals(view.getTag())) {
            return;
        }
        if (view.getTag(tagKey) == null) {
            view.setTag(tagKey, this);
            View.OnTouchListener own = findTouchListener(view);
            if (own != null && own != this) {
                ownListeners.put(view, own);
            }
            view.setOnTouchListener(this);
            mappedViews.add(new WeakReference<>(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i));
            }
        }
    }

    private boolean hasClickableParent(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (((View) parent).isClickable()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    public void onUiChanged() {
        if (rootView != null) {
            mapViews(rootView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (report(view, event)) {
            return true;
        }
        View.OnTouchListener own = ownListeners.get(view);
        return own != null && own.onTouch(view, event);
    }

    private boolean report(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || listener == null) {
            return false;
        }
        if (!view.isClickable() && hasClickableParent(view)) {
            // the clickable parent reports this touch
            return false;
        }
        if (event.getDownTime() == lastGestureTime) {
            return false;
        }
        lastGestureTime = event.getDownTime();
        try {
            return listener.onMappedViewTouch(view, (int) event.getRawX(), (int) event.getRawY(), false);
        } catch (Exception e) {
            Logger.logError("mapped view touch failed " + e.getMessage());
            return false;
        }
    }
}
