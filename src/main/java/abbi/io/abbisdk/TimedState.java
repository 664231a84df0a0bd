package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last status of a campaign (the CTA the user chose) and when it was set, or for "maybe later"
 * when it expires.
 */
public class TimedState {
    private String state;
    private Long time;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("state", state);
        json.put("time", time);
        return json;
    }

    public void fromJson(JSONObject json) {
        state = json.optString("state", null);
        time = json.has("time") ? json.optLong("time") : null;
    }
}
