package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the monitored views of the app's monitoring settings ("views": screen paths): each time one
 * of them is resumed a monitoring_view event is sent.
 */
public class ViewMonitor implements BroadcastHub.BroadcastListener {

    private final JSONArray views;

    public ViewMonitor(JSONObject monitoring) {
        JSONArray list = monitoring != null ? monitoring.optJSONArray("views") : null;
        views = list != null ? list : new JSONArray();
        BroadcastHub.getInstance().register(this, "walkme.sdk.ACTIVITY_RESUMED");
    }

    @Override
    public void onBroadcast(String key, Bundle extra) {
        String current = EventTracker.getInstance().getCurrentView();
        for (int i = 0; i < views.length(); i++) {
            if (views.optString(i).equals(current)) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("view", current);
                    EventTracker.getInstance().reportEvent(EventTracker.EventType.MONITORING_VIEW, data);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return;
            }
        }
    }
}
