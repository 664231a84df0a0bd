/*
 * ABBI holds the SDK's process-wide state, and every member is static. start stores the
 * Application, key and secret, and applies a self-hosted server URL if the app names one. It then
 * starts the inspector and requests the app definition through EventTracker. The reply is applied
 * on the main thread: it sets enabled, and only if the SDK is enabled does it start EventManager,
 * telling it whether the cached campaigns still match. The enabled flag gates trigger. restartSdk
 * tears down and reruns start with the stored credentials. The attribute, goal and user-id calls
 * forward to their managers.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry: start it with the app key, secret and Application, then set user attributes, user id,
 * goals and trigger campaigns through it.
 */
public class ABBI {

    /**
     * This number selects debug logging in setFlag.
     */
    private static final int FLAG_DEBUG_LOGS = 9999;
    /**
     * This number turns on power-mode simulation in setFlag.
     */
    private static final int FLAG_SIMULATE = 1739;

    /**
     * This is null until start runs. The context getters return null until then, and restartSdk
     * does nothing.
     */
    private static Application app;
    private static String appKey;
    private static String appSecret;
    /**
     * The value comes from the app definition. While it is false, trigger returns at once.
     */
    private static boolean enabled = false;

    public interface WMCampaignInfoListener {
        void onCampaignDismissed(WMCampaignInfo campaignInfo);
    }

    private ABBI() {
    }

    public static void start(String key, String secret, Application application) {
        app = application;
        appKey = key;
        appSecret = secret;
        useSelfHostedServer(application);
        EventManager.getInstance().startInspector(key, secret, application);
        fetchAppDefinition();
    }

    /**
     * An app that names its own SDK server (string resource "abbi_self_hosted_url") is served by it.
     */
    private static void useSelfHostedServer(Application application) {
        // getIdentifier returns 0 when the app has no such string, and then the default server
        // stays. An empty string is also ignored.
        int resId = application.getResources().getIdentifier("abbi_self_hosted_url", "string", application.getPackageName());
        if (resId != 0) {
            String url = application.getString(resId);
            if (!TextUtils.isEmpty(url)) {
                HttpClient.useSelfHosted(url);
            }
        }
    }

    private static void fetchAppDefinition() {
        EventTracker.getInstance().getIsSDKEnabled(new ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject response, Map<String, List<String>> headers) {
                // The reply is posted to the main looper, so the definition is applied on the main
                // thread whichever thread the callback runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onAppDefinition(response);
                    }
                });
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("Couldn't load the app definition");
            }
        });
    }

    private static void onAppDefinition(JSONObject response) {
        try {
            AppDefinition appDefinition = new AppDefinition(response);
            SdkManager.getInstance().setAppDefinition(appDefinition);
            // The tracker is enabled or disabled before the early return, so a disabled definition
            // also switches tracking off.
            setEnabled(appDefinition.isEnabled());
            if (!enabled) {
                Logger.logInfo("SDK is disabled for this app");
                return;
            }
            // an unchanged app definition lets the cached campaigns be used
            String cached = ConfigStore.getInstance().getString("APP_DEF");
            // The cache counts only if the reply text equals the saved one and promotion data is
            // stored.
            boolean sameDefinition = response.toString().equals(cached)
                    && ConfigStore.getInstance().load("PROMOTION_DATA") != null;
            // The reply is saved after the comparison, so the next start compares against this
            // reply.
            ConfigStore.getInstance().save("APP_DEF", response.toString());
            EventManager.getInstance().start(appDefinition, sameDefinition);
        } catch (Exception e) {
            Logger.logError("start failed: " + e.getMessage());
        }
    }

    public static Application getApp() {
        return app;
    }

    /**
     * This returns the same Application as getApp.
     */
    public static Application getInstance() {
        return app;
    }

    public static Context getContext() {
        return app != null ? app.getApplicationContext() : null;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        EventTracker.getInstance().setEnabled(isEnabled);
    }

    public static void restartSdk(boolean restart) {
        // Before the first start there is nothing to restart. With restart false, the SDK is only
        // shut down and disabled.
        if (app == null || TextUtils.isEmpty(appKey)) {
            return;
        }
        EventManager.getInstance().shutdown();
        setEnabled(false);
        if (restart) {
            // The singletons are reset before start runs again, so the new run gets fresh
            // instances.
            SdkManager.reset();
            EventTracker.reset();
            start(appKey, appSecret, app);
        }
    }

    public static void setUserAttribute(String key, Object value) {
        SdkManager.getInstance().getAttributes().setAttribute(key, value);
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        SdkManager.getInstance().getAttributes().setAttributes(attributes);
    }

    public static void setPrivateUserAttribute(String key, Object value) {
        SdkManager.getInstance().getAttributes().putLocalAttribute(key, value);
    }

    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            setPrivateUserAttribute(entry.getKey(), entry.getValue());
        }
    }

    public static void setUserId(String userId) {
        SdkManager.getInstance().setAppUserId(userId);
        // a different known user disables the SDK until it is started again for that user
        if (!enabled && EventManager.getInstance().isStarted()) {
            // The restart reuses the stored key, secret and app, so the app definition is
            // requested again.
            restartSdk(true);
        }
    }

    public static void sendGoal(String goalName, Map<String, Object> attributes, String trigger) {
        GoalsManager.getInstance().addGoal(goalName, attributes, trigger);
    }

    public static void trigger(String triggerKey) {
        trigger(triggerKey, null);
    }

    /**
     * Shows the campaign waiting for the given API trigger key, passing the deep link on as its CTA.
     */
    public static void trigger(String triggerKey, String deepLink) {
        if (!enabled || TextUtils.isEmpty(triggerKey)) {
            return;
        }
        try {
            List<WMPromotionObject> promotions = null;
            PromotionLoader loader = PromotionManager.getInstance().getDynamicPromotions();
            if (loader != null) {
                // Campaigns are looked up by API trigger key in the dynamic promotions. A missing
                // loader or key counts as no campaign.
                promotions = loader.getPromotionsByKey().get(triggerKey);
            }
            if (promotions == null || promotions.isEmpty()) {
                Logger.logInfo("No campaign waits for trigger key %s", triggerKey);
                return;
            }
            // Only the first waiting campaign is used.
            WMPromotionObject promotion = promotions.get(0);
            promotion.getPromotionEventsData().setTriggerApiId(triggerKey);
            // The campaign is marked pending with the current time and the deep link. decideAsync
            // then decides whether it shows.
            CampaignController.getInstance().setPending(promotion.getPromotionId(), PromotionStep.TriggerType.TRIGGER_API,
                    System.currentTimeMillis(), deepLink, null);
            CampaignController.getInstance().decideAsync();
        } catch (Exception e) {
            Logger.logError("trigger failed: " + e.getMessage());
        }
    }

    /**
     * Switches an SDK mode by its number: debug logs or power-mode simulation.
     */
    public static void setFlag(int flag) {
        // Any other number is ignored. Neither mode can be switched off through this method.
        switch (flag) {
            case FLAG_DEBUG_LOGS:
                Logger.enabled = true;
                break;
            case FLAG_SIMULATE:
                EventManager.getInstance().setSimulating(true);
                break;
        }
    }

    public static void trackEventId(int flag) {
        // This does exactly what setFlag does.
        setFlag(flag);
    }
}
