package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A launcher: a campaign shown as a button the user can drag ("mode" "drag" lets it be dropped on a
 * close circle; "axis" says along which axes it stays where it is dropped). Its last position is kept,
 * in percent of the screen.
 */
public class LauncherPromotion extends PromotionStep2 {
    private String axis;
    private String mode;
    private float x;
    private float y;

    public LauncherPromotion(JSONObject json, int modelVersion, long promoId) {
        super(json, modelVersion, promoId);
        axis = json.optString("axis", "none");
        mode = json.optString("mode");
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
    }

    public String getAxis() {
        return axis;
    }

    public String getMode() {
        return mode;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("axis", axis);
            json.put("mode", mode);
            json.put("x", x);
            json.put("y", y);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }
}
