/*
 * Holds the settings of one target element in a step and writes them back out. The element is
 * filled from its JSON object, copied from another element, or edited through setters, and toJson
 * and getSettings produce the outgoing JSON. The JSON constructor reads each key with a fallback.
 * The copy constructor builds new element data but shares the other values. getSettings and
 * setSettings round-trip the step options under the element JSON keys. Swipe sensitivity is kept
 * as 100 minus the JSON value and turned back on each write.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class Element {
    private String type, action, cta, capturePosition, label, uuid;
    private String swipeDirection;
    private long elementId;
    private int ctaId;
    private ElementData elementData;
    private boolean isHybrid;
    private boolean inputAutoFocus;
    private boolean skippable;
    private boolean ignoreScreen;
    // Stored inverted: 100 minus the value found in JSON
    private int swipeSensitivity;
    /**
     * The three flags start as true and are read from the matching keys of next_step_trigger; the
     * copy constructor, getSettings and setSettings carry them along.
     */
    private boolean triggersOnKeyboardClose = true, triggersOnFocusLost = true, triggersOnKeyboardEnter = true;
    // what the editor customized on the step's element ("custom_data", "custom_style")
    private JSONObject customData, customStyle;


    /**
     * Builds a new ElementData from the source's. Strings and flags are copied as values, but
     * customData and customStyle take the same JSONObject references the source returns, so
     * editing one of those objects changes both elements.
     */
    public Element(Element element) {
        this.elementData = new ElementData(element.getElementData());
        this.label = element.getLabel();
        this.type = element.getType();
        this.action = element.getAction();
        this.cta = element.getCta();
        this.capturePosition = element.getCapturePosition();
        this.ctaId = element.getCtaId();
        this.elementId = element.getElementId();
        this.isHybrid = element.isHybrid();
        this.inputAutoFocus = element.isInputAutoFocus();
        this.skippable = element.isSkippable();
        this.ignoreScreen = element.isIgnoreScreen();
        this.triggersOnKeyboardClose = element.triggersOnKeyboardCloseFlag();
        this.triggersOnFocusLost = element.triggersOnFocusLostFlag();
        this.triggersOnKeyboardEnter = element.triggersOnKeyboardEnterFlag();
        this.customData = element.getCustomData();
        this.customStyle = element.getCustomStyle();
        this.swipeDirection = element.getSwipeDirection();
        this.swipeSensitivity = element.getSwipeSensitivity();
        this.uuid = element.uuid;
    }

    /**
     * Reads each key with a fallback: missing strings become empty, input_auto_focus defaults to
     * true, swipe_direction to any_side and swipe_sensitivity to 50, which is stored as 50. If
     * anything in the try throws, including building ElementData, the later fields keep their
     * defaults and the error is only logged.
     */
    public Element(JSONObject elementObj, long elementId) {
        try {
            this.elementData = new ElementData(elementObj);
            this.label = elementObj.optString("label");
            this.type = elementObj.optString("type");
            this.action = elementObj.optString("action");
            this.cta = elementObj.optString("cta");
            this.capturePosition = elementObj.optString("capture_position");
            this.ctaId = elementObj.optInt("cta_id");
            this.isHybrid = elementObj.optBoolean("is_hybrid");
            this.inputAutoFocus = elementObj.optBoolean("input_auto_focus", true);
            this.skippable = elementObj.optBoolean("skippable", false);
            this.ignoreScreen = elementObj.optBoolean("ignore_screen", false);
            // Example: a JSON value of 30 is stored as 70, and toJson and getSettings subtract
            // from 100 again to write 30.
            this.swipeSensitivity = 100 - elementObj.optInt("swipe_sensitivity", 50);
            this.swipeDirection = elementObj.optString("swipe_direction", "any_side");
            this.uuid = elementObj.optString("uuid");
            this.customData = elementObj.optJSONObject("custom_data");
            this.customStyle = elementObj.optJSONObject("custom_style");

            JSONObject triggerJson = elementObj.optJSONObject("next_step_trigger");

            // An absent or empty trigger object leaves all three flags true; in a non-empty one,
            // each missing key also counts as true.
            if (triggerJson != null && triggerJson.length() != 0) {
                triggersOnKeyboardClose = triggerJson.optBoolean("keyboard_closed", true);
                triggersOnFocusLost = triggerJson.optBoolean("focus_lost", true);
                triggersOnKeyboardEnter = triggerJson.optBoolean("keyboard_enter_clicked", true);
            }
        } catch (Exception e) {
            Logger.logError("Couldn't parse element object: " + e.toString());
        }
        // Set outside the try, so the id is kept even when parsing fails.
        this.elementId = elementId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Holds the payload's JSON as a string, not a nested object; org.json drops a key that
            // is put with null, so data is absent when there is no payload.
            json.put("data", getPayload() != null ? getPayload().toJson().toString() : null);
            json.put("label", getLabel());
            json.put("type", getType());
            json.put("action", getAction());
            // Swipe keys are written only for swipe actions; ignore_screen and the trigger flags
            // are written by getSettings, not here.
            if (isSwipe()) {
                json.put("swipe_direction", this.swipeDirection);
                // Written as a string here, while getSettings writes the same value as an int.
                json.put("swipe_sensitivity", Integer.toString(100 - this.swipeSensitivity));
            }
            if (this.uuid != null) {
                json.put("uuid", this.uuid);
            }
            json.put("cta", getCta());
            json.put("capture_position", getCapturePosition());
            json.put("cta_id", getCtaId());
            json.put("elementid", getElementId());
            json.put("is_hybrid", isHybrid());
            json.put("input_auto_focus", isInputAutoFocus());
            json.put("skippable", isSkippable());
            if (customData != null) {
                json.put("custom_data", customData);
            }
            if (customStyle != null) {
                json.put("custom_style", customStyle);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    /**
     * Stores the value as given, with no inversion, so callers pass the stored form (100 minus the
     * JSON value).
     */
    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    /**
     * Writes into elementData, so getPayload, getCaptureContext and isValid see this context
     * afterwards.
     */
    public void setPayload(CaptureContext payload) {
        this.elementData.setCaptureContext(payload);
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setSkippable(boolean value) {
        skippable = value;
    }

    public CaptureContext getPayload() {
        // Null when there is no element data or it has no capture context, which makes isValid
        // false.
        return elementData != null ? elementData.getCaptureContext() : null;
    }

    public CaptureContext getCaptureContext() {
        return getPayload();
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCta() {
        return cta;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public long getElementId() {
        return elementId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public ElementData getElementData() {
        return elementData;
    }

    public boolean isInputType() {
        // Requires a non-null action; JSON parsing gives an empty string, not null, when the key
        // is missing.
        return action.equals("input");
    }

    public boolean isSwipe() {
        return action.equals("swipe");
    }

    public boolean isSkippable() {
        return skippable;
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public String getSwipeDirection() {
        return this.swipeDirection;
    }

    public boolean triggersOnKeyboardCloseFlag() {
        return triggersOnKeyboardClose;
    }

    public boolean triggersOnFocusLostFlag() {
        return triggersOnFocusLost;
    }

    public boolean triggersOnKeyboardEnterFlag() {
        return triggersOnKeyboardEnter;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public boolean isHybrid() {
        return isHybrid;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    /** The element can be looked for: it has a capture context. */
    public boolean isValid() {
        return getCaptureContext() != null;
    }

    public boolean isCustomized() {
        // True when either customization object is present, even if that object is empty.
        return customData != null || customStyle != null;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public JSONObject getCustomStyle() {
        return customStyle;
    }

    public void setCustomStyle(JSONObject customStyle) {
        this.customStyle = customStyle;
    }

    /** The step settings of the element, in the keys of the element JSON. */
    public JSONObject getSettings() {
        // Gathers the options setSettings reads, under the element JSON keys; the sensitivity goes
        // back to the JSON scale, so a stored 70 is written as 30.
        JSONObject settings = new JSONObject();
        try {
            settings.put("skippable", skippable);
            settings.put("input_auto_focus", inputAutoFocus);
            settings.put("ignore_screen", ignoreScreen);
            settings.put("swipe_direction", swipeDirection);
            settings.put("swipe_sensitivity", 100 - swipeSensitivity);
            JSONObject trigger = new JSONObject();
            trigger.put("keyboard_closed", triggersOnKeyboardClose);
            trigger.put("focus_lost", triggersOnFocusLost);
            trigger.put("keyboard_enter_clicked", triggersOnKeyboardEnter);
            settings.put("next_step_trigger", trigger);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return settings;
    }

    /**
     * Missing keys keep the current values. The sensitivity fallback is 100 minus the stored
     * value, so subtracting it again returns the same stored number (stored 70, fallback 30,
     * stored 70 again). A null argument changes nothing.
     */
    public void setSettings(JSONObject settings) {
        if (settings == null) {
            return;
        }
        skippable = settings.optBoolean("skippable", skippable);
        inputAutoFocus = settings.optBoolean("input_auto_focus", inputAutoFocus);
        ignoreScreen = settings.optBoolean("ignore_screen", ignoreScreen);
        swipeDirection = settings.optString("swipe_direction", swipeDirection);
        swipeSensitivity = 100 - settings.optInt("swipe_sensitivity", 100 - swipeSensitivity);
        JSONObject trigger = settings.optJSONObject("next_step_trigger");
        // Unlike the other keys, a trigger object that is present, even an empty one, resets each
        // of its missing flags to true rather than keeping the current value.
        if (trigger != null) {
            triggersOnKeyboardClose = trigger.optBoolean("keyboard_closed", true);
            triggersOnFocusLost = trigger.optBoolean("focus_lost", true);
            triggersOnKeyboardEnter = trigger.optBoolean("keyboard_enter_clicked", true);
        }
    }

    /** The options the element is matched with on screen. */
    public MatchOptions getOptions() {
        // Null when there is no element data.
        return elementData != null ? elementData.getMatchOptions() : null;
    }

    public void setOptions(MatchOptions options) {
        // Does nothing when elementData is null.
        if (elementData != null) {
            elementData.setMatchOptions(options);
        }
    }
}
