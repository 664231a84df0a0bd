/*
 * Holds the configuration JSON that the SDK was given and reads typed values from it on demand.
 * These values are the median session time, per-promotion data, the session count, the user
 * context and the element map. The session count and median time are cached after the first
 * successful read. Lookup failures are logged and turned into null or empty fallbacks instead of
 * being thrown, so callers must handle missing values.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig
{
    /**
     * Root object with sections such as "app", "promotions" and "user"; every getter reads from it
     * and none of them writes to it.
     */
    private final JSONObject json;
    private String cachedSessionCount;
    private Double cachedMedianTime;

    public AppConfig(JSONObject json)
    {
        this.json = json;
    }

    /**
     * Parses app.sd_median, which is stored as a string, into a Double and caches it. If the key
     * is missing or not numeric, it logs the error and returns null; nothing is cached in that
     * case, so the next call tries the parse again.
     */
    public Double getMedianTime()
    {
        if (cachedMedianTime != null)
        {
            return cachedMedianTime;
        }

        try
        {
            cachedMedianTime =  Double.parseDouble(json.getJSONObject("app").getString("sd_median"));
            return cachedMedianTime;
        } catch (NumberFormatException exception) {
            Logger.logError("getMedianTime() NumberFormatException error: %s", exception.getMessage());
        } catch (JSONException exception) {
            Logger.logError("getMedianTime() JSONException error: %s", exception.getMessage());
        }

        return null;
    }

    /**
     * Promotions are keyed by their id as a string, so a promoId of 42 reads promotions["42"].
     */
    public JSONObject getPromotionData(long promoId)
    {
        try
        {
            return json.getJSONObject("promotions")
                    .getJSONObject(String.valueOf(promoId));
        } catch (JSONException exception) {
            Logger.logError("getPromotionDataById() JSONException error: %s", exception.getMessage());
        }

        // Returns an empty object rather than null when the id or the "promotions" section is
        // absent, so callers can chain opt* reads safely.
        return new JSONObject();
    }


    public String getSessionCount()
    {
        if (cachedSessionCount != null)
        {
            return cachedSessionCount;
        }

        try {
            cachedSessionCount = json.getJSONObject("user")
                    .getString("SESSION_CNT");
            return cachedSessionCount;
        } catch (JSONException exception) {
            Logger.logError("getSessionCNT() JSONException error: %s", exception.getMessage());
        }

        // Reached only on failure, where the cache is still null, so this returns null.
        return cachedSessionCount;
    }
    /**
     * The user's context sent with the campaigns (session counts, goals, ...), given to the element
     * states under {@link #getContextKey()}.
     */
    public JSONObject getContextData() {
        return json.optJSONObject("user");
    }

    public String getContextKey() {
        return "user";
    }

    /**
     * If "app" is missing, getJSONObject throws; the error is caught and logged, and the method
     * returns null, the same as when "elements" is absent.
     */
    public JSONObject getElements() {
        try {
            if (json.getJSONObject("app").optJSONObject("elements") != null) {
                return json.getJSONObject("app").optJSONObject("elements");
            }
        } catch (Exception exception) {
            Logger.logError("getElements() JSONException error: %s", exception.getMessage());
        }
        return null;
    }

    /**
     * Collects, from every promotion that has a filter, the interacted elements that ViewUtils
     * extracts from its expression. Any exception ends the whole loop, and the list gathered so
     * far is returned.
     */
    public List getFilterExpressions()
    {
        List filterExpressions = new ArrayList();
        try
        {
            JSONObject promotions = json.getJSONObject("promotions");

            Iterator<String> iterator = promotions.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject promotion = promotions.optJSONObject(key);
                JSONObject filters = promotion.optJSONObject("filter");
                if (filters != null) {
                    String expression = filters.optString("expression");
                    filterExpressions.addAll(ViewUtils.extractInteractedElements(expression));
                }
            }
        } catch (Exception exception) {
            Logger.logError("getPromotionDataById() JSONException error: %s", exception.getMessage());
        }

        return filterExpressions;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
