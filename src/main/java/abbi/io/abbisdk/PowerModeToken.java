/*
 * Holds one Power Mode login session in memory and keeps the raw login response in ConfigStore
 * under POWER_MODE_TOKEN. parseLogin fills the token, SDK URLs and timestamps from a login JSON
 * and then saves that JSON. loadToken returns the stored JSON without touching any fields. Passing
 * that JSON back to parseLogin restores the fields, but it also saves the JSON again and resets
 * receivedAt. User name, email and the enabled flag are set only by callers and are not stored.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds token state and logic
 */
public class PowerModeToken {

    private String userName;
    private String userEmail;
    private String token;
    private String captureUrl;
    private String appId;
    private String appUrl;
    private String integrationUrl;
    private long loginTime;
    private boolean powerModeEnabled = false;
    /**
     * Wall-clock time of the last parseLogin. It stays 0 until then, so getTokenAge before any
     * parse equals the current epoch millis.
     */
    private long receivedAt; // timestamp

    private void saveToken(JSONObject token) {
        try {
            String tokenString = token.toString();
            if (!TextUtils.isEmpty(tokenString)) {
                ConfigStore.getInstance().put("POWER_MODE_TOKEN", tokenString);
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public String getUserName() {
        return userName;
    }

    public void parseLogin(JSONObject json) {
        try {
            token = json.optString("token");
            // A missing "user" key throws here, and a missing "sdk" object gives null and then a
            // NullPointerException below. In either case the catch logs it, token keeps its new
            // value, the other fields keep their old values and nothing is saved.
            JSONObject sdkConfig = json.getJSONObject("user").optJSONObject("sdk");
            captureUrl = sdkConfig.optString("capture_url");
            // Adds the token as an auth parameter when the URL lacks one: "cap?x=1" with token
            // "abc" becomes "cap?x=1&auth=abc". A missing capture_url yields "", which becomes
            // just "&auth=abc".
            if (!captureUrl.contains("auth=")) {
                captureUrl += "&auth=" + token;
            }
            appId = sdkConfig.optString("app_id");
            appUrl = sdkConfig.optString("app_url", null);
            integrationUrl = sdkConfig.optString("integration_url", null);
            loginTime = json.optLong("login_time");
            receivedAt = System.currentTimeMillis();

            saveToken(json);
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public void setUserEmail(String email) {
        this.userEmail = email;
    }

    public void setPowerModeEnabled(boolean enabled) {
        this.powerModeEnabled = enabled;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return this.token;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getCaptureUrl() {
        return this.captureUrl;
    }

    public String getAppUrl() { return this.appUrl; }

    public String getIntegrationUrl() { return this.integrationUrl; }

    public boolean isPowerModeEnabled() {
        return powerModeEnabled;
    }

    public JSONObject loadToken() {
        try {
            return ConfigStore.getInstance().getJson("POWER_MODE_TOKEN");
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
            return null;
        }
    }

    public void clearToken() {
        try {
            ConfigStore.getInstance().remove("POWER_MODE_TOKEN");
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public long getLoginTime() {
        return this.loginTime;
    }

    public long getTokenAge() {
        return System.currentTimeMillis() - receivedAt;
    }
}
