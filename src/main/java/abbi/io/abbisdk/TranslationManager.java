package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds the translations of the user's language (fetched from the app's multi-language address) and gives
 * a widget's text in it. A widget's "translatableFields" maps each of its fields ("text", "accessibilityLabel",
 * ...) to the id of its translation.
 */
public class TranslationManager {
    private static TranslationManager instance;
    private JSONObject translations;

    private TranslationManager() {
    }

    public static synchronized TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }

    public synchronized void loadTranslations(JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject data = json.optJSONObject("data");
        translations = data != null ? data : json;
    }

    public void loadTranslations(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            loadTranslations(new JSONObject(json));
        } catch (Exception e) {
            Logger.logError("Failed to read the stored translations: " + e.getMessage());
        }
    }

    /**
     * The translation of a widget's field, or null when it has none (the caller then keeps the field's text).
     */
    public synchronized String translate(JSONObject translatableFields, String field) {
        if (translatableFields == null || translations == null) {
            return null;
        }
        String id = translatableFields.optString(field);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String translation = translations.optString(id);
        return TextUtils.isEmpty(translation) ? null : translation;
    }
}
