/*
 * A lazily created singleton that reads and writes string values through PromoStore's default
 * store, under PromoStore.sdkPrefsName. put is the same as save, and load and getJson are the same
 * as loadJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The SDK's cached configuration (app definition, campaign data and content, translations,
 * power-mode token): strings kept in the SDK's default store under {@link PromoStore#sdkPrefsName}.
 */
public class ConfigStore {

    private static ConfigStore instance;

    private ConfigStore() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public void save(String key, String value) {
        PromoStore.getInstance().putDefaultValue(PromoStore.sdkPrefsName, key, value);
    }

    public void put(String key, String value) {
        save(key, value);
    }

    public String getString(String key) {
        return PromoStore.getInstance().getDefaultString(PromoStore.sdkPrefsName, key);
    }

    public JSONObject loadJson(String key) {
        String value = getString(key);
        // A missing, empty or unparsable value all give null, and only the last is logged with its
        // key, so callers cannot tell the cases apart.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            Logger.logError("stored %s is not json: %s", key, e.getMessage());
            return null;
        }
    }

    public JSONObject load(String key) {
        return loadJson(key);
    }

    public JSONObject getJson(String key) {
        return loadJson(key);
    }

    public void remove(String key) {
        PromoStore.getInstance().removeDefault(PromoStore.sdkPrefsName, key);
    }
}
