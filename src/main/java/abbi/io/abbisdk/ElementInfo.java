/*
 * Parses a JSON element report into screen geometry, display properties and a matching
 * description, and can serialize the key and description again. The constructor reads the report,
 * parseRect turns frame strings into pixel rectangles offset by a screen location, and mergeJson
 * stamps the matching option flags onto the element's own description. applyOptions later stamps
 * the flags again from MatchOptions, so a non-null desc carries the latest option set.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementInfo {

    private String key;
    private String desc;
    /**
     * Option flags merged into each description. applyOptions replaces the three booleans, and
     * StepSensitivity and IgnorePosition stay 1 either way.
     */
    private String defaultOptions = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";
    private RectF frame;
    private RectF scrollParentRect;
    private String label;
    private String type;
    private int visibleState = View.VISIBLE;

    /**
     * A parse failure is only logged. Fields set before the failure keep their values, and the
     * rest stay null or at their defaults.
     */
    public ElementInfo(String elemInfo, int[] location) {
        try {
            JSONObject elem = new JSONObject(elemInfo);
            key = elem.optString("elemKey");
            frame = parseRect(elem.optString("elemFrame"), location);
            scrollParentRect = parseRect(elem.optString("scrollParentRect"), location);
            // An empty elemDesc yields a null desc. Otherwise the default option keys overwrite
            // same-named keys from the element.
            desc = mergeJson(elem.optString("elemDesc"), defaultOptions);
            JSONObject props = elem.optJSONObject("elemProps");
            if (props != null) {
                label = props.optString("label");
                type = props.optString("type");
            }
            // translate the reported visibility state into an Android view visibility
            switch (elem.optInt("visibleState")) {
                // A missing visibleState reads as 0 and so becomes INVISIBLE. Values other than
                // -1, 0 and 1 leave the VISIBLE default.
                case -1:
                    visibleState = View.GONE;
                    break;
                case 0:
                    visibleState = View.INVISIBLE;
                    break;
                case 1:
                    visibleState = View.VISIBLE;
                    break;
            }
        } catch (Exception e) {
            Logger.logDebug(e.toString());
        }
    }

    /**
     * Expects x, y, width and height separated only by braces and commas with no spaces, e.g.
     * "{{10,20},{100,50}}" becomes "10 20 100 50". Each number is truncated to int, passed through
     * ViewUtils2.dpToPx, and x and y are shifted by location. With location {5,7}, left =
     * dpToPx(10)+5 and right = left+dpToPx(100). Null or empty input, fewer than four tokens, or
     * an empty token gives null.
     */
    public static RectF parseRect(String rects, int[] location) {
        if (rects == null || rects.isEmpty()) {
            return null;
        }
        try {
            // A null location means no offset.
            if (location == null) {
                location = new int[]{0, 0};
            }
            String clearRect = rects.replace("{", "").replace("}", "").replace(",", " ").replace("\"", "");
            String[] rectStrArray = clearRect.split(" ");
            int x = ViewUtils2.dpToPx((int) Float.parseFloat(rectStrArray[0])) + location[0];
            int y = ViewUtils2.dpToPx((int) Float.parseFloat(rectStrArray[1])) + location[1];
            int width = ViewUtils2.dpToPx((int) Float.parseFloat(rectStrArray[2]));
            int height = ViewUtils2.dpToPx((int) Float.parseFloat(rectStrArray[3]));
            return new RectF(x, y, x + width, y + height);
        } catch (Exception e) {
            return null;

        }
    }

    /**
     * Copies every key of json2 into json1, so json2 wins on clashes. Returns null for an empty
     * json1 or unparsable input.
     */
    private static String mergeJson(String json1, String json2) {
        if (TextUtils.isEmpty(json1)) {
            return null;
        }
        try {
            JSONObject elem = new JSONObject(json1);
            JSONObject jsonDef = new JSONObject(json2);
            for (Iterator<String> iter = jsonDef.keys(); iter.hasNext(); ) {
                String next = iter.next();
                elem.put(next, jsonDef.get(next));
            }
            return elem.toString();
        } catch (Exception e) {
            Logger.logDebug(e.toString());
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Replaces the three boolean flags in both defaultOptions and desc. A null desc stays null
     * because mergeJson returns null on empty input.
     */
    public void applyOptions(MatchOptions.IgnoreOptions options) {
        String currentOption = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}", options.isIgnoreId(), options.isIdentifyByText(), options.isIgnoreText());
        defaultOptions = currentOption;
        desc = mergeJson(desc, currentOption);
    }

    public String getDesc() {
        return desc;
    }

    /**
     * JSONObject.put with a null value removes the name, so a null desc or key is simply absent
     * from the result.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("elemDesc", desc);
            obj.put("elemKey", key);
            return obj;
        } catch (Exception e) {
            Logger.logDebug(e.toString());
            return null;
        }
    }

    public String getLabel() {
        return label;
    }

    public RectF getFrame() {
        return frame;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive match on "input".
     */
    public boolean isInput() {
        return this.type != null && this.type.equals("input");
    }

    public int getVisibleState() {
        return visibleState;
    }

    /** The element is shown on the page. */
    public boolean isPresented() {
        return visibleState == View.VISIBLE;
    }

    /** How the element is named to the user: its label, else its type, else its key. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        return !TextUtils.isEmpty(type) ? type : key;
    }

    /**
     * Unlike toJson, skips empty strings as well as nulls.
     */
    public JSONObject toKeyDescJson() {
        try {
            JSONObject obj = new JSONObject();
            if (!TextUtils.isEmpty(key)) {
                obj.put("elemKey", key);
            }
            if (!TextUtils.isEmpty(desc)) {
                obj.put("elemDesc", desc);
            }
            return obj;
        } catch (Exception e) {
            Logger.logDebug(e.toString());
            return null;
        }
    }
}
