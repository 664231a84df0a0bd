package com.meldelia;

import android.app.Application;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EventManager;
import abbi.io.abbisdk.SdkManager;
import stubserver.SdkServer;

/** The SDK's side of the app's run: its process state, and the events this installation sent to the stand-in. */
public class SdkDriver {
    /** The SDK's singletons: a process's state, which Robolectric would otherwise carry from one test's app to the next. */
    private static final String[] SINGLETONS = {"EventManager", "EventTracker", "SdkManager", "PromoStore", "ConfigStore",
            "BroadcastHub", "GoalsManager", "PromotionManager", "StateManager", "ImpressionTracker", "CtaTriggerTracker",
            "PromotionEvaluator", "ElementRegistry", "CampaignController", "TranslationManager", "TouchEventDispatcher",
            "PromotionStore", "ElementStateManager", "PowerModeEventTracker", "SdkInfo"};

    /** The process ends: the SDK's state goes with it, and its listener leaves the app. */
    public static void endProcess(Application app) throws Exception {
        Object manager = field(EventManager.class, "instance");
        if (app != null && manager != null) app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) manager);
        for (String name : SINGLETONS) setField(Class.forName("abbi.io.abbisdk." + name), "instance", null);
        setField(EventManager.class, "sessionDepth", -1);
        setField(ABBI.class, "enabled", false);
    }

    /** This installation's events of the type, in order. */
    public static List<JsonObject> events(SdkServer.App app, String type) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (app.events) {
            for (JsonObject e : app.events) if (type.equals(str(e, "type")) && mine(e)) found.add(e);
        }
        return found;
    }

    /** The last event of the type whose field contains the text. */
    public static JsonObject event(SdkServer.App app, String type, String field, String text) {
        JsonObject found = null;
        for (JsonObject e : events(app, type)) if (str(e, field).contains(text)) found = e;
        return found;
    }

    /** The types of this installation's events, in order. */
    public static List<String> types(SdkServer.App app) {
        List<String> types = new ArrayList<>();
        synchronized (app.events) {
            for (JsonObject e : app.events) if (mine(e)) types.add(str(e, "type"));
        }
        return types;
    }

    /** Whether this app installation sent it (not another test run's app on this machine). */
    public static boolean mine(JsonObject payload) {
        return str(payload, "installation_id").equals(SdkManager.getInstance().toJson().optString("installation_id"));
    }

    public static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    static Object field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
