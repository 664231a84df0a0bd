/*
 * Reads a step component from JSON or from given values, and writes it back with toJson under the
 * same keys: elementid, type, canvas and active. The type is written by its lowercase wire name.
 * It is read back case-insensitively from either that name or the enum constant's name. Only the
 * active flag can change after construction.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One component of a campaign step: what it is (promotion body, tooltip, mask, back cover, scroll),
 * the element it is bound to and the index of its canvas (the ComponentData holding its style and widgets).
 */
public class Component {

    public enum ComponentType {
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_SCROLL("scroll");

        private final String name;

        ComponentType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        static ComponentType fromName(String name) {
            for (ComponentType type : values()) {
                // Either form matches, ignoring case: "Tooltip" and "COMPONENT_TYPE_TOOLTIP" both
                // give the tooltip type.
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // An unknown or empty name gives null, which the component keeps as its type.
            return null;
        }
    }

    private long elementId;
    private ComponentType type;
    private int canvasIndex;
    private boolean active;

    public Component(JSONObject json) {
        // Missing keys give 0 for the element and canvas index, while active defaults to true.
        this.elementId = json.optLong("elementid");
        this.type = ComponentType.fromName(json.optString("type"));
        this.canvasIndex = json.optInt("canvas");
        this.active = json.optBoolean("active", true);
    }

    public Component(long elementId, ComponentType type, int canvasIndex, boolean active) {
        this.elementId = elementId;
        this.type = type;
        this.canvasIndex = canvasIndex;
        this.active = active;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("elementid", elementId);
            // With org.json, putting null removes the key, so a component without a type is
            // written with no "type" key and reads back with a null type.
            json.put("type", type != null ? type.getName() : null);
            json.put("canvas", canvasIndex);
            json.put("active", active);
        } catch (Exception e) {
            // A failed put is logged, and the object built so far is still returned.
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public long getElementId() {
        return elementId;
    }

    public ComponentType getType() {
        return type;
    }

    public int getCanvasIndex() {
        return canvasIndex;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
