/*
 * Describes one step of an element path as an id, a class name and a child index. It is read from
 * and written to JSON under shared static keys, and two steps are matched by index and class name.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PathNode {
    private static String idKey = "id";
    private static String classNameKey = "classsName";
    private static String indexKey = "index";

    private int id;
    private String className;
    private int index;

    public PathNode(int id, String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    public PathNode(JSONObject json) {
        try {
            // A missing id or index becomes -1, and a missing class name becomes an empty string
            // through optString.
            this.id = json.optInt(idKey, -1);
            this.className = json.optString(classNameKey);
            this.index = json.optInt(indexKey, -1);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(idKey, id);
            // Only a node built with the int constructor can have a null className; in that case
            // the key is omitted.
            if (className != null) {
                json.put(classNameKey, className);
            }
            json.put(indexKey, index);
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public int getIndex() {
        return index;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality ignores id, so nodes with different ids can be equal. A null className on this
        // node throws inside the try, and the result is false.
        if (!(obj instanceof PathNode)) return false;
        try {
            PathNode nodeToCompare = (PathNode) obj;
            return nodeToCompare.getIndex() == getIndex() && getClassName().equals(nodeToCompare.getClassName());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return false;
    }
}
