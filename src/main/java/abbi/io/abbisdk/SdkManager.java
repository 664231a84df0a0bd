/*
 * Keeps one process-wide record of device, app, user and session attributes and serializes it with
 * toJson. The constructor registers for configuration-change broadcasts, runs init to start a
 * session and sample device state, and resolves the user id. On first run it also persists an
 * installation id and creation time through PromoStore. init runs again on onForeground, so the
 * session id, start time and sampled states are refreshed on each foreground. setAppDefinition
 * swaps in the latest AppDefinition and stamps the time that getConfigAge measures from.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkManager implements BroadcastHub.BroadcastListener {

    /**
     * Null until the first getInstance call, and again after clearInstance or while reset runs.
     */
    private static SdkManager instance;
    private long configTime;
    private String osVersion = "-1";
    private String sdkVersion = "-1";
    private String deviceModel;
    private String appVersion;
    private String appName;
    private String isNewUser = "false";
    private String pushEnabled = "false";
    private String installationId = "-1";
    private String sessionId;
    private String appSessionId;
    private long sessionStart;
    private int sessionCount;
    private String locale;
    private String timezone = "-1";
    private String userClass = "-1";
    private volatile String userPdr = "STATIC";
    private String network = "NA";
    /**
     * Holds the hash of NA until a Wi-Fi reading replaces it; non-empty SSIDs are stored only in
     * hashed form.
     */
    private String ssid = StringEncoder.hash("NA");
    private String carrier = "NA";
    private String orientation;
    private double sessionRatio;
    private String locationLat = "-1";
    private String locationLong = "-1";
    private String cameraPermission;
    private String contactsPermission;
    private String locationPermission;
    private String fingerprintState = "not_supported";
    private String wmSdkOrg = "";
    private String accessibilityState = "";

    private String attributeName = "-1";
    private String attributeValue = "-1";
    private String appUserId;
    private final UserAttributes attributes = new UserAttributes();
    /**
     * Starts as an unparsed AppDefinition, so its getters return field defaults until
     * setAppDefinition supplies a parsed one.
     */
    private AppDefinition appDefinition = new AppDefinition();
    private String uid;
    private String bundleId;
    private String powerMode;

    private SdkManager(Context context) {

        try {
            // Registered first so that orientation is refreshed on each configuration change for
            // the life of this instance.
            BroadcastHub.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");

            // init runs before the new-user block so that sessionStart is already set when it is
            // stored as user_creation_ts.
            init();

            appUserId = PromoStore.getInstance().getUserId();

            // A stored app user id wins over ANDROID_ID, and a simulated device id, when
            // configured, wins over both.
            if(TextUtils.isEmpty(appUserId))
            {
                uid = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }else {
                uid = appUserId;
            }

            String deviceId = getSimulatedDeviceId();
            if (deviceId != null) {
                uid = deviceId;
            }

            appSessionId = UUID.randomUUID().toString();

            // Runs on every construction, including each reset.
            PromoStore.getInstance().incrementSessionCounters();

            // An absent installation_id marks the first run: the user is flagged new and a random
            // id and the creation time are stored. Both are then read back, so later runs get the
            // same values.
            if(PromoStore.getInstance().getValue("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                PromoStore.getInstance().putValue("WalkMeUser","installation_id",UUID.randomUUID().toString());
                PromoStore.getInstance().putValue("WalkMeUser","user_creation_ts", sessionStart);
            }

            installationId = (String)PromoStore.getInstance().getValue("WalkMeUser","installation_id");
            userCreationTs = (Long)PromoStore.getInstance().getValue("WalkMeUser","user_creation_ts");


            sdkVersion = "2.0.1";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception innerE) {
                appVersion = "NO VERSION";
            }
            powerMode = getSimulatedPowerMode(); // if null we wont add additional header
            bundleId = context.getPackageName();
            language = (String)PromoStore.getInstance().getValue("WalkMeUser", "language");
            appName = readAppLabel(context);

        } catch (Exception ex) {
            // Any failure stops the remaining setup and leaves later fields at their defaults (for
            // example appName stays null), while the instance is still created.
            Logger.logDebug("ABUserData error. message: %s", ex.getMessage());
        }
    }


    /**
     * Builds a simulate payload when either simulate default is present. For example, promotions
     * "12,34" and no goals give a JSON object with promotion_ids [12,34], action_ids [] and mode
     * simulate, Base64-encoded. Two event ids are tracked only when a payload results; with
     * neither default set, null is returned and nothing is tracked.
     */
    private String getSimulatedPowerMode() {
        Object promotions = PromoStore.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        Object goals = PromoStore.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        if (promotions != null || goals != null) {
            String simulatePayload = buildSimulatePayload(
                    promotions != null ? promotions.toString() : "",
                    goals != null ? goals.toString() : "");
            if (simulatePayload != null) {
                Logger.logInfo("====================== SIMULATE " + " MODE power mode ====================");
                ABBI.trackEventId(9999);
                ABBI.trackEventId(1739);
            }
            return simulatePayload;
        }
        return null;
    }

    private String getSimulatedDeviceId() {
        try {
            // A failure reading the value is logged and reported as null, which callers treat the
            // same as no simulated id.
            return PromoStore.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }


    /**
     * Built on the first call, which requires ABBI.getApp() to already return the application.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    /**
     * Maps ContextCompat's result to approved, not_approved or unknown; unknown also covers any
     * exception.
     */
    private String checkPermission(Context context, String perm) {
        try {
            int res = ContextCompat.checkSelfPermission(context, perm);
            if (res == PackageManager.PERMISSION_GRANTED) {
                return "approved";
            } else if (res == PackageManager.PERMISSION_DENIED) {
                return "not_approved";
            } else {
                return "unknown";
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
            return "unknown";
        }
    }

    private void updateNetworkState(Context context) {
        // Without ACCESS_NETWORK_STATE, network and ssid keep their previous values, initially NA
        // and the hash of NA.
        if (ViewUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            readNetworkInfo(context);
        }
    }


    /**
     * Each comma-separated id must parse as a long; one bad id, as in "12,x", throws
     * NumberFormatException and the whole payload becomes null. Empty strings give empty arrays.
     */
    private String buildSimulatePayload(String promotions, String goals) {
        try {
            JSONObject simulatePayload = new JSONObject();
            JSONArray promotionsJson = new JSONArray();
            if (!TextUtils.isEmpty(promotions)) {
                String[] pIds = promotions.split(",");
                Long[] promotionsId = new Long[pIds.length];
                for (int i = 0; i < pIds.length; i++) {
                    promotionsId[i] = Long.valueOf(pIds[i]);
                    promotionsJson.put(promotionsId[i]);
                }
            }

            JSONArray goalsJson = new JSONArray();
            if (!TextUtils.isEmpty(goals)) {
                String[] gIds = goals.split(",");
                Long[] goalsIds = new Long[gIds.length];
                for (int i = 0; i < gIds.length; i++) {
                    goalsIds[i] = Long.valueOf(gIds[i]);
                    goalsJson.put(goalsIds[i]);
                }
            }

            simulatePayload.put("action_ids", goalsJson);
            simulatePayload.put("promotion_ids", promotionsJson);
            simulatePayload.put("mode", "simulate");

            String simulatePayloadString = simulatePayload.toString();
            try {
                // NO_WRAP keeps the Base64 on one line; if UTF-8 encoding failed, the plain JSON
                // text would be returned instead.
                simulatePayloadString = Base64.encodeToString(simulatePayloadString.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.printException(e);
            }

            return simulatePayloadString;
        } catch (Exception e) {
            Logger.logDebug("parsing error. message: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Drops the current instance and builds a new one at once, so the constructor work repeats.
     * That means a new app session id, incremented session counters and registration of the new
     * instance.
     */
    public static void reset()
    {
        instance = null;
        getInstance();
    }

    /**
     * Unlike reset, leaves the rebuilding to the next getInstance call.
     */
    public static void clearInstance() {
        instance = null;
    }

    private void readNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            if (null != nwInfo) {
                // Wi-Fi sets WIFI and a hash of the SSID with quotes stripped. A null extra info
                // keeps the previous ssid, and an SSID that is empty after stripping is stored
                // empty, not hashed. Mobile sets 3G; any other type leaves network unchanged.
                if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                    String tempSsid = nwInfo.getExtraInfo();
                    if (tempSsid != null) {
                        ssid = tempSsid.replaceAll("\"", "");
                        if (!TextUtils.isEmpty(ssid)) {
                            ssid = StringEncoder.hash(ssid);
                        }
                    }
                } else if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    network = "3G";
                }
            } else {
                // No active network is reported as OFFLINE, while an exception resets the value to
                // NA.
                network = "OFFLINE";
            }
        } catch (Exception e) {
            network = "NA";
            Logger.logError("Failed to Update Network State");
        }
    }

    private void updateFingerprintState(Context context) {
        // Requires the fingerprint or the biometric permission; with neither, fingerprintState
        // stays not_supported.
        if (ViewUtils.hasPermission(context, "android.permission.USE_FINGERPRINT")
                || ViewUtils.hasPermission(context, "android.permission.USE_BIOMETRIC")) {
            readFingerprintState(context);
        }
    }

    private void readFingerprintState(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fm != null) {
                    // Enrolled fingerprints give enabled, and hardware without enrolment gives
                    // disabled. No hardware, a null manager or an API level below M leaves the
                    // previous value.
                    if (fm.hasEnrolledFingerprints()) {
                        fingerprintState = "enabled";
                    } else if (fm.isHardwareDetected()) {
                        fingerprintState = "disabled";
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to check fingerprint state " + e.getMessage());
        }
    }

    /**
     * From KitKat, the result of DataSaverChecker.areNotificationsEnabled becomes "true" or
     * "false"; earlier versions report "unknown". init stores this value as pushEnabled.
     */
    private String readTrackingLimit(Context context) {
        String output;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean enabled = DataSaverChecker.areNotificationsEnabled(context);
            output = enabled ? "true" : "false";
        } else {
            output = "unknown";
        }

        return output;
    }

    private void readPermissionStates(Context context) {
        cameraPermission = checkPermission(context, Manifest.permission.CAMERA);
        contactsPermission = checkPermission(context, Manifest.permission.READ_CONTACTS);
        locationPermission = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void readAccessibilityState(Context context) {
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> accessibilityServices =
                    am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo info : accessibilityServices) {
                // A match on either service id returns enabled at once. No match gives disabled,
                // and a failure such as a missing manager gives unknown.
                if (info.getId().contains("TalkBackService") || info.getId().contains("SelectToSpeakService")) {
                    accessibilityState = "enabled";
                    return;
                }
            }
            accessibilityState = "disabled";
        } catch (Exception e) {
            Logger.logError("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getFingerprintState() {
        return fingerprintState;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public String isPushEnabled() {
        return pushEnabled;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean hasTrackActivityCallback(){
        return appDefinition.hasTrackActivityCallback();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getCameraPermission() {
        return cameraPermission;
    }

    public String getContactsPermission() {
        return contactsPermission;
    }

    public String getLocationPermission() {
        return locationPermission;
    }

    /**
     * Re-reads the accessibility services on every call rather than returning the value cached by
     * init.
     */
    public String checkAccessibility() {
        Context context = ABBI.getApp().getApplicationContext();
        readAccessibilityState(context);
        return accessibilityState;
    }

    public void setSessionRatio(double newRatio) {
        sessionRatio = newRatio;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setAppDefinition(AppDefinition appDef) {
        // Stamps the time of each new definition so that getConfigAge can measure from it.
        configTime = System.currentTimeMillis();
        appDefinition = appDef;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    @Override
    public void onBroadcast(String broadcastKey, Bundle params) {

        try {
            Logger.logDebug("onBroadcastEvent() called with key: %s", broadcastKey);
            // Only the configuration-changed key is acted on; exceptions are logged here and do
            // not propagate to the broadcaster.
            if (broadcastKey.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                updateOrientation();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    public void setAttribute(String name, String value) {
        attributeName = name;
        attributeValue = value;
    }

    /**
     * Takes the app key and secret the SDK was started with (sent as the X-ABBI-KEY header).
     */
    public void configure(String key, String secret) {
        // Stores the pair as attributeName and attributeValue, the same fields that setAttribute
        // writes.
        setAttribute(key, secret);
    }

    /**
     * The app came to the foreground: a new session starts.
     */
    public void onForeground() {
        // init draws a fresh session id and start time, resets sessionCount to 0, rotates
        // CtaTriggerTracker sessions and resamples device state.
        init();
    }

    public void setWmSdkOrg(String partnerName) {
        wmSdkOrg = partnerName;
    }

    public void setAppUserId(String value) {
        // Ignored while a simulated device id is configured, and for empty or unchanged values.
        // Otherwise the new id replaces uid, the user is flagged new, and the existing
        // installation id is written back. sessionStart and the stored user_creation_ts also
        // restart at now, so getSessionDuration counts from this call.
        if(TextUtils.isEmpty(getSimulatedDeviceId())) {
            if (!TextUtils.isEmpty(value) && !value.equals(appUserId)) {
                appUserId = value;
                uid = value;
                PromoStore.getInstance().setUserId(value);
                isNewUser = "true";
                PromoStore.getInstance().putValue("WalkMeUser","installation_id", installationId);
                sessionStart = System.currentTimeMillis();
                PromoStore.getInstance().putValue("WalkMeUser","user_creation_ts", sessionStart);
            }
        }
    }


    public UserAttributes getAttributes(){
        return attributes;
    }

    private String language;
    private long userCreationTs;

    public void setLanguage(String lang){
        language = lang;
        // Persisted so that the constructor can restore it on the next start.
        PromoStore.getInstance().putValue("WalkMeUser", "language", language);
    }

    public JSONObject toJson() {
        // Any exception while filling returns null instead of a partial object. Durations go out
        // as strings in seconds, client_ts as epoch milliseconds, and user_creation_ts as a string
        // of milliseconds.
        JSONObject json = new JSONObject();
        try {

            json.put("uid", uid);
            json.put("device_model", deviceModel);
            json.put("system_name", "Android");
            json.put("osid", osVersion);
            json.put("did", deviceModel);
            json.put("appvid", appVersion);
            json.put("appn", appName);
            json.put("dorien", orientation);
            json.put("locale", locale);
            json.put("sdk_ver", sdkVersion);
            json.put("user_cls", userClass);
            json.put("session_id", sessionId);
            json.put("app_session_id", appSessionId);
            json.put("is_new_user", isNewUser);
            json.put("is_push_enabled", pushEnabled);
            json.put("user_creation_ts", userCreationTs + "");
            json.put("api_ver", UiConstants.sdkVersion);
            json.put("session_duration", String.valueOf(getSessionDuration()));
            json.put("network", network);
            json.put("ssid", getSsid());
            json.put("timezone", timezone);
            json.put("user_pdr", userPdr);
            json.put("location_lat", locationLat);
            json.put("location_long", locationLong);
            json.put("bundle_id", bundleId);
            json.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());

            // send app permissions
            json.put("is_camera_enabled", cameraPermission);
            json.put("is_contacts_enabled", contactsPermission);
            json.put("is_location_enabled", locationPermission);
            json.put("installation_id",installationId);
            json.put("wmSDKOrg", wmSdkOrg);
            json.put("accessibility", accessibilityState);
            json.put("is_biometric_enabled", fingerprintState);

            // Optional keys are added only when set: language and app_user_id when non-empty, and
            // x-abbi-pmode when a simulate payload exists.
            if (!TextUtils.isEmpty(language)) {
                json.put("language", language);
            }

            if(!TextUtils.isEmpty(appUserId)){
                json.put("app_user_id", appUserId);
            }

            if (powerMode != null) {
                json.put("x-abbi-pmode", powerMode);
            }

        } catch (Exception ex) {
            Logger.logDebug("parsing error. message: %s", ex.getMessage());
            return null;
        }
        return json;
    }

    public double getConfigAge() {
        double age = 0;
        // Seconds since setAppDefinition, and 0 if it was never called; for example, 2500 ms later
        // gives 2.5.
        if (configTime > 0) {
            age = (System.currentTimeMillis() - configTime) / 1000d; // in seconds
        }

        return age;
    }


    public double getSessionDuration() {
        double sessDuration = 0;
        // Seconds since sessionStart, which init and setAppUserId reset; 0 while it is unset.
        if (sessionStart > 0) {
            sessDuration = (System.currentTimeMillis() - sessionStart) / 1000d; // in seconds
        }

        return sessDuration;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public long getUserAge(){

        // Returns milliseconds, unlike the second-based ages above. It is measured from the
        // creation time read at construction; setAppUserId updates the stored value but not this
        // field.
        return System.currentTimeMillis() - userCreationTs;
    }

    public void updateOrientation() {

        Context context = ABBI.getApp().getApplicationContext();
        if (context != null) {
            //Read display orientation
            int docOr = context.getResources().getConfiguration().orientation;
            // Only portrait maps to PRT_REG; landscape and undefined orientations both become LSL.
            orientation = (docOr == Configuration.ORIENTATION_PORTRAIT) ? "PRT_REG" : "LSL";
        }
    }

    /**
     * Starts a session: sessionStart is set first, then the trackers rotate and a new session id
     * is drawn before device state is sampled. Called from the constructor and from onForeground.
     */
    public void init() {
        Context context = ABBI.getApp().getApplicationContext();
        sessionStart = System.currentTimeMillis();
        CtaTriggerTracker.getInstance().rotateSessions();
        sessionId = UUID.randomUUID().toString();
        sessionCount = 0;
        locale = Locale.getDefault().toString();
        updateNetworkState(context);
        updateFingerprintState(context);
        pushEnabled = readTrackingLimit(context);
        timezone = java.util.TimeZone.getDefault().getID();
        updateOrientation();
        readPermissionStates(context);
        readAccessibilityState(context);

    }


    public String getUserPdr() {
        // Returns the value wrapped in single quotes, for example 'STATIC'; getCarrier does the
        // same.
        return "'" + userPdr + "'";
    }


    public double getSessionRatio() {
        return sessionRatio;
    }


    public String getUid(){
        return uid;
    }




    public String getAppName() {
        return appName;
    }


    public String getLocale() {
        return locale;
    }


    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;

    }
    public String getTimezone() {
        return timezone;
    }

    public String getNetwork() {
        return network;
    }

    public String getOrientation() {
        // Maps PRT_REG to portrait and anything else to landscape; relies on updateOrientation
        // having set the field, as init does.
        return (orientation.equals("PRT_REG") ? "portrait" : "landscape");
    }

    public String getSsid() {
        return ssid;
    }

    public String getCarrier() {
        return "'" + carrier + "'";
    }

    private static String readAppLabel(Context context) {
        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A zero labelRes means the label is a literal, so nonLocalizedLabel is used;
            // otherwise the string resource is resolved. Any failure returns null.
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception ignored) {

        }
        return null;
    }
}
