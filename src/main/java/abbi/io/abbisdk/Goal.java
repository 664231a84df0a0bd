package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A goal of the app as the server lists it: id, name, type ("RBG" for a rule-based goal) and whether
 * it is enabled; selected when picked in power mode.
 */
public class Goal {
    private String id;
    private String name;
    private String type;
    private boolean enabled;
    private boolean selected;

    public Goal() {
    }

    public Goal(JSONObject jo) {
        if (jo != null) {
            id = jo.optString("id");
            name = jo.optString("name");
            type = jo.optString("type");
            enabled = jo.optBoolean("enabled", true);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
