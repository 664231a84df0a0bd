/*
 * Builds analytics events as JSON and posts them to the stats server, and also fetches promotions,
 * app settings and language data from the API server. Screen changes from activities, list or tab
 * positions, web pages and explicit overrides all follow one pattern: record the old screen path
 * in pendingView, change currentView, then call sendViewTransitionData. That method updates the
 * shared view path, per-screen counts and view timing, and these feed the payload of every later
 * event. Every event goes through sendEvent, which adds session and navigation fields and posts
 * it. Failed posts are queued in an offline store and sent again, one batch after another, when
 * the data-fetched broadcast arrives. Static helpers add promotion and step fields to events and
 * route them through the singleton.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionStep.TriggerType;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a broadcast listener for the data-fetched and JS-bridge-loaded keys, and as a screen
 * listener for web page changes once the bridge has loaded.
 */
public class EventTracker implements BroadcastHub.BroadcastListener, WMJsBridgeInterface.ScreenListener {

    /**
     * Replaced by a new client each time init runs, so restart and reset both discard the previous
     * client.
     */
    public HttpClient apiClient;
    /**
     * Last 20 screens visited, each stored as a hashed screen path plus the seconds spent on it,
     * which is filled in when the screen is left.
     */
    private ArrayList<PathEntry> viewPath;
    /**
     * Last 20 interactions, each stored as an interaction label plus the session time (in seconds,
     * cast to int) at which it happened.
     */
    private ArrayList<PathEntry> actionPath;
    /**
     * Number of times each raw screen path has been entered; isViewSeen reads it.
     */
    private HashMap<String, Integer> viewCounts;
    private ScreenTracker currentView;
    /**
     * Path of the screen that was left at the last transition; it is "" until the first transition
     * and is sent as from_view.
     */
    private String previousView;
    /**
     * Holds the screen path from just before currentView was changed, so sendViewTransitionData
     * can tell whether the screen really changed; every caller sets it first.
     */
    private String pendingView;
    /**
     * Grows with viewPath and shrinks when viewPath is trimmed, but startSession sets it back to 0
     * without clearing the path.
     */
    private int viewCount;
    /**
     * Created once per instance, because init only builds it while it is null, so restart keeps
     * events already queued.
     */
    private OfflineEventStore eventQueue;
    /**
     * Counts failed resends in a row; it is reset only when a resend succeeds.
     */
    private int retryCount;
    private static EventTracker instance;
    /**
     * While false, sendEvent drops every event, including queued-to-be-sent ones; sendErrorLog and
     * the fetch methods do not check it.
     */
    private boolean enabled = false;

    /**
     * All state is set up in init, which restart reuses on the same instance.
     */
    private EventTracker() {
        init();
    }

    /**
     * Built lazily on first use; reset swaps in a fresh instance.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }

        return instance;
    }

    /**
     * Joins the entries as label:duration with '|' between them and removes the final '|'; for
     * example, entries (a,3) and (b,0) give "a:3|b:0", and an empty list gives "".
     */
    private String encodePath(ArrayList<PathEntry> path) {
        StringBuilder sb = new StringBuilder();

        try {
            for (int i = 0; i < path.size(); i++) {
                PathEntry entry = path.get(i);

                sb.append(entry.getLabel());
                sb.append(':');
                sb.append(entry.getDuration());
                sb.append('|');
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } catch (Exception ex) {
            Logger.logError("Failed to getCodedUserPath" + ex.getLocalizedMessage());
        }

        return sb.toString();
    }

    /**
     * Null or empty text is ignored, so it adds no path entry; the sendEvent that follows in
     * sendInteraction still goes out.
     */
    private void addActionToPath(ElementType elType, String elText) {
        if (elText == null || elText.isEmpty()) {
            return;
        }
        try {
            int elDuration = (int) SdkManager.getInstance().getSessionDuration();
            PathEntry entry = new PathEntry(createInteractionLabel(elType, elText), elDuration);

            actionPath.add(entry);

            // Keeps only the 20 newest interactions: when the 21st is added, the oldest at index 0
            // is dropped.
            if (actionPath.size() > 20) {
                actionPath.remove(0);
            }
        } catch (Exception ex) {
            Logger.logDebug("===ERR addActionToPath " + ex.getLocalizedMessage());
        }
    }

    /**
     * Sends one stored batch. On success it deletes the oldest stored file and calls
     * sendStoredEvents, so batches drain one after another until none is left.
     */
    private void resendEvents(final JSONArray events) {
        apiClient.post(events, apiClient.getStatsUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                eventQueue.deleteOldestFile();
                retryCount = 0;
                sendStoredEvents();
            }

            @Override
            public void onFailure(JSONObject response) {
                // Sends the same batch again up to five times, and only while the server returned
                // a response body; a null response ends the chain and leaves the batch stored for
                // the next data-fetched broadcast.
                if (response != null && retryCount < 5) {
                    retryCount++;
                    resendEvents(events);
                }
            }
        });
    }

    private String createInteractionLabel(ElementType elType, String elText) {
        StringBuilder elTextMD5 = new StringBuilder();

        try {
            elTextMD5.append(StringEncoder.hash(currentView.getScreenPath()));
            elTextMD5.append(elType.getTrackingLabel());
            elTextMD5.append(StringEncoder.hash(elText));
        } catch (Exception ex) {
            Logger.logError("==ERR Failed to createInteractionLabel " + ex.getLocalizedMessage());
        }

        return elTextMD5.toString();
    }

    /**
     * Drops the singleton and builds a new one, which runs init again and creates a new event
     * queue and client.
     */
    public static void reset() {
        instance = null;

        getInstance();
    }

    /**
     * Builds the event from SdkManager.toJson(), adds navigation and session fields, and lets the
     * caller's attributes overwrite keys of the same name. The same event, with user attributes
     * added, is then posted to the users endpoint.
     */
    private void sendEvent(final EventType type, JSONObject attributes) {

        // send only when enabled and the event type is not excluded by the app's tags
        if (enabled && (EventManager.getInstance().getAppData() == null || !EventManager.getInstance().getTags().contains(type.getValue()))) {

            JSONObject event = SdkManager.getInstance().toJson();

            try {
                // The first matching state wins: interactive gives pm_preview, otherwise paused
                // gives pm_simulate, otherwise active gives pm, and if none of these holds it is
                // player.
                String mode = StateManager.getInstance().isInteractive() ?
                        "pm_preview" : StateManager.getInstance().isPaused() ? "pm_simulate" : StateManager.getInstance().isActive() ?
                        "pm" : "player";
                event.put("mode", mode);
                event.put("type", type.getValue());
                event.put("to_view", currentView.getScreenPath());
                event.put("from_view", previousView);
                event.put("views_cnt", viewCount);
                event.put("path", encodePath(viewPath));
                event.put("action_path", encodePath(actionPath));
                event.put("session_id", SdkManager.getInstance().getSessionId());
                // Single quotes are removed from pdr here, but sendErrorLog sends it unchanged.
                event.put("pdr", SdkManager.getInstance().getUserPdr().replace("'", ""));
                event.put("ssid", SdkManager.getInstance().getSsid());
                event.put("timezone", SdkManager.getInstance().getTimezone());
                event.put("network", SdkManager.getInstance().getNetwork());
                event.put("goals", ViewUtils.joinLastItems(SdkManager.getInstance().getAppDefinition().getUserGoals(), 20, "|"));
                // This is the time spent on the current screen; during a transition it still
                // measures the screen being left, because updateTimeInView runs only after
                // sendEvent.
                event.put("view_duration", getViewDuration());
                event.put("offline", "0");
                event.put("multi_lang", null != EventManager.getInstance().getAppData() ? EventManager.getInstance().getAppData().getMultiLangName() : null);

                // Attributes are copied last, so a caller can replace any standard field such as
                // type or path.
                if (null != attributes) {
                    for (Iterator<String> iterator = attributes.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();

                        event.put(key, attributes.opt(key));
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.toString());
            }
            apiClient.post((Object) event, apiClient.getStatsUrl() + "events", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                    Logger.logInfo("\"%s\" event was sent to server", type.getValue());
                    // A background event flushes the offline store whether the post succeeds or
                    // fails, so queued events are written out before the app may be stopped.
                    if (type == EventType.APP_ENTERED_BG) {
                        eventQueue.flush();
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    Logger.logError("Couldn't send \"%s\" event to server", type.getValue());
                    if (event != null) {
                        // Failed events are queued in full and later sent again as part of a batch
                        // by resendEvents.
                        eventQueue.addEvent(event);
                        if (type == EventType.APP_ENTERED_BG) {
                            eventQueue.flush();
                        }
                    }
                }
            });


            // USERS EVENTS

            try {
                // The user event is built from the event just posted and is not posted when
                // addAttributesTo returns null or when the app tags exclude "users"; if its post
                // fails it is queued.
                final JSONObject userEvent = SdkManager.getInstance().getAttributes().addAttributesTo(event);
                if (null != userEvent && (EventManager.getInstance().getAppData() == null || !EventManager.getInstance().getTags().contains(("users")))) {
                    apiClient.post((Object) userEvent, apiClient.getStatsUrl() + "users", new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                            Logger.logInfo("\"users\" event was sent to server (atts: %s)", SdkManager.getInstance().getAttributes().getAttributeMap());
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            Logger.logError("sendViewTransition FAILED");
                            eventQueue.addEvent(userEvent);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.logError(e.toString());
            }
        }
    }

    /**
     * A missing or non-positive count starts at 1; any other count goes up by one, for example 2
     * becomes 3.
     */
    private void incrementViewCount(String viewClassName) {
        Integer count = viewCounts.get(viewClassName);
        if (count == null || count < 1) {
            viewCounts.put(viewClassName, 1);
        } else {
            viewCounts.put(viewClassName, ++count);
        }
    }


    /**
     * Counts the initial screen path at once, so isViewSeen needs a second visit before it reports
     * the first screen as seen.
     */
    private void init() {
        apiClient = new HttpClient();
        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();
        currentView = new ScreenTracker();

        incrementViewCount(currentView.getScreenPath());
        previousView = "";

        viewCount = 0;
        retryCount = 0;
        // Registers for both broadcast keys; each init call, from the constructor or from restart,
        // registers again.
        BroadcastHub.getInstance().register(this, "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        if (eventQueue == null) {
            initEventQueue();
        }
    }


    /**
     * The power-mode and tap settings are read from EventManager only when the queue is created,
     * so later changes to them do not reach this queue.
     */
    private void initEventQueue() {
        int powerModeTapDuration = EventManager.getInstance().getPowerModeTapDuration();
        int powerModeDelay = EventManager.getInstance().getPowerModeDelay();
        int tapThreshold = EventManager.getInstance().getTapThreshold();

        eventQueue = new OfflineEventStore(powerModeTapDuration, powerModeDelay, tapThreshold);
    }

    /**
     * A null result means nothing is stored; otherwise this starts the chain of resends that
     * resendEvents continues.
     */
    private void sendStoredEvents() {
        JSONArray events = eventQueue.readLatestEvents();

        if (events != null) {
            resendEvents(events);
        }
    }

    /**
     * Synchronized so that overlapping screen changes from activities, lists, tabs and web pages
     * update the shared path state one at a time.
     */
    synchronized private void sendViewTransitionData() {
        try {
            // No event is sent when the screen path did not change, for example when a web page
            // reports the same encoded URL again.
            if (pendingView.equals(currentView.getScreenPath()))
                return;

            previousView = pendingView;
            //handel impression
            ImpressionTracker.getInstance().onViewTransition();
            // Stamps the screen being left with its duration before the new screen is appended;
            // doing these steps in the other order would stamp the new screen.
            updatePreviewTime();
            addViewToPath();
            incrementViewCount(currentView.getScreenPath());
            sendEvent(EventType.VIEW_TRANSITION, null);
            // Must run after sendEvent: it resets the baseline that getViewDuration subtracts, so
            // moving it earlier would make the sent view_duration about 0.
            updateTimeInView();

            PromotionManager.getInstance().setDynamicPromotionsList();
        } catch (Exception ex) {
            Logger.logError("===ERR sendViewTransitionDataToServer " + ex.getMessage());
        }
    }

    /**
     * Screens with a null or empty path are not recorded; new entries start with duration 0 until
     * updatePreviewTime fills it in.
     */
    private void addViewToPath() {
        try {
            if (currentView == null || currentView.getScreenPath().isEmpty()) {
                return;
            }
            PathEntry el = new PathEntry(StringEncoder.hash(currentView.getScreenPath()), 0);

            viewPath.add(el);
            viewCount++;

            // When the 21st screen is added, the oldest is dropped and viewCount is lowered again,
            // so both stay at most 20 unless startSession has reset the count.
            if (viewPath.size() > 20) {
                viewPath.remove(0);
                viewCount--;
            }
        } catch (Exception ex) {
            Logger.logError("===ERR addViewToPath " + ex.getLocalizedMessage());
        }
    }

    /**
     * An empty path is left as it is; otherwise the newest entry's duration is overwritten with
     * the time spent on the current screen.
     */
    private void updatePreviewTime() {
        try {
            int lastIndex = viewPath.size() - 1;

            if (lastIndex == -1) {
                return;
            }
            int viewDuration = getViewDuration();

            viewPath.get(lastIndex).setDuration(viewDuration);
        } catch (Exception ex) {
            Logger.logError("===ERR updatePreviewTime " + ex.getLocalizedMessage());
        }
    }

    /**
     * Stores the current session time in SdkManager's session count, which getViewDuration uses as
     * its start point; for example, storing 95 makes a later reading at 130 seconds give 35.
     */
    private void updateTimeInView() {
        try {
            int currentTime = (int) SdkManager.getInstance().getSessionDuration();
            SdkManager.getInstance().setSessionCount(currentTime);
        } catch (Exception ex) {
            Logger.logError("===ERR updateTimeInView " + ex.getLocalizedMessage());
        }
    }

    //public API methods
    public void sendListOrRecyclerViewTransition(int position) {
        try {
            final Activity currentActivity = EventManager.getInstance().getCurrentActivity();
            // The old path must be captured before setListViewPath changes currentView, or the
            // transition check would see no change.
            pendingView = currentView.getScreenPath();
            currentView.setListViewPath(position, currentActivity);
            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.logError("===ERR sendListOrRecyclerViewTransition" + ex.getMessage());
        }
    }

    /**
     * Posts the device JSON plus revision_id to promotions/<id>, then decodes the base64 content
     * field as UTF-8 JSON and merges in the response's revision_id (default "-1"), steps_filter
     * and elements before passing it on.
     */
    public void getPromotion(long promoId, String revisionId, final ResponseCallback callback) {

        JSONObject data = SdkManager.getInstance().toJson();


        try {
            data.put("revision_id", revisionId);

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        apiClient.post(data, apiClient.getApiUrl() + "promotions/" + promoId, false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getPromotions Success");

                try {
                    // optString returns "" for a missing field, so the null check passes; decoding
                    // "" then fails JSON parsing and reaches onFailure with the raw response.
                    String base64EncodedData = response.optString("content");

                    if (base64EncodedData != null) {
                        byte[] content = Base64.decode(base64EncodedData.getBytes(), Base64.DEFAULT);
                        String decodedString = new String(content, "UTF-8");
                        JSONObject promotion = new JSONObject(decodedString);

                        promotion.put("revision_id", response.optString("revision_id", "-1"));

                        JSONObject stepsFilter = response.optJSONObject("steps_filter");
                        if (stepsFilter != null) {
                            promotion.put("steps_filter", stepsFilter);
                        }

                        JSONObject elements = response.optJSONObject("elements");

                        if (elements != null) {

                            promotion.put("elements", elements);
                        }

                        callback.onSuccess(promotion, headers);

                    }

                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    callback.onFailure(response);
                }

            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("getPromotions FAILED");
                callback.onFailure(response);

            }
        });
    }

    /**
     * Self-hosted clients use the promotionsSelfHosted endpoint; the response is passed on
     * unchanged.
     */
    public void getPromotions(final ResponseCallback callback) {

        JSONObject data = SdkManager.getInstance().toJson();

        String promotionUrl = apiClient.getApiUrl() + "promotions";
        if (apiClient.isSelfHosted()) {
            promotionUrl = apiClient.getApiUrl() + "promotionsSelfHosted";
        }

        Logger.logDebug("getPromotions Event-manager");
        apiClient.post(data, promotionUrl, false, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logInfo("getPromotions Success Event-manager");
                callback.onSuccess(response, headers);
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("getPromotions FAILED Event-manager");
                callback.onFailure(response);
            }
        });
    }

    /**
     * The action is added to the path before the event is built, so this event's action_path
     * already ends with this interaction.
     */
    public void sendInteraction(ElementType elementType, String text, String loc_label) {
        addActionToPath(elementType, text);

        try {
            JSONObject data = new JSONObject();

            data.put("element", elementType);
            data.put("label", createInteractionLabel(elementType, text));
            data.put("loc_label", loc_label);

            sendEvent(EventType.INTERACTION, data);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * trackEvent, recordEvent and reportEvent all forward to sendEvent without any other handling.
     */
    public void trackEvent(EventType eventType, JSONObject attributes) {
        sendEvent(eventType, attributes);
    }

    /**
     * Informs ElementStateManager of the new path before the transition is sent.
     */
    synchronized public void onActivityChanged(Activity currentActivity) {

        try {
            pendingView = currentView.getScreenPath();
            currentView.setCurrentScreen(currentActivity);
            ElementStateManager.getInstance().onCurrentViewChanged(currentView.getScreenPath());
            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.logError("===ERR sendViewTransition" + ex.getMessage());
        }
    }

    /**
     * Passed to the screen tracker as its include-web setting.
     */
    public void setCapturing(Boolean bool) {

        currentView.setIncludeWeb(bool);
    }

    /**
     * An empty URL returns at once, and no callback is invoked.
     */
    public void getAppLanguages(String url, final ResponseCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        apiClient.post(null, url, true, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logInfo("getAppLanguages Success Event-manager");
                callback.onSuccess(response, headers);
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("getAppLanguages FAILED Event-manager");
                callback.onFailure(response);
            }
        });
    }

    /**
     * Data-fetched starts draining the offline queue; bridge-loaded subscribes this tracker to web
     * screen changes, which arrive through onScreenChanged.
     */
    @Override
    public void onBroadcast(String key, Bundle extra) {

        switch (key) {
            case "walkme.sdk.DATA_FETCHED":
                sendStoredEvents();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                JsBridgeController.getInstance().addScreenListener(this);
                break;
        }
    }

    /**
     * Sends an onboarding-item-completed event holding the promotion id, goal label and trigger.
     */
    public void sendOBItemCompleted(String label, Long promotionId, String trigger) {
        try {
            JSONObject data = new JSONObject();

            data.put("promotion_id", promotionId);
            data.put("goal_id", label);
            data.put("trigger", trigger);

            sendEvent(EventType.OB_ITM_COMPLETED, data);
        } catch (Exception e) {
            Logger.logError("failed to send OB event " + e.getMessage());
        }

    }

    /**
     * In simulate (paused) mode the goal name is also broadcast. All non-attribute values are
     * turned into strings, with "-1" as the default, before being merged onto the device JSON.
     */
    public void sendGoal(String label, JSONObject attributes, String trigger) {

        try {

            if (StateManager.getInstance().isPaused()) {
                Bundle bundle = new Bundle();
                bundle.putString("goalName", label);
                BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", bundle);
            }
            // A null attributes object becomes {}, so __attributes__ is always present.
            JSONObject turedAttributes = (attributes == null) ? new JSONObject() : attributes;
            JSONObject data = new JSONObject();

            data.put("__attributes__", turedAttributes);
            data.put("goal_id", label);
            if (trigger != null) {
                data.put("trigger", trigger);
            }
            JSONObject evData = SdkManager.getInstance().toJson();
            for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                String key = iterator.next();

                if (key.equals("__attributes__")) {
                    evData.put("__attributes__", data.optJSONObject("__attributes__"));
                } else {
                    evData.put(key, data.optString(key, "-1"));
                }
            }

            sendEvent(EventType.GOAL, evData);

            // The label is added to the user goals only after the event is sent, so this event's
            // goals field does not include it.
            SdkManager.getInstance().getAppDefinition().getUserGoals().add(label);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

    }

    /**
     * Posts an error payload to the logs endpoint; it does not check whether tracking is enabled,
     * and a failure is only logged, not queued.
     */
    public void sendErrorLog(Thread th, Throwable ex) {
        JSONObject data = SdkManager.getInstance().toJson();

        try {
            data.put("thread", th);
            data.put("log_type", "Error");
            data.put("msg_type", ex.getClass().getName());
            data.put("msg_name", ex.getMessage());
            data.put("pdr", SdkManager.getInstance().getUserPdr());
            data.put("ssid", SdkManager.getInstance().getSsid());
            data.put("timezone", SdkManager.getInstance().getTimezone());
            data.put("network", SdkManager.getInstance().getNetwork());
            data.put("view_duration", getViewDuration());

            StringBuilder sb = new StringBuilder();

            // Takes at most the top 20 stack frames, each followed by "-->"; for example, three
            // frames give "f0-->f1-->f2-->".
            for (int i = 0; i < 20; i++) {
                if (i < ex.getStackTrace().length) {
                    sb.append(ex.getStackTrace()[i]);
                    sb.append("-->");
                } else {
                    break;
                }
            }

            data.put("msg_content", sb.toString());
            data.put("cur_view", currentView.getScreenPath());
            data.put("prev_view", previousView);
            data.put("path", encodePath(viewPath));
            data.put("action_path", encodePath(actionPath));
        } catch (Exception e) {
            Logger.printException(e);
            Logger.logError("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }


        apiClient.post((Object) data, apiClient.getStatsUrl() + "logs", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logInfo("sendErrorLog Success");
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("sendErrorLog FAILED");
            }
        });
    }

    @Override
    public void onScreenElementClicked(String elementData) {
    }

    /**
     * A null path is ignored; other paths are URL-encoded and set as the web part of the current
     * screen before the usual transition steps.
     */
    @Override
    public void onScreenChanged(String path) {
        if (path != null) {
            String encodedPath = ViewUtils.encodeUrlPath(path);
            pendingView = currentView.getScreenPath();
            currentView.setWebUrl(encodedPath);
            ElementStateManager.getInstance().onCurrentViewChanged(currentView.getScreenPath());
            sendViewTransitionData();
        }
    }

    @Override
    public void onScreenVisibilityChanged(HashMap<String, WMJsBridgeInterface.ElementVisibility> elements) {
    }


    /* PUBLIC METHODS */
    public void restart() {
        // Runs init again on this instance, which clears paths and counts but keeps the event
        // queue; the current screen is then added as the first path entry.
        init();
        addViewToPath();
    }

    public void recordEvent(EventType type, JSONObject attributes) {
        sendEvent(type, attributes);
    }

    /**
     * Resets only the view counter; viewPath and actionPath keep their entries.
     */
    public void startSession() {
        viewCount = 0;
        sendEvent(EventType.SESSION_STARTED, null);
    }

    public void stopSession() {
        sendEvent(EventType.SESSION_STOPPED, null);
    }

    public void onAppBackground() {
        sendEvent(EventType.APP_ENTERED_BG, null);
    }

    public void onAppForeground() {
        sendEvent(EventType.APP_ENTERED_FG, null);
    }

    public void reportEvent(EventType type, JSONObject attributes) {
        sendEvent(type, attributes);
    }

    /**
     * Each constant's value is the type string sent in the event and matched against the app's
     * excluded tags.
     */
    public enum EventType {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element"),
        OB_ITM_COMPLETED("ob_itm_completed");

        private final String value;

        EventType(String eventValue) {
            this.value = eventValue;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ElementType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String trackingCode;

        ElementType(String code) {
            this.trackingCode = code;
        }

        /**
         * Button is checked inside the TextView branch because Button extends TextView; without
         * that check, buttons would be reported as TEXT. An ImageButton is an ImageView, so it
         * gives IMAGE.
         */
        public static ElementType fromView(View v) {
            if (v instanceof TextView) {
                if (v instanceof Button) {
                    return BUTTON;
                }

                return TEXT;
            }

            if (v instanceof ImageView) {
                return IMAGE;
            }

            if (v instanceof WebView) {
                return WEBVIEW;
            }

            return VIEW;
        }

        public String getTrackingLabel() {
            return "@" + this.trackingCode + "@";
        }
    }

    /**
     * Seen means the stored seen timestamp is later than the session start; a timestamp equal to
     * the session start counts as neither seen nor expired.
     */
    public boolean isPromoSeen(long promoId) {
        long sessionStart = SdkManager.getInstance().getSessionStart();
        Long promoTimeStamp = (Long) PromoStore.getInstance().getValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));

        return (promoTimeStamp != null && promoTimeStamp > sessionStart);
    }

    /**
     * An empty name, or any exception, gives false.
     */
    public boolean isOnScreen(String screenName) {

        try {

            if (!TextUtils.isEmpty(screenName)) {
                String curDefinition = getCurrentView();
                return screenName.equals(curDefinition);
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.logError("failed to check screen " + ex.getMessage());
            return false;
        }

    }

    public void sendTabbedViewTransition(int position) {
        try {
            final Activity currentActivity = EventManager.getInstance().getCurrentActivity();
            pendingView = currentView.getScreenPath();
            currentView.setTabbedViewPath(position, currentActivity);
            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.logError("===ERR sendTabbedViewTransition" + ex.getMessage());
        }
    }

    /**
     * Applies any stored redirect environment before posting to apps. If a failure response holds
     * locations, it stores them, updates the servers and calls itself again; this repeats as long
     * as each failure returns locations.
     */
    public void getIsSDKEnabled(final ResponseCallback callback) {
        JSONObject data = SdkManager.getInstance().toJson();

        try {
            String redirect = PromoStore.getInstance().getUserValue("APP_URL_REDIRECT_GDPR", "env");

            if (!TextUtils.isEmpty(redirect)) {
                JSONObject env = new JSONObject(redirect);
                HttpClient.updateServers(env);
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }

        apiClient.post(data, apiClient.getApiUrl() + "apps", false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getIsSDKEnabled Success");

                // optString gives "" for a missing err, so only the two known codes are logged,
                // and onSuccess is called whatever the code is.
                String err = response.optString("err");

                if (err != null) {
                    if (err.equals("200814")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                        Logger.logError("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    } else if (err.equals("090218")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                        Logger.logError("ABBI_SDK | Error | Application key not found");
                    }
                }

                callback.onSuccess(response, headers);
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("getIsSDKEnabled FAILED");

                try {

                    if (response == null) {
                        callback.onFailure(response);
                    } else {
                        if (response.optJSONObject("locations") != null) {

                            JSONObject redirectUrl = response.optJSONObject("locations");

                            if (redirectUrl != null) {
                                PromoStore.getInstance().putValue("APP_URL_REDIRECT_GDPR", "env", redirectUrl.toString());
                                HttpClient.updateServers(redirectUrl);
                            }

                            getIsSDKEnabled(callback);

                        } else {
                            callback.onFailure(response);
                        }
                    }

                } catch (Exception exception) {
                    Logger.logError("getIsSDKEnabled FAILED " + exception.getLocalizedMessage());
                    callback.onFailure(response);

                }


            }
        });
    }

    /**
     * Expired means the seen timestamp is earlier than the current session start.
     */
    public boolean isPromoExpired(long promoId) {
        long sessionStart = SdkManager.getInstance().getSessionStart();
        Long promoTimeStamp = (Long) PromoStore.getInstance().getValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));

        return (promoTimeStamp != null && promoTimeStamp < sessionStart);
    }

    /**
     * A current screen was counted once when it was entered, so it needs a count above 1; for
     * example, a first visit to A with count 1 gives false, and a return visit with count 2 gives
     * true. Any other screen needs only 1.
     */
    public boolean isViewSeen(String viewClassName) {
        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        } else {
            boolean isCurrentView = viewClassName.equals(currentView.getScreenPath());
            if (viewCounts.get(viewClassName) != null) {
                Integer count = viewCounts.get(viewClassName);
                if (count == null) {
                    count = 0;
                }

                if (isCurrentView) {
                    return (count > 1);
                } else {
                    return (count >= 1);
                }
            } else {
                return false;
            }
        }
    }

    public boolean isInView(String viewClassName) {

        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        } else {
            boolean isCurrentView = viewClassName.equals(currentView.getScreenPath());
            Logger.logDebug(" Eval : isInView() mCurrentView [ " + currentView.getScreenPath() + "] viewClassName [" + viewClassName + "]" + " ==> isInCurrentView [" + isCurrentView + "]");
            return isCurrentView;
        }
    }

    public String getCurrentView() {
        return currentView.getScreenPath();
    }

    /**
     * Sets an override path and runs the normal transition, so an override equal to the old path
     * sends nothing.
     */
    public void setCurrentView(String path) {
        pendingView = currentView.getScreenPath();
        currentView.setOverridePath(path);
        ElementStateManager.getInstance().onCurrentViewChanged(currentView.getScreenPath());

        sendViewTransitionData();
    }

    public HttpClient getApiClient() {
        return apiClient;
    }

    /**
     * Returns "previous|current", or "" when either path is empty, for example before the first
     * transition.
     */
    public String getCurrentViewsPath() {
        String ViewsPathCrc32 = "";

        try {
            if (currentView.getScreenPath().isEmpty() || previousView.isEmpty()) {
                return ViewsPathCrc32;
            }

            ViewsPathCrc32 = previousView + "|" + currentView.getScreenPath();
        } catch (Exception ex) {
            Logger.logError("Failed to getCurrentViewsPathCRC32" + ex.getLocalizedMessage());
        }

        return ViewsPathCrc32;
    }

    /**
     * Session seconds minus the stored baseline; for example, 130 − 95 = 35.
     */
    public int getViewDuration() {
        int viewDurationSec = (int) SdkManager.getInstance().getSessionDuration();

        return viewDurationSec - SdkManager.getInstance().getSessionCount();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Records the current path as the previous one and clears the web URL without sending a
     * transition event.
     */
    @Override
    public void onUnloaded() {
        previousView = currentView.getScreenPath();
        currentView.setWebUrl(null);
    }


    /**
     * Maps a step type 0–7 to its content_type string; any other value gives "".
     */
    private static String getContentType(int s) {
        switch (s) {
            case 0:
                return "Spotlight";
            case 1:
                return "Balloon";
            case 2:
                return "popup-step";
            case 3:
                return "wait";
            case 4:
                return "wm-data";
            case 5:
                return "split";
            case 6:
                return "pending";
            case 7:
                return "connected";
        }
        return "";
    }

    /**
     * Uses the step UUID when present, otherwise the step's position in the promotion list (−1 if
     * it is not in the list); prevStep must be non-null.
     */
    static void sendStepImp(StepsPromotion promo, PromotionStep2 step, PromotionStep2 prevStep) {
        try {
            JSONObject params = new JSONObject();
            params.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promo.getSteps().indexOf(step));
            params.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid()
                    : promo.getSteps().indexOf(prevStep));
            params.put("content_type", getContentType(step.getStepType()));
            params.put("play_reason", step.getPromotionEventsData().getPlayReason());
            params.put("play_count", step.getPromotionEventsData().getPlayCount());
            sendStepEvent(promo, params, EventType.STEP_IMP);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Same indexing as sendStepImp, plus the element's action, CTA id and the click reason.
     */
    static void sendStepClk(StepsPromotion promo, PromotionStep2 step, PromotionStep2 prevStep, int clkReason) {
        try {
            JSONObject params = new JSONObject();
            params.put("clk_type", step.getElement().getAction());
            params.put("cta_id", step.getElement().getCtaId());
            params.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promo.getSteps().indexOf(step));
            params.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid()
                    : promo.getSteps().indexOf(prevStep));
            params.put("clk_reason", clkReason);
            params.put("content_type", getContentType(step.getStepType()));
            params.put("play_reason", step.getPromotionEventsData().getPlayReason());
            params.put("play_count", step.getPromotionEventsData().getPlayCount());
            sendStepEvent(promo, params, EventType.STEP_CLK);
        } catch (Exception e) {

            Logger.printException(e);
        }
    }

    /**
     * Adds the current user attributes as __attributes__, then updates counts and status for the
     * clicked type.
     */
    static void sendPromoClk(StepsPromotion promo, String clkType) {
        try {
            JSONObject params = new JSONObject();
            Map<String, Object> promoParams = SdkManager.getInstance().getAttributes().getAttributeMap();

            params.put("clk_type", clkType);
            params.put("content_type", promo.getCls().getTypeName());
            params.put("play_count", promo.getPromotionCount());
            params.put("__attributes__", new JSONObject(promoParams));
            sendStepEvent(promo, params, EventType.PROMO_CLK);

            updateEventCounts((WMPromotionObject) promo, clkType);
        } catch (Exception e) {
            Logger.printException(e);
        }

    }

    static void sendPromoImp(WMPromotionObject promo) {
        try {
            sendPromoEvent(promo, new JSONObject(), EventType.PROMO_IMP);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Sends a promotion click holding the CTA id, then updates counts and status with the CTA type
     * as the click type.
     */
    static void sendPromoClkWithCta(WMPromotionObject promo, long ctaId, String ctaIdType) {
        try {
            JSONObject params = new JSONObject();
            params.put("clk_type", ctaIdType);
            params.put("cta_id", ctaId);
            sendPromoEvent(promo, params, EventType.PROMO_CLK);

            updateEventCounts(promo, ctaIdType);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Step indices are added only for walkthroughs, with null turned into −1; sub-sequence ids are
     * always sent.
     */
    static void sendSlideImp(WMPromotionObject promoargs, Integer currentIdx, Integer prevIdx, int currentSequenceId,
            int prevSequenceId,
            int playCount) {

        try {
            JSONObject params = new JSONObject();

            if (promoargs.isWalkthrough()) {
                int stepIdx = currentIdx == null ? -1 : currentIdx;
                int prevStepIdx = prevIdx == null ? -1 : prevIdx;
                params.put("step_idx", stepIdx);
                params.put("prev_step_idx", prevStepIdx);
            }

            params.put("sub_sequence_id", currentSequenceId);
            params.put("prev_sub_sequence_id", prevSequenceId);
            params.put("content_type", "slide");
            params.put("play_count", playCount);
            sendStepEvent(promoargs, params, EventType.STEP_IMP);
        } catch (Exception e) {

            Logger.printException(e);
        }
    }

    private static void updateEventCounts(WMPromotionObject promoArgs, String type) {
        try {
            if (promoArgs.getPromotionEventsData().isLinked() || promoArgs.getPromotionEventsData().isTriggered()
                    || promoArgs.isLauncher()) {
            } else {
                // update display promotions
                final long promoId = promoArgs.getPromotionId();
                Logger.logDebug("sendPromotionImp: increment display count for promotion id = %s", promoId);

                // increment the impression count unless the cta is maybe-later
                if (!type.equals("abbi://maybe")) {

                    PromoStore.getInstance().incrementImpression(promoId);
                }

                ImpressionTracker.getInstance().addImpression(promoId, promoArgs.getTrigger());
                PromotionManager.getInstance().removePromotion(promoId);
            }

            if (promoArgs.isLauncher() || StateManager.getInstance().isInteractive() || promoArgs
                    .getPromotionEventsData().isLinked()
                    || promoArgs.getPromotionEventsData().isTriggered()) {
                Logger.logDebug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }

            // store the clicked cta as the promotion status
            final long promoId = promoArgs.getPromotionId();

            PromoStore.getInstance().updatePromoStatus(promoId, type);
        } catch (Exception e) {
            Logger.logError("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    /**
     * Adds the promotion fields. The triggering campaign id is set only for linked or triggered
     * promotions: the trigger-API id for API triggers, otherwise the numeric campaign id as a
     * string.
     */
    private static void sendPromoEvent(WMPromotionObject promo, JSONObject params, EventType eventType) {
        try {
            Map<String, Object> promoParams = SdkManager.getInstance().getAttributes().getAttributeMap();

            // building params
            params.put("promotion_id", promo.getPromotionId());
            params.put("trigger", promo.getPromotionEventsData().getTrigger());
            if (promo.getPromotionEventsData().isLinked() || promo.getPromotionEventsData().isTriggered()) {
                params.put("triggering_campaign_id",
                        promo.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API
                                ? promo.getPromotionEventsData().getTriggerApiId()
                                : Long.toString(promo.getPromotionEventsData().getTriggeringCampaignId()));
                params.put("triggering_campaign_type", promo.getPromotionEventsData().getTriggeringCampaignType());
            }
            params.put("content_type", promo.getCls().getTypeName());
            params.put("play_count", promo.getPromotionCount());
            params.put("promotion_revision_id", promo.getPromotionRevisionId());
            params.put("sequence_id", promo.getPromotionEventsData().getSequenceId());

            params.put("__attributes__", new JSONObject(promoParams));

            EventTracker.getInstance().trackEvent(eventType, params);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    static void sendSlideClk(WMPromotionObject promoArgs, Integer currentIdx, Integer prevIdx, int currentSequenceId,
            int prevSequenceId, int playCount) {

        try {
            JSONObject params = new JSONObject();
            if (promoArgs.isWalkthrough()) {
                int stepIdx = currentIdx == null ? -1 : currentIdx;
                int prevStepIdx = prevIdx == null ? -1 : prevIdx;
                params.put("step_idx", stepIdx);
                params.put("prev_step_idx", prevStepIdx);
            }

            params.put("sub_sequence_id", currentSequenceId);
            params.put("prev_sub_sequence_id", prevSequenceId);

            params.put("clk_type", "abbi://SlideChanged");
            params.put("content_type", "slide");
            params.put("play_count", playCount);
            sendStepEvent(promoArgs, params, EventType.STEP_CLK);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Adds the same trigger fields as sendPromoEvent but not content_type, play_count or
     * attributes, which callers must supply. Both branches end in sendEvent.
     */
    private static void sendStepEvent(WMPromotionObject promo, JSONObject params, EventType eventType) {
        try {

            params.put("promotion_id", promo.getPromotionId());
            params.put("trigger", promo.getPromotionEventsData().getTrigger());
            if (promo.getPromotionEventsData().isLinked() || promo.getPromotionEventsData().isTriggered()) {
                params.put("triggering_campaign_id",
                        promo.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API
                                ? promo.getPromotionEventsData().getTriggerApiId()
                                : Long.toString(promo.getPromotionEventsData().getTriggeringCampaignId()));
                params.put("triggering_campaign_type", promo.getPromotionEventsData().getTriggeringCampaignType());
            }
            params.put("promotion_revision_id", promo.getPromotionRevisionId());
            params.put("sequence_id", promo.getPromotionEventsData().getSequenceId());

            if (eventType == EventType.PROMO_CLK) {
                EventTracker.getInstance().trackEvent(eventType, params);
            } else {
                EventTracker.getInstance().reportEvent(eventType, params);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }
}
