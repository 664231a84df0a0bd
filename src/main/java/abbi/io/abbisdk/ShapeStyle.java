/*
 * Reads four color strings from an input style's JSON and keeps them unchanged for the input views
 * to read.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The "shape" of an input's style: colors of check boxes, radio buttons and rating items.
 */
public class ShapeStyle {
    private final String primaryColor;
    private final String secondaryColor;
    private final String checkedColor;
    private final String uncheckedColor;

    public ShapeStyle(JSONObject json) {
        // optString gives "" for a missing key, so the getters return an empty string, not null,
        // when a color is absent.
        primaryColor = json.optString("primaryColor");
        secondaryColor = json.optString("secondaryColor");
        checkedColor = json.optString("checkedColor");
        uncheckedColor = json.optString("uncheckedColor");
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getCheckedColor() {
        return checkedColor;
    }

    public String getUncheckedColor() {
        return uncheckedColor;
    }
}
