/*
 * Builds one stats event by starting from the SDK's common JSON fields, then adding the event
 * type, the fixed mode "pm", the SDK session id, the editor's app id when a session is given, and
 * every payload key. The event is posted to the stats url's "events" path. The response callback
 * only logs success or failure, and errors while building or posting are logged rather than
 * thrown.
 */
package abbi.io.abbisdk;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the power mode editor's own events ("pm_start", "pm_action", "pm_exit") to the stats
 * server, with the SDK's common fields, the editor's app id and the event's payload.
 */
public class PowerModeEventTracker {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first callers share one
     * tracker.
     */
    private static PowerModeEventTracker instance;

    public static synchronized PowerModeEventTracker getInstance() {
        if (instance == null) {
            instance = new PowerModeEventTracker();
        }
        return instance;
    }

    public void sendEvent(final String type, PowerModeSession session, JSONObject payload) {
        try {
            JSONObject event = SdkManager.getInstance().toJson();
            event.put("type", type);
            event.put("mode", "pm");
            event.put("session_id", SdkManager.getInstance().getSessionId());
            if (session != null) {
                event.put("pm_app_id", session.getStore().getAppId());
            }
            if (payload != null) {
                // Payload keys are copied last, so a payload key such as "type" or "session_id"
                // overwrites the value set above.
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    event.put(key, payload.opt(key));
                }
            }
            HttpClient client = EventTracker.getInstance().getApiClient();
            client.post((Object) event, client.getStatsUrl() + "events", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                    Logger.logInfo("\"%s\" event was sent to server", type);
                }

                @Override
                public void onFailure(JSONObject response) {
                    Logger.logError("\"%s\" event failed", type);
                }
            });
        } catch (Exception e) {
            // Catching here means a JSON or client error never reaches the caller; the event is
            // just dropped.
            Logger.logError("sendEvent " + type + " " + e.getMessage());
        }
    }
}
