/*
 * Holds a name, a data string and an id read from a JSON object, and turns a JSON array of such
 * objects into a list of these holders.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NamedData {
    private String name;
    private String data;
    private String itemId;

    public NamedData() {
    }

    /**
     * optString gives an empty string for a missing key, so after a successful parse the three
     * fields are not null; a null jo throws inside the try, is logged, and leaves all fields null.
     */
    public NamedData(JSONObject jo) {
        try {
            this.name = jo.optString("name");
            this.data = jo.optString("data");
            this.itemId = jo.optString("id");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    // Returns null if the array is null or cannot be fully parsed.
    public static List<NamedData> parseList(JSONArray ja) {
        List<NamedData> list = null;
        if (ja == null)
            return list;
        try {
            // Entries are collected in a separate list that is published only after the loop ends,
            // so one entry that is not an object (getJSONObject throws) discards every earlier
            // entry; an empty array yields an empty list.
            List<NamedData> parsed = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                parsed.add(new NamedData(jo));
            }
            list = parsed;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
