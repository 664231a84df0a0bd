/*
 * Reads the element-matching ignore flags and text pattern from JSON and writes them back under
 * "ignore_options". The constructor takes either a wrapper holding "ignore_options" or the flags
 * at top level. IgnoreOptions holds the parsed values, and toJson writes only the snake_case keys
 * inside "ignore_options", so parsing its output again takes the wrapper branch.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Options used when an element is looked for on screen (the app's "fe_flags", or an element's own
 * "options"): which of the captured id, text and type to ignore, and a pattern the text must match.
 */
public class MatchOptions {

    private final IgnoreOptions ignoreOptions;

    public MatchOptions(JSONObject json) {
        if (json == null) {
            // A null json leaves ignoreOptions null, and toJson then returns an empty object.
            ignoreOptions = null;
        } else {
            JSONObject ignore = json.optJSONObject("ignore_options");
            // Without "ignore_options" the same object is read for the flags, so
            // {"ignore_id":true} and {"ignore_options":{"ignore_id":true}} give the same result.
            ignoreOptions = new IgnoreOptions(ignore != null ? ignore : json);
        }
    }

    public IgnoreOptions getIgnoreOptions() {
        return ignoreOptions;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (ignoreOptions != null) {
                JSONObject ignore = new JSONObject();
                ignore.put("ignore_id", ignoreOptions.ignoreId);
                ignore.put("ignore_text", ignoreOptions.ignoreText);
                ignore.put("ignore_type", ignoreOptions.ignoreType);
                ignore.put("identify_by_text", ignoreOptions.identifyByText);
                ignore.put("text_pattern", ignoreOptions.textPattern);
                json.put("ignore_options", ignore);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public static class IgnoreOptions {
        private final boolean ignoreId;
        private final boolean ignoreText;
        private final boolean ignoreType;
        private final boolean identifyByText;
        private final String textPattern;

        IgnoreOptions(JSONObject json) {
            // The snake_case key wins. The "IsIgnoreId"-style key is read only as the fallback
            // when the snake_case key is missing, and false results when both are missing.
            ignoreId = json.optBoolean("ignore_id", json.optBoolean("IsIgnoreId", false));
            ignoreText = json.optBoolean("ignore_text", json.optBoolean("IsIgnoreText", false));
            ignoreType = json.optBoolean("ignore_type", json.optBoolean("IsIgnoreType", false));
            identifyByText = json.optBoolean("identify_by_text", json.optBoolean("IsIdentifyByText", false));
            // The pattern is null, not an empty string, when the key is absent.
            textPattern = json.optString("text_pattern", null);
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public boolean isIgnoreType() {
            return ignoreType;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }

        public String getTextPattern() {
            return textPattern;
        }
    }
}
