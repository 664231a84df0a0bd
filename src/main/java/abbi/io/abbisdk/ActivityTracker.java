/*
 * Keeps one ActivityUiTracker per activity class, keyed by the class's canonical name: a tracker
 * is created and started when an activity of that class starts, and stopped and removed when one
 * ends. As a UiChangeListener it also handles UI changes: each change looks up the current
 * activity through EventManager and passes it to EventTracker. When SdkManager reports a
 * track-activity callback, it also refreshes that activity's tracker. Once stopTracking has run,
 * the enabled flag stays false and the start and end calls only log.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class ActivityTracker implements UiChangeListener {

    public static final String TAG = ActivityUiTracker.class.getSimpleName();
    /**
     * Keyed by canonical class name, so two live instances of one activity class share a tracker:
     * the second start reuses it and the first end removes it.
     */
    private final SimpleArrayMap<String, ActivityUiTracker> activityTrackers = new SimpleArrayMap<>();
    /**
     * Read once at construction and handed to every tracker created later.
     */
    private final Point screenSize;
    private String lastFragments;
    private long lastUpdateTime;
    private boolean enabled = true;

    public ActivityTracker(Application application) {
        screenSize = ViewUtils2.getScreenSize();
    }

    /**
     * Yields the fragment list's toString, or "{}" when the activity isn't a FragmentActivity, has
     * no fragments, or the lookup throws.
     */
    private String fragmentsSummary(Activity forActivity) {
        String result = "{}";
        try {
            if (forActivity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity)forActivity).getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                if (fragments != null && fragments.isEmpty() == false) {
                    result = fragments.toString();
                }
            }

        } catch (Exception e) {
            Logger.logError("calcFragmentsFromActivity() error: %s", e.getMessage());
        }

        return result;
    }

    public void stopTracking() {
        Logger.logDebug("stopTracking() called");
        // Cleared before teardown so later onActivityStarting calls return early instead of adding
        // new trackers.
        enabled = false;
        // iterate backwards so that removing entries doesn't skip any tracker
        for (int i = activityTrackers.size() - 1; i >= 0; i--) {
            ActivityUiTracker tracker = activityTrackers.valueAt(i);
            tracker.stopTracking();
            activityTrackers.removeAt(i);
        }
        flush();
    }

    public void onActivityStarting(Activity activity) {
        String name = activity.getClass().getCanonicalName();
        if (!enabled) {
            Logger.logVerbose("activityStarting() tracking for %s disabled.", name );
            return;
        }

        // A tracker is created and started only the first time a class name is seen; later starts
        // of the same class only update lastFragments.
        ActivityUiTracker tracker = activityTrackers.get(name);
        if (tracker == null) {
            tracker = new ActivityUiTracker(activity, screenSize, this);
            activityTrackers.put(name, tracker);
            tracker.startTracking();
        }
        lastFragments = this.fragmentsSummary(activity);
        Logger.logVerbose("activityStarting() called for %s", name);
    }

    public void flush() {
    }

    public void onActivityEnding(Activity activity) {
        String name = activity.getClass().getCanonicalName();
        if (!enabled) {
            Logger.logDebug("activityEnding() tracking for %s disabled.", name );
            return;
        }

        Logger.logVerbose("activityEnding() called for %s", name);
        ActivityUiTracker tracker = activityTrackers.get(name);
        // An activity that was never tracked, for example one started while tracking was disabled,
        // is ignored here.
        if (tracker != null) {
            activityTrackers.remove(name);
            tracker.stopTracking();
        }
    }

    @Override
    public void onUiChanged() {
        try {
            Activity currentActivity =  EventManager.getInstance().getCurrentActivity();
            if(currentActivity == null){
                // there are no activities, UI won't be updated
                Logger.logWarn("couldn't find instance of current activity. UI won't be updated.");
                return;
            }

            // The timestamp is stored only after EventTracker has handled the change, so a
            // throwing call leaves lastUpdateTime unchanged.
            long updateTime = System.currentTimeMillis();

            EventTracker.getInstance().onActivityChanged(currentActivity);
            lastUpdateTime = updateTime;

            // Trackers are refreshed only when a track-activity callback is registered;
            // EventTracker is notified either way.
            if (SdkManager.getInstance().hasTrackActivityCallback()) {
                String name = currentActivity.getClass().getCanonicalName();

                // we need to report changes on the UI to the current activity tracker
                ActivityUiTracker tracker = activityTrackers.get(name);
                if (tracker != null) {
                    tracker.refresh();
                }
            }
        } catch (Exception e) {
            Logger.logError("something went wrong. error: %s", e.getMessage());

        }

    }
}
