package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A campaign label (tip) of the app: its id and the label's data from the server.
 */
public class CampaignLabel {
    private final String id;
    private final JSONObject data;

    public CampaignLabel(String id, JSONObject data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return data != null ? data.optString("name") : null;
    }
}
