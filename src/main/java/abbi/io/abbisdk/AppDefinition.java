/*
 * Parses an app-definition JSON response into typed settings, and while parsing hands a few of
 * them straight to the event singletons. The JSON constructor stores the root and runs
 * parseDefinition. That method reads the __ctx__ object, runs one parser per app section, then
 * reads multilanguage data, the app type and the user goals. The no-argument constructor skips
 * parsing and leaves every field at its default. Most section parsers catch their own errors, so a
 * malformed section keeps its defaults without stopping the rest. The getters only return parsed
 * fields, but construction itself changes EventTracker and EventManager through
 * parseRuntimeConfig, parseEventsToIgnore and applyTypeOverrides.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDefinition extends JSONObject {

    private final JSONObject root;
    private JSONObject contextJson;
    /**
     * Goal names from the user context, split on '|'; the list stays empty until getGoals finds a
     * goals string.
     */
    private ArrayList goals = new ArrayList<String>();
    private JSONArray actions = new JSONArray();
    private ArrayList<AttributeItem> attributes = new ArrayList<>();
    private JSONObject elements = new JSONObject();
    private JSONObject monitoring = null;
    private JSONObject caps = new JSONObject();
    private boolean enabled;
    private String multiLangUrl;
    private String multiLangName;


    /**
     * Power-mode interval in milliseconds; it stays 5000 unless power_mode supplies a positive
     * interval in seconds.
     */
    private int powerModeIntervalMs = 5 * 1000;
    private int numOfTaps = 5;
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    private boolean accessibilityEnabled = false;
    private boolean requestAccessibilityFocus = false;
    private boolean customBalloon = false;
    private String maybeFrequencyType;
    private int maybeInterval;
    private boolean captureSwt = false;
    private boolean accountApprovalEnabled = false;
    private boolean multiLanguageEnabled = false;
    private MatchOptions feFlags = null;
    /**
     * Holds the type read from the app object; 10 is both the default and the value isLiveMode
     * tests for.
     */
    private int appType = 10;

    public AppDefinition() {
        root = null;
    }

    public AppDefinition(JSONObject json) {

        root = json;
        parseDefinition();
    }

    /**
     * Reads __ctx__.user.goals and splits it on a literal pipe (the regex escapes it), so "a|b"
     * gives [a, b]. getJSONObject and getString throw when a key is absent; that lands in the
     * catch, which logs and leaves goals as it was.
     */
    private void getGoals() {

        try {

            if (contextJson == null) {
                return;
            }
            JSONObject jsonUser = contextJson.getJSONObject("user");
            if (jsonUser != null) {

                String goalsStr = jsonUser.getString("goals");
                if (goalsStr != null) {

                    goals =  new ArrayList<>(Arrays.asList(goalsStr.split("\\|")));
                }
            }

        } catch (Exception e) {

            Logger.logError("=== ERR Failed to get user goals");
        }
    }

    /**
     * Only type 11 changes anything, switching EventManager into simulating mode; 10 and any other
     * value leave it untouched.
     */
    private void applyTypeOverrides(int type) {
        if (type == 11) {
            EventManager.getInstance().setSimulating(true);
        }
    }

    private void parseAttributes(JSONObject app){
        try {
            // The list is built here and swapped in only after every entry has parsed. Any
            // exception, including an absent attributes array, therefore keeps the previous list
            // rather than leaving a partial one.
            ArrayList<AttributeItem> tempAttributes = new ArrayList<>();
            JSONArray attrs = app.optJSONArray("attributes");
            for (int i =0 ; i < attrs.length(); i++ ){
                JSONObject object = attrs.getJSONObject(i);
                AttributeItem elementGetter = new AttributeItem(object);
                tempAttributes.add(elementGetter);
            }
            attributes = tempAttributes;
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies runtime settings to the event singletons and does nothing when runtime_config is
     * absent. Event tracking is set only if an events object exists, and it defaults to enabled.
     */
    private void parseRuntimeConfig(JSONObject app) {
        try {
            JSONObject runtimeConfig = app.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                JSONObject eventsConfig = runtimeConfig.optJSONObject("events");
                if (eventsConfig != null) {
                    EventTracker.getInstance().setEnabled(eventsConfig.optBoolean("enabled", true));
                }

                JSONObject errorsConfig = runtimeConfig.optJSONObject("error_handling");
                // The exception handler is installed when error_handling is missing or its enabled
                // flag is not false; only an explicit enabled:false skips it.
                if (errorsConfig == null || errorsConfig.optBoolean("enabled",true)) {
                    EventManager.getInstance().installExceptionHandler();
                }

                parseEventsToIgnore(runtimeConfig);
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    private void parsePowerMode(JSONObject app) {
        JSONObject jsonPowerMode = app.optJSONObject("power_mode");
        if (jsonPowerMode != null) {
            // The interval comes in seconds, and a missing, zero or negative value falls back to 5
            // s. For example, interval 3 gives 3000 ms and interval 0 gives 5000 ms.
            int intervalSeconds = jsonPowerMode.optInt("interval", -1);
            if (intervalSeconds > 0) {
                powerModeIntervalMs = intervalSeconds * 1000;
            } else {
                powerModeIntervalMs = 5 * 1000;
            }

            // Reset to 5 when power_mode lacks num_of_taps; left unchanged when power_mode itself
            // is absent.
            numOfTaps = jsonPowerMode.optInt("num_of_taps", 5);
        }
    }

    private void parseOfflineMode(JSONObject app) {
        JSONObject offlineMode = app.optJSONObject("offline_mode");

        // Without offline_mode the limits default to 5 days, 1000 files and 10 records. With it,
        // any missing key becomes 0 through optInt rather than taking those defaults.
        if (offlineMode == null) {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        } else {
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        }
    }

    private void parseAccessibility(JSONObject app) {
        try {
            JSONObject jsonAccessibility = app.optJSONObject("accessibility");
            // Both flags change only when an accessibility object exists; otherwise they keep
            // their initial false.
            if (jsonAccessibility != null) {
                accessibilityEnabled = jsonAccessibility.optBoolean("enabled", false);
                requestAccessibilityFocus = jsonAccessibility.optBoolean("requestAccessibilityFocus", false);
            }

        } catch (Exception e) {
            Logger.logError("parseAccessibility failed");
        }

    }

    private void  parseCustomBalloon(JSONObject app) {
        try {
            JSONObject jsonCustomBalloon = app.optJSONObject("custom_balloon");
            if (jsonCustomBalloon != null) {
                customBalloon = jsonCustomBalloon.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            Logger.logError("parseCustomBalloon failed");
        }
    }

    private void parseEventsToIgnore(JSONObject runtimeConfig) {
        List<String> tagsToIgnore = new ArrayList<>();
        try {
            JSONArray ignoreEvents = runtimeConfig.optJSONArray("filtered_sdk_events");
            // Tags reach EventManager only for a non-empty array. A failure partway through logs
            // and passes no tags at all, because addTags runs after the loop.
            if (ignoreEvents != null && ignoreEvents.length() > 0) {
                for (int i = 0; i < ignoreEvents.length(); i++) {
                    tagsToIgnore.add(ignoreEvents.getString(i));
                }
                EventManager.getInstance().addTags(tagsToIgnore);
            }
        } catch (Exception e) {
            Logger.logError("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    private void parseMaybeFrequency(JSONObject app) {
        try {
            JSONObject jsonMaybeFrequency = app.optJSONObject("maybe_frequency");

            if (jsonMaybeFrequency != null) {
                // optString yields an empty string for a missing type, so equals is never called
                // on null. Any type other than random, including none, reads interval (0 if
                // absent); for random, maybeInterval keeps its prior value.
                maybeFrequencyType = jsonMaybeFrequency.optString("type");
                if (!maybeFrequencyType.equals("random")) {
                    maybeInterval = jsonMaybeFrequency.optInt("interval");
                }
            }
        } catch (Exception e) {
            Logger.logError("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseAccountSettings(JSONObject app) {
        try {
            JSONObject jsonAccountSettings = app.optJSONObject("account_settings");

            if (jsonAccountSettings != null) {
                    // optBoolean gives false for missing keys. multiLanguageEnabled must be set
                    // here before parseMultiLang reads it.
                    accountApprovalEnabled = jsonAccountSettings.optBoolean("account_approval_enabled");
                    multiLanguageEnabled = jsonAccountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            Logger.logError("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseFeFlags(JSONObject app) {
        try {
            JSONObject jsonFeFlags = app.optJSONObject("fe_flags");
            // jsonFeFlags is null when fe_flags is absent and is passed on as is; if the
            // constructor throws, feFlags stays null.
            feFlags = new MatchOptions(jsonFeFlags);
        } catch (Exception e) {
        }
    }

    private void parseDefinition() {

        try {
            int type = 10;
            // Everything app-specific lives under __ctx__; without it, only the caps defaults, the
            // enabled flag and the multilanguage step apply.
            contextJson = root.optJSONObject("__ctx__");
            if (contextJson != null) {
                // caps is replaced by the __ctx__ value and becomes null if __ctx__ has no caps
                // object; actions and elements below behave the same way.
                caps = contextJson.optJSONObject("caps");
                JSONObject app = contextJson.optJSONObject("app");
                if (app != null) {
                    actions = app.optJSONArray("actions");
                    elements = app.optJSONObject("elements");
                    type = app.optInt("type", 10);
                    parseAttributes(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    parseCustomBalloon(app);
                    parseMaybeFrequency(app);
                    parseAccountSettings(app);
                    parseFeFlags(app);
                    monitoring = app.optJSONObject("monitoring");
                    captureSwt = app.optBoolean("capture_swt");

                }
            } else {
                // Without a context, imps_delta 30000 and max_session_imps 10 are written into the
                // initially empty caps object.
                caps.put("imps_delta", 30*1000).
                        put("max_session_imps", 10);
            }
            enabled = root.optBoolean("enabled", false);
            // parseMultiLang must come after parseAccountSettings because it reads
            // multiLanguageEnabled; running it earlier would always skip it.
            parseMultiLang();
            // An exception earlier in parsing jumps past this point, leaving appType at 10 and
            // skipping the type override and the goals.
            appType = type;
            applyTypeOverrides(type);
            getGoals();
        } catch (Exception e) {
            Logger.logError("=== ERR Failed parse app def model");
        }
    }

    private void parseMultiLang() {
        try {
            // Requires multiLanguageEnabled from the account settings and reads multilang from the
            // root, not from __ctx__. optString gives empty strings for a missing url or name.
            if (root != null && multiLanguageEnabled) {
                JSONObject json = root.optJSONObject("multilang");
                if (json != null) {
                    multiLangUrl = json.optString("url");
                    multiLangName = json.optString("name");
                }
            }
        } catch (Exception e) {
            Logger.logError("");
        }
    }

    public JSONObject getCaps() {
        return caps;
    }

    public JSONArray getActions() {
        return actions;
    }

    public boolean hasTrackActivityCallback() {
        try {
            // Returns true at the first action named exactly track_activity_callback. A null or
            // empty array gives false. An entry that is not an object makes getJSONObject throw,
            // which is logged and yields false even if a later entry would match.
            if(actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++)  {
                    String name = actions.getJSONObject(i).optString("name");

                    if(!TextUtils.isEmpty(name) && name.equals("track_activity_callback")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return false;
    }

    public ArrayList<AttributeItem> getAttributes() {
        return attributes;
    }

    public JSONObject getElements() {

        return elements;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ArrayList getUserGoals() {

        return goals;
    }

    public int getPowerModeInterval() {
        return powerModeIntervalMs;
    }

    public int getNumOfTaps() {
        return numOfTaps;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public JSONObject getMonitoring() {
        return monitoring;
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }
    public boolean isFocusRequested(){ return requestAccessibilityFocus; }

    public boolean isCustomBalloonEnabled() {
        return customBalloon;
    }
    public String getMaybeFrequencyType(){
        return this.maybeFrequencyType;
    }

    public int getMaybeInterval(){
        return this.maybeInterval;
    }

    public boolean isAccountApprovalEnabled() {
        return this.accountApprovalEnabled;
    }

    public String getMultiLangUrl(){
        return multiLangUrl;
    }

    public String getMultiLangName(){
        return multiLangName;
    }

    public boolean isMultiLanguageEnabled(){
        return multiLanguageEnabled;
    }

    public MatchOptions getFeFlags(){
        return feFlags;
    }

    /**
     * The app plays its published campaigns (type 10); type 11 is a simulation.
     */
    public boolean isLiveMode() {
        return appType == 10;
    }

    public boolean isCaptureSwt() {
        return captureSwt;
    }
}
