package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The "icon" of a button's style: the image shown on the button, where it sits and its accessibility label.
 */
public class IconStyle {
    private final String imageName;
    private final String position;
    private final String accessibilityLabel;

    public IconStyle(JSONObject json) {
        imageName = json.optString("url");
        position = json.optString("position", "left");
        accessibilityLabel = json.optString("accessibilityLabel");
    }

    public String getImageName() {
        return imageName;
    }

    public String getPosition() {
        return position;
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }
}
