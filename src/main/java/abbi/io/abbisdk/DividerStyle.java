package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The "divider" of a list's style: whether the rows are separated by a line, and its color.
 */
public class DividerStyle {
    private final boolean enabled;
    private final String color;

    public DividerStyle(JSONObject json) {
        enabled = json.optBoolean("enabled", true);
        color = json.optString("color", "#DDDDDD");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getColor() {
        return color;
    }
}
