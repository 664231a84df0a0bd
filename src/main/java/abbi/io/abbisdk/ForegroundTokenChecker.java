/*
 * When a foreground broadcast arrives while the SDK state is active, reads the stored power-mode
 * token and checks it with a who-am-I request. If that check fails, a token-expired broadcast is
 * sent for other listeners to handle. Constructing an instance registers it, so no further setup
 * is needed.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

public class ForegroundTokenChecker implements BroadcastHub.BroadcastListener {

    public ForegroundTokenChecker() {
        BroadcastHub.getInstance().register(this,"walkme.sdk.IS_APP_FOREGROUND");
    }

    private void checkTokenLiveness(String token) {
        PromotionApi api = new PromotionApi();
        api.fetchWhoAmI(new PromotionApi.WhoAmICallback() {
            @Override
            public void onSuccess() {
                // Token is good.
                Logger.logDebug("Token is alive!");
            }

            @Override
            public void onFailure() {
                // oh noes, token is dead
                BroadcastHub.getInstance().send("BUS_KEY_TOKEN_EXPIRED", null);
            }
        },token);
    }

    @Override
    public void onBroadcast(String key, Bundle data) {
        if ("walkme.sdk.IS_APP_FOREGROUND".equals(key)) {
            // Any exception here, for example from a null bundle, is logged rather than thrown.
            try {
                boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND");

                if(isForeground && StateManager.getInstance().isActive()) {
                    ConfigStore config = ConfigStore.getInstance();
                    JSONObject dat = config.getJson("POWER_MODE_TOKEN");

                    String token = dat.optString("token");
                    checkTokenLiveness(token);
                }

            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }
}
