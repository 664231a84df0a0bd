/*
 * Persists per-user promotion state (status, impression counts and session counters) in
 * SharedPreferences, behind a lazily created singleton. Each user id names its own preferences
 * file, whose entries hold JSON object strings; the promo maps sit one level deeper, as JSON
 * strings inside the sdkPrefsName entry. A second file, defaultPrefsName, keeps the user id under
 * "uuid" or "userId" plus the entries marked as kept during migration. The constructor must
 * migrate, then resolve userId, then load, because the loaders read the file named by userId. Each
 * mutator updates an in-memory map and then writes the whole map back through saveMap.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PromoStore {
    /**
     * Handle on the defaultPrefsName file. It is static but assigned again by every constructor
     * run.
     */
    private static SharedPreferences prefs;
    private Context context;
    public static String appPackageName = "io.abbi.app";
    public static String sdkPrefsName = "io.abbi.abbisdk";
    public static String defaultPrefsName = "io.abbi.abbisdk.default";
    private static PromoStore instance;
    private String userId;
    /**
     * In-memory copies keyed by promotion id, filled at construction from the user's file.
     */
    private HashMap<Long, TimedState> promoStatuses;
    private HashMap<Long, Integer> impressions;
    private HashMap<Long, Integer> sessionCounters;

    private PromoStore(Context context) {
        this.context = context;
        promoStatuses = new HashMap<>();
        impressions = new HashMap<>();
        sessionCounters = new HashMap<>();
        prefs = ABBI.getApp().getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        migrateOldPrefs();
        initUserId();
        loadPromoStatuses();
        loadImpressions();
        loadSessionCounters();
    }

    /**
     * setUserId can set instance to null, so the next call here builds a fresh store for the new
     * user.
     */
    public static synchronized PromoStore getInstance() {
        if (instance == null) {
            instance = new PromoStore(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads field objectKey from the JSON stored under key in file spKey. An empty-string field
     * counts as absent and yields null. optString stringifies non-string values, so numbers and
     * booleans pass the check and are returned with their own type.
     */
    private Object getJsonValue(String spKey, String key, String objectKey) {
        try {
            JSONObject jObject = loadJsonObject(spKey, key);
            if (jObject != null && !TextUtils.isEmpty(jObject.optString(objectKey))) {
                return jObject.opt(objectKey);
            }
            return null;
        } catch (Exception e) {
            Logger.logError(String.format("Failed to get object : %s : %s , %s ", key, objectKey, e.getMessage()));
            return null;
        }
    }

    /**
     * Copies only String entries; entries of other types are not carried over. commit writes
     * synchronously, so the new file is complete before the caller switches userId.
     */
    private void copyStrings(SharedPreferences _oldSP, SharedPreferences _newSP) {
        SharedPreferences.Editor _newSPEditor = _newSP.edit();
        for (Map.Entry<String, ?> entry : _oldSP.getAll().entrySet()) {
            Object v = entry.getValue();
            String _key = entry.getKey();
            if (v instanceof String) {
                _newSPEditor.putString(_key, (String) v);
            }
        }
        _newSPEditor.commit();
    }

    /**
     * Read-modify-write of one field: loads the current JSON, or starts empty when the entry is
     * missing, sets objectKey and stores the whole object back as a string. A null value removes
     * the field, as JSONObject.put does.
     */
    private void putJsonValue(String spKey, String key, String objectKey, Object value) {
        try {
            JSONObject jObject;
            if (loadJsonObject(spKey, key) != null) {
                jObject = loadJsonObject(spKey, key);
            } else {
                jObject = new JSONObject();
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(spKey, Context.MODE_PRIVATE).edit();
            jObject.put(objectKey, value);
            editor.putString(key, jObject.toString()).apply();
        } catch (Exception e) {
            Logger.logError("something went wrong. spName: %s. key: %s. value: %s error: %s", key, objectKey, value, e.getMessage());
        }
    }

    /**
     * Like getJsonValue, but returns the string form of the field.
     */
    private String getJsonString(String spKey, String key, String objectKey) {
        try {
            JSONObject jObject = loadJsonObject(spKey, key);
            if (jObject != null && !TextUtils.isEmpty(jObject.optString(objectKey))) {
                return jObject.optString(objectKey);
            }
            return null;
        } catch (Exception e) {
            Logger.logError(String.format("Failed to get String : %s : %s , %s ", spKey, objectKey, e.getMessage()));
            return null;
        }
    }

    /**
     * Reads the user's file, entry sdkPrefsName, and parses field key as its own JSON string.
     * Missing, empty or unparsable data gives null.
     */
    private JSONObject loadJson(String key) {
        JSONObject _json = null;
        try {
            JSONObject values = loadJsonObject(userId, sdkPrefsName);
            if (values != null) {
                String data = values.optString(key, "");
                return !TextUtils.isEmpty(data) ? new JSONObject(data) : _json;
            }
        } catch (Exception e) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
        return null;
    }

    /**
     * Returns null only when the entry is missing. An entry that is not a String, or not valid
     * JSON, yields an empty object because the parse exception is caught and logged.
     */
    private JSONObject loadJsonObject(String spKey, String key) {
        JSONObject jObject = new JSONObject();
        try {
            SharedPreferences sp = context.getSharedPreferences(spKey, Context.MODE_PRIVATE);
            if (sp.contains(key)) {
                Object jsonString = sp.getAll().get(key);
                if (jsonString instanceof String) {
                    jObject = new JSONObject(((String) jsonString));
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return jObject;
    }


    /**
     * Runs only while the defaults file is empty. It fixes userId from APP_USER_ID in the older
     * user store, or from a new "default_" UUID, and records it as "uuid". Each listed prefs file
     * is then folded into one JSON entry named after that file: kept keys go into the defaults
     * file and everything else into the user's file via putValue, which needs userId set first.
     */
    private void migrateOldPrefs() {
        try {
            if (prefs.getAll().isEmpty()) {
                SharedPreferences oldPrefs = ABBI.getApp().getSharedPreferences("WalkMeUser", Context.MODE_PRIVATE);
                userId = oldPrefs.getString("APP_USER_ID", "default_" + UUID.randomUUID().toString());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("uuid", userId);
                edit.apply();
                ArrayList<String> spNames = new ArrayList<>(Arrays.asList(PromoStore.sdkPrefsName, "WalkMeUser", UserAttributes.publicAttributeKey, PromoStore.appPackageName, "APP_URL_REDIRECT_GDPR", "ABBI_SDK_PROMOS_SEEN_TIMESTAMP", CtaTriggerTracker.storeName, "OFFLINE_MODE_SP_NAME", PromoStore.appPackageName + ".fonts.cache", PromoStore.appPackageName + ".assets.cache", GoalsManager.storeName));
                ArrayList<String> userKeysToKeep = new ArrayList<>(Arrays.asList("POWER_MODE_SIMULATE_PROMOTIONS", "POWER_MODE_SIMULATE_GOALS_IDS", "POWER_MODE_SIMULATE_GOALS_NAMES", "POWER_MODE_SIMULATE_DEVICE_ID", "debug_from_pm", "POWER_MODE_USERNAME"));
                ArrayList<String> sdkKeysToKeep = new ArrayList<>(Arrays.asList("APP_DEF","PROMOTION_DATA","PROMOTION_CONTENT","POWER_MODE_TOKEN"));

                for (String spName : spNames) {
                    Map<String, ?> intrest = getPrefsMap(spName);

                    if (intrest != null && !intrest.isEmpty()) {

                        for (String key : intrest.keySet()) {

                            // Kept keys count only in their own file: userKeysToKeep for the user
                            // store and sdkKeysToKeep for sdkPrefsName.
                            if ((spName.equals("WalkMeUser") && userKeysToKeep.contains(key)) || (spName.equals(PromoStore.sdkPrefsName) && sdkKeysToKeep.contains(key))) {
                                putDefaultValue(spName, key, intrest.get(key));
                            } else {
                                putValue(spName, key, intrest.get(key));
                            }
                        }

                    }
                }

            }
        } catch (Exception e) {
            Logger.logError("failed to copy old sp to new sp " + e.getMessage());
        }
    }


    /**
     * Precedence is a simulated device id from the defaults file, then a stored "userId", then
     * "uuid". When none of these exists, only a new "uuid" is written.
     */
    private void initUserId() {

        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            userId = getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } else if (prefs.contains("userId") || prefs.contains("uuid")) {
            userId = prefs.getString(prefs.contains("userId") ? "userId" : "uuid", "");
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("uuid", "default_" + UUID.randomUUID().toString());
            edit.apply();
        }
    }

    /**
     * Keys must parse as Long. A non-numeric key throws, which ends the loop while keeping the
     * entries read so far. Non-Integer values are skipped.
     */
    private void loadImpressions() {
        try {
            JSONObject data = loadJson("ABBI_SDK_PROMOTIONS_IMPRESSION");
            if (data != null) {
                Iterator<String> iter = data.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (data.opt(key) instanceof Integer) {
                        impressions.put(Long.valueOf(key), (Integer) data.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }

    }

    /**
     * Same parsing rules as loadImpressions, applied to the per-promo session counters.
     */
    private void loadSessionCounters() {
        try {
            JSONObject data = loadJson("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");
            if (data != null) {
                Iterator<String> iter = data.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (data.opt(key) instanceof Integer) {
                        sessionCounters.put(Long.valueOf(key), (Integer) data.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }

    }

    /**
     * E.g. a promo seen twice goes from 2 to 3, and an unknown id starts from 0 and becomes 1. The
     * whole map is then saved.
     */
    public void incrementImpression(Long key) {
        int impressions = getImpressionCount(key);
        this.impressions.put(key, ++impressions);
        saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", this.impressions);
    }

    public void updatePromoStatus(Long key, String status) {
        TimedState promoStatus = new TimedState();
        promoStatus.setState(status);
        promoStatus.setTime(status.equals("abbi://maybe") ? ExpiryCalculator.getNextExpiryTime() : Long.valueOf(new Date().getTime()));
        resetSessionCounter(key);
        promoStatuses.put(key, promoStatus);
        Logger.logDebug("Shared Preferences key updated promotionId: " + key + " promoStatus : " + promoStatus);
        saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOS", promoStatuses);
    }

    /**
     * Ignored while a simulated device id is set, and for empty or unchanged ids.
     */
    public void setUserId(String id) {
        try {
            if (TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                if (!TextUtils.isEmpty(id) && !id.equals(userId)) {
                    Logger.logDebug("set new user id " + id);
                    SharedPreferences.Editor edit = prefs.edit();
                    // Read before the new id is written, so it shows whether an id had been stored
                    // before this call.
                    String _oldId = prefs.getString("userId", "");
                    edit.putString("userId", id);
                    edit.apply();
                    // With no earlier stored id, string entries from the current user's file are
                    // copied to the new id's file and the store switches in place. Otherwise the
                    // singleton is dropped and ABBI.setEnabled(false) is called, so the next
                    // getInstance loads state for the new id.
                    if (TextUtils.isEmpty(_oldId)) {
                        SharedPreferences _oldSP = ABBI.getApp().getSharedPreferences(userId, Context.MODE_PRIVATE);
                        SharedPreferences _newSP = ABBI.getApp().getSharedPreferences(id, Context.MODE_PRIVATE);
                        copyStrings(_oldSP, _newSP);
                        userId = id;
                    } else {
                        instance = null;
                        ABBI.setEnabled(false);
                    }
                }
            }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * A null key targets the current user's file. commit writes synchronously.
     */
    public void removeKey(String key, String spKey) {
        try {
            key = key != null ? key : userId;
            SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
            editor.remove(spKey);
            editor.commit();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void putValue(String key, String objectKey, Object value) {
        putJsonValue(userId, key, objectKey, value);
    }

    /**
     * Merges objectToWrite into the map stored as a JSON string in field objectKey of entry spKey
     * in file key. Keys in objectToWrite overwrite stored ones, and stored keys absent from it are
     * kept, e.g. stored {"5":1} plus {7:2} becomes {"5":1,"7":2}. For "ABBI_SDK_PROMOS" each
     * TimedState is written as its own JSON string, which loadPromoStatuses expects. A null map
     * removes the field.
     */
    public void saveMap(String key, String spKey, String objectKey, HashMap objectToWrite) {
        try {
            JSONObject jObject;
            if (loadJsonObject(key, spKey) != null) {
                jObject = loadJsonObject(key, spKey);
            } else {
                jObject = new JSONObject();
            }
            JSONObject currentObj;
            if (jObject.opt(objectKey) != null) {
                currentObj = new JSONObject(jObject.opt(objectKey).toString());
            } else {
                currentObj = new JSONObject();
            }

            SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();

            if (objectToWrite != null) {
                if (objectKey.equals("ABBI_SDK_PROMOS")) {
                    for (Object figure : objectToWrite.keySet()) {
                        if (objectToWrite.get(figure) instanceof TimedState) {
                            currentObj.put(figure.toString(), ((TimedState) objectToWrite.get(figure)).toJson().toString());
                        }
                    }
                } else {
                    for (Object figure : objectToWrite.keySet()) {
                        currentObj.put(figure.toString(), objectToWrite.get(figure));
                    }
                }
                jObject.put(objectKey, currentObj.toString());
                editor.putString(spKey, jObject.toString());
            } else {
                jObject.put(objectKey, null);
                editor.putString(spKey, jObject.toString());
            }
            editor.apply();
        } catch (Exception e) {
            Logger.logError(" key: " + objectKey + " spKey: " + spKey + " objectToWrite: " + objectToWrite + e.getMessage());
        }
    }

    /**
     * Stored as a boolean in the user's sdkPrefsName entry.
     */
    public void setAppInBackground(boolean inBackground) {
        try {
            putValue(sdkPrefsName, "APP_IN_BACKGROUND", inBackground);
        } catch (Exception e) {
            Logger.logError("Failed to write data to shared preferences");
        }
    }

    public Object getValue(String key, String objectKey) {
        return getJsonValue(userId, key, objectKey);
    }

    /**
     * Returns the persisted "userId", not the userId field, so it is empty until setUserId stores
     * one.
     */
    public String getUserId() {
        return prefs.getString("userId", "");
    }

    public Map<String, ?> getPrefsMap(String spKey) {
        try {
            SharedPreferences sd = context.getSharedPreferences(spKey, Context.MODE_PRIVATE);
            if (sd != null) {
                return sd.getAll();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return null;
    }


    public void resetSessionCounter(Long key) {
        sessionCounters.put(key, 0);
        saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    /**
     * putValue, getValue and getUserValue address the current user's file; the Default variants
     * address the defaults file with the same entry-and-field layout.
     */
    public void putDefaultValue(String key, String objectKey, Object value) {
        putJsonValue(defaultPrefsName, key, objectKey, value);
    }

    public Object getDefaultValue(String key, String objectKey) {
        return getJsonValue(defaultPrefsName, key, objectKey);
    }


    public String getPromoStatusValue(Long key) {
        return promoStatuses.containsKey(key) ? promoStatuses.get(key).getState() : null;
    }

    /**
     * Flattens the JSON entry spKey of the user's file into a map. Returns null when the entry is
     * missing.
     */
    public Map<String, ?> getJsonMap(String spKey) {
        try {
            Map<String, Object> map = new HashMap<>();

            JSONObject data = loadJsonObject(userId, spKey);
            if (data == null) {
                return null;
            }
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                map.put(key, data.opt(key));
            }
            return map;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * Only promos already in the map are counted, e.g. {3:0, 4:2} becomes {3:1, 4:3}. put on an
     * existing key does not change the HashMap's structure, so it is allowed while iterating
     * keySet.
     */
    public void incrementSessionCounters() {
        for (long key : sessionCounters.keySet()) {
            sessionCounters.put(key, sessionCounters.get(key) + 1);
        }
        saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public int getImpressionCount(Long key) {
        return impressions.containsKey(key) ? impressions.get(key) : 0;
    }

    /**
     * Raw read of a preference, with no JSON unpacking.
     */
    public Object getPrefValue(String key, String objectKey) {
        try {

            SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
            if (sp.contains(objectKey)) {
                return sp.getAll().get(objectKey);
            } else {
                return null;
            }

        } catch (Exception e) {
            Logger.logError(String.format("Failed to get object : %s : %s , %s ", key, objectKey, e.getMessage()));
            return null;
        }

    }

    /**
     * Returns the live map. Changes through it reach the in-memory state and are written only when
     * a method here calls saveMap.
     */
    public HashMap<Long, TimedState> getPromoStatuses() {
        return promoStatuses;
    }

    public String getUserValue(String key, String objectKey) {
        return getJsonString(userId, key, objectKey);
    }


    /**
     * Live map as well, with the same write-back rule as getPromoStatuses.
     */
    public HashMap<Long, Integer> getSessionCounters() {
        return sessionCounters;
    }

    public String getDefaultString(String key, String objectKey) {
        return getJsonString(defaultPrefsName, key, objectKey);
    }

    /**
     * Only String values are parsed, matching how saveMap writes TimedState entries. A bad key or
     * bad JSON stops the loop, keeping the entries read so far.
     */
    public void loadPromoStatuses() {
        try {
            JSONObject data = loadJson("ABBI_SDK_PROMOS");
            if (data != null) {
                Iterator<String> iter = data.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    if (data.opt(key) instanceof String) {
                        JSONObject values = new JSONObject(data.opt(key).toString());
                        TimedState timedState = new TimedState();
                        timedState.fromJson(values);
                        promoStatuses.put(Long.valueOf(key), timedState);
                    }
                }
            }

        } catch (Exception e) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Field POWER_MODE_SIMULATE_GOALS_NAMES of the sdkPrefsName entry in the defaults file holds a
     * JSON string mapping id to name. Returns an empty map when it is absent and null on any
     * error; non-String names are skipped.
     */
    public HashMap<Long, String> getGoalNames() {
        try {
            HashMap<Long, String> goalNames = new HashMap<>();
            JSONObject jObject = null;
            JSONObject data = loadJsonObject(defaultPrefsName, sdkPrefsName);
            if (data != null && !TextUtils.isEmpty(data.optString("POWER_MODE_SIMULATE_GOALS_NAMES", ""))) {
                jObject = new JSONObject(data.optString("POWER_MODE_SIMULATE_GOALS_NAMES", ""));
            }
            if (jObject != null) {
                Iterator<String> iter = jObject.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    if (jObject.opt(key) instanceof String) {
                        goalNames.put(Long.valueOf(key), (String) jObject.opt(key));
                    }
                }
            }
            return goalNames;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return null;
    }

    /**
     * Writing null removes the field from the stored JSON.
     */
    public void removeDefault(String key, String objectKey) {
        try {
            putDefaultValue(key, objectKey, null);
        } catch (Exception e) {
            Logger.logError(String.format("Failed to remove String : %s : %s , %s ", key, objectKey, e.getMessage()));
        }
    }

    public void clearGoalNames() {
        try {
            removeDefault(sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Clears the whole prefs file named by the simulated device id, then resolves userId again.
     */
    public void clearSimulateData() {
        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            try {
                SharedPreferences sp = context.getSharedPreferences(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = sp.edit();
                edit.clear();
                edit.commit();
                initUserId();
            } catch (Exception e) {
                Logger.logError("failed to clean simulate sp " + e.getMessage());
            }
        }
    }
}
