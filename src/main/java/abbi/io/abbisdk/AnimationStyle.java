package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * How a campaign or step appears and goes: type 0 fade, 1 slide, -1 none; a slide comes from side
 * 0 left, 1 top, 2 right, 3 bottom or 4 auto (chosen from the view's position).
 */
public class AnimationStyle {
    private int type = 0;
    private int side = 4;

    public AnimationStyle() {
    }

    public AnimationStyle(JSONObject json) {
        // A number is taken as the type code as is. A name is matched without case, and any
        // unknown name falls back to fade (0). With no "type" key the default, fade, stays.
        Object typeValue = json.opt("type");
        if (typeValue instanceof Number) {
            type = ((Number) typeValue).intValue();
        } else if (typeValue != null) {
            switch (typeValue.toString().toLowerCase()) {
                case "none":
                    type = -1;
                    break;
                case "slide":
                    type = 1;
                    break;
                case "fade":
                default:
                    type = 0;
                    break;
            }
        }

        // "side" wins when both keys are present. Unknown side names become auto (4), and with
        // neither key the side stays auto.
        Object sideValue = json.has("side") ? json.opt("side") : json.opt("direction");
        if (sideValue instanceof Number) {
            side = ((Number) sideValue).intValue();
        } else if (sideValue != null) {
            switch (sideValue.toString().toLowerCase()) {
                case "left":
                    side = 0;
                    break;
                case "top":
                    side = 1;
                    break;
                case "right":
                    side = 2;
                    break;
                case "bottom":
                    side = 3;
                    break;
                default:
                    side = 4;
                    break;
            }
        }
    }

    public int getType() {
        return type;
    }

    public int getSide() {
        return side;
    }

    /**
     * Writes the numeric codes, so reading this JSON back goes through the Number branches and
     * gives the same values.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("side", side);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }
}
