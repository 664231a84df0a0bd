/*
 * Keeps a user's attributes in memory, copies attributes set through setAttribute or setAttributes
 * into PromoStore under publicAttributeKey, and queues them for sending. The constructor preloads
 * the stored public attributes into attributeMap. getAttribute reads dotted keys from the store
 * and plain keys from the map, falling back to the store. addAttributesTo drains the queue into a
 * copy of a JSON body.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes
{

    // == fields
    public static String publicAttributeKey = "SP_PUBLIC_ATTRIBUTE";
    private static String spPackage = "com.walkme.sp";
    private final Map<String,Object> attributeMap = new HashMap<>();
    /**
     * Attributes set since the last successful addAttributesTo call.
     */
    private final Map<String,Object> pendingAttributes = new HashMap<>();
    private final Map<String,Object> cachedAttributes = new HashMap<>();

    // == constructor
    public UserAttributes() {
        Map<String, ?> attrMap = PromoStore.getInstance().getJsonMap(publicAttributeKey);
        if (attrMap != null) {
            StringBuilder attrBuilder = new StringBuilder();
            attrBuilder.append("List of public user attributes:\n");
            for (String key : attrMap.keySet()) {
                attrBuilder.append("Key: " + key + " ; Value: " + attrMap.get(key) + "\n");
                attributeMap.put(key, attrMap.get(key));
            }
            Logger.logInfo(attrBuilder.toString());
        }
    }


    // == public methods
    public Object getAttribute(String eKey)
    {
        try {
            // For "a.b" the key splits at the first dot into store key "a" and parameter "b". Any
            // exception is logged, and the lookup falls through to the plain-key path below.
            int ind = eKey.indexOf(".");
            if (!TextUtils.isEmpty(eKey) && ind != -1) {
                String key = eKey.substring(0, ind);
                String paramKey = eKey.substring(ind+1);
                return PromoStore.getInstance().getPrefValue(key, paramKey);
            }
        } catch (Exception e) {
            Logger.logError("failed to handle with user's attribute" + e.getMessage());
        }
        // In-memory values take precedence over the store, which is read under the fixed spPackage
        // key.
        return attributeMap.containsKey(eKey)?attributeMap.get(eKey): PromoStore.getInstance().getPrefValue(spPackage, eKey);
    }

    public Map<String,Object> getCachedAttributes (){
        return cachedAttributes;
    }

    public JSONObject addAttributesTo(JSONObject json) throws JSONException {
        if(!pendingAttributes.isEmpty()) {
            // Works on a copy, so the caller's object is left unchanged. Clearing the queue means
            // each attribute is sent once unless it is set again. Returns null when nothing is
            // pending.
            JSONObject body = new JSONObject(json.toString());
            body.put("__attributes__", new JSONObject(pendingAttributes));
            pendingAttributes.clear();
            body.put("type","users");
            return body;
        }
        return null;
    }

    public void setAttribute(String name, Object value){
        attributeMap.put(name,value);
        pendingAttributes.put(name,value);
        PromoStore.getInstance().putValue(publicAttributeKey, name, value);
    }

    public void setAttributes(Map<String, Object> attributes) {
        attributeMap.putAll(attributes);
        pendingAttributes.putAll(attributes);
        for (String key : attributes.keySet()) {
            PromoStore.getInstance().putValue(publicAttributeKey, key, attributes.get(key));
        }
    }

    public Map<String,Object> getAttributeMap(){
        return attributeMap;
    }

    /**
     * Changes memory only: the value is neither queued nor persisted.
     */
    public void putLocalAttribute(String key, Object value) {
        attributeMap.put(key, value);
    }
}
