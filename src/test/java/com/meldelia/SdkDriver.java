package com.meldelia;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.EventManager;
import abbi.io.abbisdk.HttpRequest;
import abbi.io.abbisdk.SdkManager;
import stubserver.SdkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's side of the app's run: its process state, and the events this installation sent to the stand-in. The SDK's
 * test classes extend it: each test runs the app against the app's stand-in server (AppTestBase) and the SDK's (SdkServer).
 */
public class SdkDriver extends AppTestBase {
    /**
     * One server serves the whole test class; each test reads its own app entry from it.
     */
    protected static SdkServer sdk;
    protected SdkServer.App sdkApp;

    @BeforeClass
    public static void startSdkServer() throws Exception {
        // Clears SDK singletons left by an earlier class; with no app there is nothing to settle
        // or unregister.
        endProcess(null);
        sdk = SdkServer.start();
    }

    @AfterClass
    public static void stopSdkServer() throws Exception {
        sdk.stop();
    }

    @Before
    public void findSdkApp() throws InterruptedException {
        // The server keys its apps by the app's key resource.
        sdkApp = sdk.apps.get(driver.app.getString(R.string.abbi_app_key));
        // the app's onCreate asked for the app definition: the stand-in answers it before the test changes the app's data
        // there (the answer reaches the SDK once the test runs the main looper)
        long end = System.currentTimeMillis() + 10_000;
        while ((fetched("apps") == 0 || sdkThreadRunning()) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** How many requests of the path (e.g. "apps", "promotions/202") the stand-in received. */
    protected static int fetched(String path) {
        int count = 0;
        // Server threads add requests while the test reads them.
        synchronized (sdk.requests) {
            for (SdkServer.Received r : sdk.requests) if (r.path.equals(path)) count++;
        }
        return count;
    }

    @After
    public void resetSdk() throws Exception {
        // The process ends before the reset, so no SDK request still in flight reaches the server
        // after it is cleared.
        endProcess(driver.app);
        sdk.reset();
    }

    /** The app's process ends and the app is made again: the SDK starts as the app's onCreate starts it. */
    protected void newProcess() throws Exception {
        endProcess(driver.app);
        // Running onCreate again starts the SDK as a cold launch does.
        driver.app.onCreate();
    }

    /** The SDK's singletons: a process's state, which Robolectric would otherwise carry from one test's app to the next. */
    private static final String[] SINGLETONS = {"EventManager", "EventTracker", "SdkManager", "PromoStore", "ConfigStore",
            "BroadcastHub", "GoalsManager", "PromotionManager", "StateManager", "ImpressionTracker", "CtaTriggerTracker",
            "PromotionEvaluator", "ElementRegistry", "CampaignController", "TranslationManager", "TouchEventDispatcher",
            "PromotionStore", "ElementStateManager", "PowerModeEventTracker", "SdkInfo"};

    /** The process ends: the SDK's state goes with it, and its listener leaves the app. */
    public static void endProcess(Application app) throws Exception {
        // Settling needs a running app; the class-level call has no SDK work in hand.
        if (app != null) settle();
        Object manager = field(EventManager.class, "instance");
        // The EventManager instance is registered as lifecycle callbacks; left there, the old
        // instance would get the next process's activity events.
        if (app != null && manager != null) app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) manager);
        // Each name must be a class in the SDK's package with a static "instance" field, or this
        // throws.
        for (String name : SINGLETONS) setField(Class.forName("abbi.io.abbisdk." + name), "instance", null);
        setField(EventManager.class, "sessionDepth", -1);
        setField(ABBI.class, "enabled", false);
        setField(HttpRequest.class, "apiKey", null); // made from the key and secret at the first request
    }

    /**
     * The SDK's work in hand ends first: its requests' threads, and the callbacks they hand to the main thread. A thread
     * still running would reach the next process's singletons (a request's callback made an SdkManager without the app's key).
     */
    private static void settle() throws InterruptedException {
        // The wait is capped at 30 s; after that it returns without failing.
        long end = System.currentTimeMillis() + 30_000;
        do {
            // Running the looper can start new request threads, and threads post new callbacks, so
            // the loop goes on until both are quiet.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((sdkThreadRunning() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
    }

    private static boolean sdkThreadRunning() {
        // A thread counts as the SDK's if any frame of its stack is in the SDK's package; the
        // calling thread is left out.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread())
                for (StackTraceElement frame : t.getValue()) if (frame.getClassName().startsWith("abbi.io.abbisdk.")) return true;
        return false;
    }

    /** This installation's events of the type, in order. */
    public static List<JsonObject> events(SdkServer.App app, String type) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (app.events) {
            // Only this installation's events, in the order they were received.
            for (JsonObject e : app.events) if (type.equals(str(e, "type")) && mine(e)) found.add(e);
        }
        return found;
    }

    /** The last event of the type whose field contains the text. */
    public static JsonObject event(SdkServer.App app, String type, String field, String text) {
        JsonObject found = null;
        // The last match wins, and the result is null when none matches; a missing field reads as
        // "" and matches only an empty text.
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
        // This compares against the SDK's current installation id, so it must be called while that
        // process's SdkManager exists.
        return str(payload, "installation_id").equals(SdkManager.getInstance().toJson().optString("installation_id"));
    }

    public static String str(JsonObject o, String name) {
        // A missing or JSON-null field reads as "", so callers never get null.
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    // --- power mode

    /** Enters power mode on the current screen and signs in with the editor's username and password. */
    public static void powerModeLogIn(AppDriver driver, String username, String password) throws InterruptedException {
        // Three fingers held for 1.1 s bring up the power-mode sign-in.
        hold(driver, 3, 1100);
        assertTrue(driver.waitFor(() -> dialogWith("to activate Power Mode") != null, 5));
        AlertDialog dialog = dialogWith("to activate Power Mode");
        // The fields are in view-tree order: username first, then password.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Holds the fingers on the current screen for the time, moving them a little as a hand does. */
    public static void hold(AppDriver driver, int fingers, long millis) throws InterruptedException {
        View decor = driver.current.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1));
        for (int i = 1; i < fingers; i++)
            decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1));
        long end = System.currentTimeMillis() + millis;
        do {
            // A move every 200 ms, with the looper run in between, until the time is up.
            decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, fingers));
            driver.runUntil(a -> false, java.time.Duration.ofMillis(200));
        } while (System.currentTimeMillis() < end);
        decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, fingers));
        decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1));
    }

    private static MotionEvent fingers(long down, int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers are 80 px apart on one line: for three fingers, x = 100, 180 and 260,
            // all at y = 400.
            coords[i].x = 100 + 80 * i;
            coords[i].y = 400;
        }
        // All events share the down time; the event time is now, with no meta state or buttons,
        // and x/y precision 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps power mode's bubble and picks the items of the menus in turn. */
    public static void menu(AppDriver driver, String... items) throws InterruptedException {
        // The bubble appears only once power mode is on.
        assertTrue(driver.waitFor(() -> !views(driver.current.getWindow().getDecorView(), BubbleLayout.class).isEmpty(), 5));
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        for (String item : items) choose(driver, item);
    }

    /** Picks the item of the list dialog shown. */
    public static void choose(AppDriver driver, String item) throws InterruptedException {
        // The failure message names the missing item.
        assertTrue("no item " + item, driver.waitFor(() -> shownDialog() != null && itemIndex(shownDialog(), item) >= 0, 5));
        shadowOf(shownDialog()).clickOnItem(itemIndex(shownDialog(), item));
    }

    public static int itemIndex(AlertDialog d, String item) {
        ListView list = d.getListView();
        // With no list view the result is -1; items are matched by their String.valueOf text.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        return -1;
    }

    /** Taps the row of the current screen's list that shows the text. */
    public static boolean tapRow(AppDriver driver, String text) {
        for (TextView t : views(driver.current.getWindow().getDecorView(), TextView.class)) {
            if (!text.equals(t.getText().toString())) continue;
            View row = t;
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
            // A matching text outside any list is skipped.
            if (!(row.getParent() instanceof ListView)) continue;
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            return list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        return false;
    }

    /** The dialog shown, when one of its texts contains the text. */
    public static AlertDialog dialogWith(String text) {
        AlertDialog d = shownDialog();
        return d != null && texts(d).stream().anyMatch(t -> t.contains(text)) ? d : null;
    }

    public static AlertDialog shownDialog() {
        android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
        // Only the latest dialog counts; if it is dismissed or not an AlertDialog, the result is
        // null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static List<String> texts(AlertDialog d) {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, with each view before its children, so results follow the view tree's
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static Object field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // Reads static fields only; the receiver is null.
        return f.get(null);
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
