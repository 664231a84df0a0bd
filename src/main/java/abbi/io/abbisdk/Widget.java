/*
 * Base model of a widget parsed from a JSON definition: style, type, text, links, call-to-action
 * data, base64 rich text and translatable fields, with the eventId stored as its time. Subclasses
 * call the JSON constructor first and extend toJson, which writes the fields back except uuid and
 * time.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class Widget {
    private JSONObject style;
    private String type;
    private String elementId;
    private String text;
    private JSONObject richText;
    private String url;
    private String uri;
    private String redirectDismissRegex;
    private String cta;
    private String uuid;
    private long ctaId;
    private long time;
    private JSONObject translatableFields;

    // Copies every field except the uuid
    public Widget(Widget other){
        // Style, rich text and translatable fields are shared by reference with other, so changes
        // to those objects show in both.
        this.style = other.getStyle();
        this.type = other.getType();
        this.elementId = other.getElementId();
        this.text = other.getText();
        this.url = other.getUrl();
        this.uri = other.getUri();
        this.redirectDismissRegex = other.getRedirectDismissRegex();
        this.cta = other.getCta();
        this.richText = other.getRichText();
        this.ctaId = other.getCtaId();
        this.time = other.getTime();
        this.translatableFields = other.getTranslatableFields();
    }

    public Widget(final JSONObject jsonObject, long eventId){
        this.style = jsonObject.optJSONObject("style");
        // Missing keys read as empty strings and a missing cta_id as 0; style and
        // translatableFields can be null.
        this.type = jsonObject.optString("type");
        this.elementId = jsonObject.optString("elementid");
        this.text = jsonObject.optString("text");
        this.url = jsonObject.optString("url");
        this.uri = jsonObject.optString("uri");
        this.redirectDismissRegex = jsonObject.optString("redirect_dismiss_regex");
        this.cta = jsonObject.optString("cta");
        this.ctaId = jsonObject.optLong("cta_id");
        // The richtext value is base64 decoded here; toJson checks the result for null before
        // encoding.
        this.richText = ViewUtils.decodeBase64Json(jsonObject.optString("richtext"));
        this.uuid = jsonObject.optString("uuid");
        this.translatableFields = jsonObject.optJSONObject("translatableFields");

        // The time is the eventId, not read from JSON; setTime can replace it.
        this.time = eventId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCtaId(long ctaId){
        this.ctaId = ctaId;
    }

    public void setText(String text){
        this.text = text;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so a null style or
            // translatableFields leaves no entry.
            json.put("style", style);
            json.put("type", type);
            json.put("elementid", elementId);
            json.put("text", text);
            json.put("url", url);
            json.put("uri", uri);
            json.put("redirect_dismiss_regex", redirectDismissRegex);
            json.put("cta", cta);
            json.put("cta_id", ctaId);
            if(richText != null) {
                // Written under rtf, not the richtext key it was read from.
                json.put("rtf", ViewUtils.base64Encode(richText.toString()));
            }
            json.put("translatableFields", translatableFields);
        } catch(Exception ex) {
            // A failed put is logged and the partly filled object is still returned.
            Logger.logError("JSONException: " + ex.getMessage());
        }
        return json;
    }

    public JSONObject getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public String getElementId() {
        return elementId;
    }

    public String getText() {
        return text;
    }

    public JSONObject getRichText() { return richText; }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public String getRedirectDismissRegex() {
        return redirectDismissRegex;
    }

    public String getCta() {
        return cta;
    }
    
    public String getUuid() { return uuid; }

    public long getCtaId() { return ctaId; }

    public long getTime() { return time; }

    public JSONObject getTranslatableFields() {
        return translatableFields;
    }

    public void clearTranslatableFields(){
        // Afterwards toJson leaves out translatableFields, since a null put drops the key.
        translatableFields = null;
    }
}
