/*
 * Coordinates one SDK runtime across the app's lifetime: it wires up trackers, loads campaign data
 * and turns activity lifecycle callbacks into foreground and background sessions. startInspector
 * must run first, since it sets the event tracker, the activity tracker and the activity flag map,
 * and registers this object for lifecycle callbacks. start then loads the app definition and
 * either restores cached promotions and translations or fetches translations and then promotions
 * over the network. Resume and stop callbacks adjust the shared static sessionDepth counter; when
 * it reaches zero, the stopped activity matches the current one and no configuration change is
 * under way, the session stops, and the next resume at zero starts a new one.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventManager implements KeyboardWatcher.KeyboardToggleListener, Application.ActivityLifecycleCallbacks {


    /**
     * Published through a volatile field and created inside a synchronized getInstance, so every
     * thread sees the same single instance.
     */
    private static volatile EventManager instance;
    /**
     * Number of activities resumed and not yet stopped; -1 means no activity has resumed yet, so
     * the first resume counts up without calling setAppInBackground(false).
     */
    private static int sessionDepth = -1;
    private EventTracker campaignFetcher;
    private ActivityTracker activityHandler;
    private RuleBasedGoalTracker promptHandler;
    private ViewMonitor eventHandler;
    private AppDefinition appData;
    private PromotionManager promotionData = null;
    private BroadcastReceiver configReceiver;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Keyed by simple class name and set true on resume, so a later stop decrements sessionDepth
     * at most once per class until that class resumes again; two live instances of one class share
     * a single entry.
     */
    private SimpleArrayMap<String, Boolean> activityFlags;
    private boolean inBackground = true;
    private boolean started = false;
    private boolean sessionActive = false;
    private boolean simulating = false;
    /**
     * Set from isChangingConfigurations on pause and cleared at the end of resume, so a rotation's
     * stop and resume pair neither ends nor starts a session.
     */
    private boolean changingConfig = false;
    private boolean dialogShown = false;
    private List<String> tags = new ArrayList<>();
    /**
     * Points at the last created or resumed activity; onActivityStopped compares against it to
     * decide whether the app went to the background.
     */
    private WeakReference<Activity> currentActivityRef = new WeakReference<>(null);


    private EventManager() {
    }


    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Reports the crash through the event tracker only while a session is active and the tracker
     * is set, then always hands the throwable on in the finally block.
     */
    private void handleUncaughtException(Thread thread, final Throwable throwable) {
        Logger.printThrowable(throwable);
        Logger.logError("==ERR Failed to init handleUncaughtException " + throwable.getLocalizedMessage());
        try {
            if (sessionActive && campaignFetcher != null)
                campaignFetcher.sendErrorLog(thread, throwable);
            // Pauses one second before delegating; any failure in reporting or sleeping is ignored
            // so that delegation still happens.
            Thread.sleep(1000L);
        } catch (Exception ignored) {
        } finally {
            // The handler saved by startInspector is used when there is one; without it the
            // process exits with status 1.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
        }
    }


    /**
     * Collects the message of every promotion whose filter.pmode status is "FILTER" into one text,
     * each entry as "- msg" followed by two line separators, and broadcasts it on the
     * simulate-error key.
     */
    private void showSimulationErrors(JSONObject e) {

        JSONObject ctx = e.optJSONObject("__ctx__");
        if (ctx == null) {
            return;
        }
        JSONObject promotions = ctx.optJSONObject("promotions");

        StringBuilder output = new StringBuilder();
        try {
            // A missing promotions object, or a promotion without a filter, raises an exception
            // here; it is logged, and whatever was collected before it is still sent.
            JSONArray keys = promotions.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String key = (String) keys.get(i);
                    JSONObject p = promotions.optJSONObject(key);
                    JSONObject filter = p.optJSONObject("filter");
                    JSONObject pMode = filter.optJSONObject("pmode");
                    if (pMode != null && (pMode.optString("status").equals("FILTER"))) {

                        String msg = pMode.optString("msg");
                        output.append("- ");
                        output.append(msg);
                        output.append(System.getProperty("line.separator"));
                        output.append(System.getProperty("line.separator"));

                    }

                }
            }
        } catch (Exception ex) {
            Logger.printException(ex);
        }
        Logger.logDebug("simulate dialog \n" + output);

        // Nothing is broadcast when no promotion was filtered.
        if (output.length() != 0) {
            Bundle bundleSimulationError = new Bundle();
            bundleSimulationError.putString("message", output.toString());
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundleSimulationError);
        }
    }


    /**
     * Breadth-first walk over the children of the given view; the root itself is never tested, and
     * a root that is not a ViewGroup yields false.
     */
    private boolean hasDialogTitle(View view) {
        List<View> viewList = new ArrayList<>();
        viewList.add(view);

        do {
            view =   viewList.remove(0);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View v = viewGroup.getChildAt(i);
                    // Matches on the child's toString text rather than its class, so a subclass
                    // whose toString differs is not found.
                    if (v.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    }

                    viewList.add(v);
                }

            }

        } while (!viewList.isEmpty());

        return false;
    }


    /**
     * Synchronized so overlapping foreground and background switches run one at a time. Going to
     * the background ends the session only if one is active; coming to the foreground broadcasts
     * the foreground flag, notifies SdkManager, then starts a session.
     */
    private synchronized void setAppInBackground(boolean inBackground) {

        Logger.logDebug("setAppInBackground");
        this.inBackground = inBackground;
        PromoStore.getInstance().setAppInBackground(inBackground);
        if(inBackground) {
            if(sessionActive) {
                EventTracker.getInstance().onAppBackground();
                stopSession();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            BroadcastHub.getInstance().send("walkme.sdk.IS_APP_FOREGROUND", bundle);

            SdkManager.getInstance().onForeground();

            // The session is started before the tracker hears onAppForeground, so foreground
            // handling sees an active session.
            startSession();
            EventTracker.getInstance().onAppForeground();
        }
    }

    /**
     * Counts the window root views that contain a dialog title, starting from one.
     *
     * @return a number.
     */
    public int getViewRootCount() {
        int result = 1;
        try {
            Object windowMgr = ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
            // Reads the window manager's private global instance and its list of root views by
            // reflection; any missing field or access failure is logged and the count so far is
            // returned.
            Field f = windowMgr.getClass().getDeclaredField("mGlobal");
            f.setAccessible(true);
            Object g = f.get(windowMgr);
            Field field = g.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            Object obj = field.get(g);
            if (obj != null) {
                // The root views may be held as an array or as an ArrayList; both are scanned the
                // same way. For example, two roots of which one holds a dialog title give 2.
                if (obj instanceof Object[]) {
                    for (int i = 0; i < ((Object[]) obj).length; i++) {
                        View view = (View) ((Object[]) obj)[i];
                        if(hasDialogTitle(view)) {
                            result += 1;
                        }
                    }
                } else if (obj instanceof ArrayList<?>) {
                    for (int i = 0; i < ((ArrayList<?>) obj).size(); i++) {
                        View view = (View) ((ArrayList<?>) obj).get(i);
                        if(hasDialogTitle(view)) {
                            result += 1;
                        }
                    }

                }
            }


        } catch (NoSuchFieldException e) {
            Logger.logError("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Logger.logError("===ERR IllegalAccessException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError("===ERR Exception on getViewRootViewsCount " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Fetches the translation map when multi-language mode is on and a URL is set, then fetches
     * promotions on success and on error alike, so promotions are always requested after the
     * translation attempt.
     */
    private void fetchTranslations() {
        if (getInstance().getAppData().isMultiLanguageEnabled() && getInstance().getAppData().getMultiLangUrl() != null) {
            Logger.logInfo("Fetching multi language map");
            campaignFetcher.getAppLanguages(getInstance().getAppData().getMultiLangUrl(), new ResponseCallback() {
                @Override
                public void httpCallCompletedWithError(JSONObject response) {
                    Logger.logError("Fetching multi language map - httpCallCompletedWithError");
                    fetchPromotions();
                }

                @Override
                public void httpCallCompletedWithOk(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                    Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                    if (jsonObject != null) {
                        promotionData = PromotionManager.getInstance();
                        TranslationManager.getInstance().loadTranslations(jsonObject);
                        // Translations are cached for the next cold start only while StateManager
                        // reports not active; the cached copy is what start reads back.
                        if (!StateManager.getInstance().isActive()) {
                            ConfigStore.getInstance().save("TRANSLATION_DATA", jsonObject.toString());
                        }
                    }
                    fetchPromotions();
                }
            });
        } else {
            fetchPromotions();
        }
    }

    /**
     * On success, simulation errors are shown first and the response is loaded as fresh data
     * (false flag); on error, the dynamic promotions, if any, are told the fetch failed.
     */
    private void fetchPromotions() {
        Logger.logInfo("Fetching campaigns from server (getPromotions)");
        campaignFetcher.getPromotions(new ResponseCallback() {
            @Override
            public void httpCallCompletedWithError(JSONObject response) {
                Logger.logError("httpCallCompletedWithError() promotion request went wrong. error: " + (response == null ? new JSONObject() : response).toString());
                promotionData = PromotionManager.getInstance();
                if (promotionData.getDynamicPromotions() != null) {
                    promotionData.getDynamicPromotions().onFetchFailed();
                }
            }

            @Override
            public void httpCallCompletedWithOk(JSONObject response, Map<String, List<String>> responseHeaders) {
                showSimulationErrors(response);
                promotionData = PromotionManager.getInstance();
                promotionData.loadPromotions(response, false);
            }
        });
    }

    private void logAppDataLoaded() {
        Logger.logInfo(
                "App data loaded successfully:"
                        + "\nMax impressions in a session: " + appData.getCaps().optString("max_session_imps", "Unknown")
                        + "\nMax impressions of trigger API in a session: " + appData.getCaps().optString("max_session_api_imps", "Unknown")
                        + "\nMax impressions of static campaigns in a session: " + appData.getCaps().optString("max_session_static_imps", "Unknown")
                        + "\nMax impressions of happy moment campaigns in a session: " + appData.getCaps().optString("max_session_happy_moment_imps", "Unknown")
                        + "\nPower mode number of taps: " + appData.getNumOfTaps()
                        + "\nPower mode duration of tap: " + appData.getPowerModeInterval()
                        + "\n"
        );
    }

    /**
     * Broadcasts the background flag first; the session clean-up steps after it are each guarded
     * by one catch that also covers Error, so a failure in one skips the rest but still marks the
     * session inactive.
     */
    private void stopSession() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        BroadcastHub.getInstance().send("walkme.sdk.IS_APP_FOREGROUND", bundle);

        Logger.logDebug("stopSession");
        try {
            ImpressionTracker.getInstance().onSessionEnd();
            // Clears the activity reference itself, not just its target; getCurrentActivity treats
            // null and an empty reference the same way.
            currentActivityRef = null;
            EventTracker.getInstance().restart();
            PromoStore.getInstance().putValue(PromoStore.appPackageName, "user.last_session_end_ts", System.currentTimeMillis());
        } catch (Exception | Error e) {
            Logger.logError("stopSession " + e.getLocalizedMessage());
        } finally {

            sessionActive = false;
        }

    }


    /**
     * campaignFetcher is set by startInspector; the session is marked active in finally even if
     * starting it on the tracker failed.
     */
    private void startSession() {
        Logger.logDebug("startSession");
        Logger.logDebug("##### New Session #####");
        try {
            campaignFetcher.startSession();
            ImpressionTracker.getInstance().onSessionStart();
        } catch (Exception | Error e) {
            Logger.logError("startSession " + e.getLocalizedMessage());
        } finally {
            sessionActive = true;
        }
    }


    /**
     * Requires startInspector to have run, because startSession uses campaignFetcher. Optional
     * parts of the app definition decide which helpers are built, then a session starts before
     * promotion data is loaded.
     */
    public void start(AppDefinition appData, boolean shouldCompareKeyHash) {

        this.appData = appData;
        logAppDataLoaded();
        StateManager.getInstance().start();
        ElementRegistry.getInstance().initCache();
        SdkInfo.getInstance().updateCacheKey();

        // The goal tracker and user-data sync exist only when the definition has actions;
        // otherwise promptHandler stays as it was.
        if (this.appData.getActions() != null) {
            promptHandler = new RuleBasedGoalTracker(this.appData);
            new UserDataSync().fetchUserData(this.appData.getActions(), this.appData.getAttributes());
        }

        if (this.appData.getMonitoring() != null) {
            eventHandler = new ViewMonitor(this.appData.getMonitoring());
        }

        startSession();

        // With key-hash comparison requested and state not paused, promotions and translations are
        // read from ConfigStore and loaded with the cached flag true; otherwise both are fetched
        // from the network.
        if (shouldCompareKeyHash && !StateManager.getInstance().isPaused()) {
            try {
                JSONObject dynamicPromotionsData = ConfigStore.getInstance().load("PROMOTION_DATA");
                promotionData = PromotionManager.getInstance();

                // Translations are loaded before promotions so the promotions are built with the
                // cached language map already in place.
                if (ConfigStore.getInstance().load("TRANSLATION_DATA") != null) {
                    TranslationManager.getInstance().loadTranslations(ConfigStore.getInstance().load("TRANSLATION_DATA"));
                }

                promotionData.loadPromotions(dynamicPromotionsData, true);

            } catch (Exception e) {
                Logger.logError(e.getLocalizedMessage());
            }
        } else {
            fetchTranslations();
        }
    }

    /**
     * Null is ignored, so a failed lookup never clears a reference that is still held.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity != null) {
            currentActivityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Saves the current default crash handler before installExceptionHandler can replace it,
     * registers for lifecycle callbacks and creates the activity flag map that the resume and stop
     * callbacks rely on.
     */
    public void startInspector(String userId, String secretKey, Application application) {
        Logger.logInfo("App Inspector Started");
        campaignFetcher = EventTracker.getInstance();
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        activityHandler = new ActivityTracker(application);
        application.registerActivityLifecycleCallbacks(this);
        started = true;
        SdkManager.getInstance().configure(userId, secretKey);

        // The configuration receiver is registered once, even if startInspector is called again.
        if (configReceiver == null) {
            configReceiver = new ConfigurationChangeReceiver();
            application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }

        activityFlags = new SimpleArrayMap<>();


        // Replays a resume for an activity captured before registration, so the visible screen is
        // counted in sessionDepth and tracked.
        if (currentActivityRef != null && currentActivityRef.get() != null) {
            onActivityResumed(currentActivityRef.get());
        }


    }

    /**
     * Appends without removing duplicates; the same list object is returned by getTags.
     */
    public void addTags(List<String> tags) {
        this.tags.addAll(tags);

    }

    public void setSimulating(boolean simulating) {
        this.simulating = simulating;
    }

    public void clearActivityState() {
        activityHandler.stopTracking();
    }

    @Override
    public void onKeyboardToggled(boolean isVisible) {
        dialogShown = isVisible;
    }

    public void resetBridge() {
        activityHandler.stopTracking();
    }

    /**
     * Replaces the process-wide default handler; handleUncaughtException then forwards to the
     * handler saved in startInspector, and shutdown puts that handler back.
     */
    public void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    public AppDefinition getAppData() {
        return appData;
    }

    /**
     * Falls back to a lookup through ViewUtils when no reference is held or its activity was
     * collected, and remembers a non-null result.
     */
    public Activity getCurrentActivity() {
        Activity activity;
        if (currentActivityRef != null && currentActivityRef.get() != null) {
            activity = currentActivityRef.get();
        } else {
            activity = ViewUtils.getCurrentActivity();
            setCurrentActivity(activity);
        }
        return activity;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Ends the session, stops activity tracking, drops the goal tracker and restores the saved
     * default crash handler; the lifecycle callbacks stay registered.
     */
    public void shutdown() {

        this.stopSession();
        started = false;
        resetBridge();
        promptHandler = null;

        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    public boolean isSimulating() {
        return simulating;
    }

    public boolean isDialogShown() {
        return dialogShown;
    }

    /**
     * These getters fall back to fixed defaults while no app definition has been loaded.
     */
    public int getSessionTimeout() {
        return appData != null ? appData.getPowerModeInterval() : 5000;
    }

    public int getPowerModeTaps() {
        return appData != null ? appData.getNumOfTaps() : 5;
    }

    public int getPowerModeTapDuration() {
        return appData != null ? appData.getOfflineDays() : 5;
    }

    public int getPowerModeDelay() {
        return appData != null ? appData.getOfflineFiles() : 1000;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated : " + activity.getClass().getName());
         currentActivityRef = new WeakReference<>(activity);
    }




    @Override
    public void onActivityStarted(Activity activity) {
        Logger.logInfo("onActivityStarted : " + activity.getClass().getName());

        try {
            // Deep-link handling runs once per intent: a marker extra is added afterwards, so a
            // later start of the same activity with the same intent skips it. A failure, such as a
            // missing intent, is only logged.
            if  (!activity.getIntent().hasExtra("wm__DONE")) {
                    DeepLinkHandler.handleDeepLink(activity.getIntent());
                    activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception e) {
            Logger.logError("cant handle with getIntent " + e);
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            currentActivityRef = new WeakReference<>(activity);
            String activityName = activity.getClass().getSimpleName();
            String activityCanonicalName = activity.getClass().getCanonicalName();
            Logger.logDebug("onActivityResumed -- sessionDepth :  " + sessionDepth);
            // One ad activity class, identified by its canonical name, is kept out of activity
            // tracking but still counts toward sessionDepth.
            if (!"com.google.android.gms.ads.AdActivity".equals(activityCanonicalName)) {
                if (activityHandler != null) {
                    activityHandler.onActivityStarting(activity);
                }
            }


           // At depth 0 the app is coming back from the background: for example, one activity
           // stopped took the depth from 1 to 0, and its next resume starts a new session here
           // before the depth rises to 1 again.
           if (!changingConfig) {
                if (sessionDepth == 0) {
                   setAppInBackground(false);
                }
            }

            // Turns the initial -1 into 0, so the increment below makes the first resumed activity
            // count as 1.
            if (sessionDepth < 0) sessionDepth = 0;
            EventTracker.getInstance().onActivityChanged(currentActivityRef.get());
            BroadcastHub.getInstance().send("walkme.sdk.ACTIVITY_RESUMED", null);
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_FINISHED_TRANSITION", null); // a screen is shown again (after a safe-start link): campaigns may show
            // Requires startInspector to have created activityFlags; otherwise this throws, the
            // catch below logs it, and the increment after it is skipped.
            activityFlags.put(activityName, true);
            sessionDepth++;
            Logger.logDebug("onActivityResumed-- sessionDepth :  " + sessionDepth);
            changingConfig = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyboardWatcher.addListener(currentActivityRef, this);
            }
        } catch (Exception e) {
            Logger.logError("Error: %s", e.toString());
        }


    }


    @Override
    public void onActivityPaused(Activity activity) {

        try {
            String activityCanonicalName = activity.getClass().getCanonicalName();
            Logger.logDebug("onActivityPaused() for activity: %s", activityCanonicalName);
            BroadcastHub.getInstance().send("walkme.sdk.ACTIVITY_PAUSED", null);
            if (!"com.google.android.gms.ads.AdActivity".equals(activityCanonicalName)) {
                if (activityHandler != null) {
                    activityHandler.onActivityEnding(activity);
                }
            }



            // Captured here so that the stop and resume that follow in the same configuration
            // change see it.
            changingConfig = activity.isChangingConfigurations();


        } catch (Exception e) {
            Logger.logError("Error: %s", e.toString());
        }


    }

    @Override
    public void onActivityStopped(Activity activity) {

        try {
            String activityName = activity.getClass().getSimpleName();
            if (activityFlags != null) {
                // Decrements only when this class was marked resumed, so stops without a matching
                // resume do not drive the depth further down.
                if (activityFlags.containsKey(activityName) && activityFlags.get(activityName)) {
                    sessionDepth--;
                    activityFlags.put(activityName, false);
                }
            }
            Logger.logDebug("onActivityStopped-- sessionDepth : " + sessionDepth);
            if (!changingConfig) {
                // The app goes to the background only when no tracked activity remains resumed and
                // the stopped activity is the one last recorded as current.
                if (sessionDepth == 0 && currentActivityRef.get() != null) {
                    Activity currentActivity = currentActivityRef.get();
                    // Activities are compared through their toString text; with the default
                    // toString this is class name plus identity hash.
                    if (activity.toString().equals(currentActivity.toString())) {
                        setAppInBackground(true);
                    }
                }
            }
            Logger.logInfo("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception e) {
            Logger.logError("Error: %s", e.toString());
        }


    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.logInfo("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logInfo("onActivityDestroyed : " + activity.getClass().getName());
    }

    /**
     * Falls back to 10 while no app definition has been loaded.
     */
    public int getTapThreshold() {
        return appData == null ? 10 : appData.getOfflineRecords();
    }

    public List<String> getTags() {
        return this.tags;
    }

    /**
     * Only stops the goal tracker's sampling; the tracker itself is kept and nothing is rebuilt
     * here.
     */
    public void reloadPromptHandler() {

        if (promptHandler != null) {
            promptHandler.stopSampling();
        }
    }
}
