/*
 * Holds click settings read from a JSON object and writes them back under the same keys (enabled,
 * delay, paused, tap_effect), so a toJson result can be passed back into the constructor.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ClickConfig {
    private boolean enabled;
    private int delay;
    private boolean tapEffect;
    private boolean paused;

    /**
     * Missing boolean keys read as false and a missing delay as 400. A null json throws inside the
     * try, is logged, and leaves every field at its Java default, so delay is 0.
     */
    public ClickConfig(JSONObject json) {
        try {
            this.enabled = json.optBoolean("enabled");
            this.delay = json.optInt("delay", 400);
            this.tapEffect = json.optBoolean("tap_effect");
            this.paused = json.optBoolean("paused");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isTapEffect() {
        return tapEffect;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("enabled", enabled);
            jsonObject.put("delay", delay);
            jsonObject.put("paused", paused);
            jsonObject.put("tap_effect", tapEffect);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return jsonObject;
    }
}
