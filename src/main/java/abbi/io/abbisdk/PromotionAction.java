/*
 * Reads an action, a type and a call-to-action string from a JSON object, and writes the same
 * three keys back out through toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PromotionAction {

  private String action;
  private String type;
  private String cta;

  public PromotionAction(JSONObject jo) {
    try {
      this.action = jo.optString("action");
      this.type = jo.optString("type");
      this.cta = jo.optString("cta");
    } catch (Exception e) {
      Logger.logError("WMPromotionsActionsObject " + e.getMessage());
    }
  }

  public JSONObject toJson() {
    JSONObject obj = new JSONObject();
    // JSONObject.put with a null value removes the key, so fields left null by a failed parse are
    // absent from the output rather than written as null.
    try {
      obj.put("action", this.action);
      obj.put("type", this.type);
      obj.put("cta", this.cta);

    } catch (JSONException e) {
      Logger.logError("JSONException: " + e.getMessage());
    }

    return obj;
  }

  public String getAction() {
    return action;
  }

  public String getType() {
    return type;
  }

  public String getCta() {
    return cta;
  }
}
