/*
 * Holds one captured element: its server id, label and automation id, a CaptureContext parsed from
 * the server's "data", and the MatchOptions used to match it. The JSON constructor reads the
 * server form, and toJson writes it back with the context as a JSON string under "data"; match
 * options are not written. When no options are given, the constructors take the feature flags of
 * the current app data, which may be null.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A captured app element: its id and label on the server, the capture context (how to find it on
 * screen: id, type, text, path, web description...) and the options used when matching it.
 */
public class ElementData {
    private String elementId;
    private String label;
    private String automationId;
    private CaptureContext captureContext;
    private MatchOptions matchOptions;

    public ElementData() {
        this.matchOptions = defaultMatchOptions();
    }

    /**
     * Copies field by field. The context and options objects are shared with the original rather
     * than duplicated, so changes made inside them show in both. A null source gives an empty
     * element with default options.
     */
    public ElementData(ElementData other) {
        if (other != null) {
            this.elementId = other.elementId;
            this.label = other.label;
            this.automationId = other.automationId;
            this.captureContext = other.captureContext;
            this.matchOptions = other.matchOptions;
        } else {
            this.matchOptions = defaultMatchOptions();
        }
    }

    public ElementData(CaptureContext captureContext, MatchOptions matchOptions) {
        this.captureContext = captureContext;
        this.matchOptions = matchOptions;
    }

    /**
     * @param json an element as the server sends it: "_id" (or "elementid"), "label", "automation_id",
     *             "data" (the capture context, as a JSON string or object) and optional "options".
     */
    public ElementData(JSONObject json) {
        if (json == null) {
            this.matchOptions = defaultMatchOptions();
            return;
        }
        try {
            // "_id" wins when present; otherwise "elementid" is used, or null when it is missing.
            // A missing label becomes the empty string, which is what optString returns.
            this.elementId = json.has("_id") ? json.optString("_id") : json.optString("elementid", null);
            this.label = json.optString("label");
            this.automationId = json.optString("automation_id", null);

            // "data" may arrive as a nested object or as a JSON string; an empty string or the
            // literal "null" leaves the context null.
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                String dataString = json.optString("data", null);
                if (!TextUtils.isEmpty(dataString) && !dataString.equals("null")) {
                    data = new JSONObject(dataString);
                }
            }
            if (data != null) {
                this.captureContext = new CaptureContext(data);
            }

            JSONObject options = json.optJSONObject("options");
            this.matchOptions = options != null ? new MatchOptions(options) : defaultMatchOptions();
        } catch (Exception e) {
            Logger.logError("Couldn't parse element data: " + e.getMessage());
        }
    }

    /**
     * Null when no app data is loaded yet or reading it fails.
     */
    private static MatchOptions defaultMatchOptions() {
        try {
            AppDefinition appData = EventManager.getInstance().getAppData();
            return appData != null ? appData.getFeFlags() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so missing fields are simply absent from
            // the output.
            json.put("_id", elementId);
            json.put("label", label);
            json.put("automation_id", automationId);
            json.put("data", captureContext != null ? captureContext.toJson().toString() : null);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public String getElementId() {
        return elementId;
    }

    public String getLabel() {
        return label;
    }

    public String getAutomationId() {
        return automationId;
    }

    public CaptureContext getCaptureContext() {
        return captureContext;
    }

    public void setCaptureContext(CaptureContext captureContext) {
        this.captureContext = captureContext;
    }

    public MatchOptions getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(MatchOptions matchOptions) {
        this.matchOptions = matchOptions;
    }

    @Override
    public String toString() {
        return "ElementData{id=" + elementId + ", label=" + label + ", context=" + captureContext + "}";
    }
}
