package com.meldelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.PowerModeEntry;
import abbi.io.abbisdk.PowerModeMenu;
import abbi.io.abbisdk.PowerModeSimulator;
import abbi.io.abbisdk.StateManager;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubserver.AppServer;
import stubserver.SdkPowerModeEndpoints;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: the SDK's power mode: entry gesture, editor log-in, and the menu's jobs. */
@RunWith(RobolectricTestRunner.class)
public class Issue16PowerModeTest {
    static final String EDITOR = "lee@harborcrest.example", PASSWORD = "Editor#2024";
    private static SdkServer sdk;
    private AppServer server;
    private final AppDriver driver = new AppDriver();
    private SdkServer.App sdkApp;

    @BeforeClass
    public static void startSdkServer() throws Exception {
        SdkDriver.endProcess(null);
        sdk = SdkServer.start();
        holdSettings();
    }

    /** The app's power mode entry: three fingers held for a second (the app starts before @Before, so set here). */
    private static void holdSettings() {
        JsonObject powerMode = new JsonObject();
        powerMode.addProperty("interval", 1);
        powerMode.addProperty("num_of_taps", 3);
        sdk.apps.get("hc24advocate").settings.add("power_mode", powerMode);
    }

    @AfterClass
    public static void stopSdkServer() throws Exception {
        sdk.stop();
    }

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        sdkApp = sdk.apps.get(driver.app.getString(R.string.abbi_app_key));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        SdkDriver.endProcess(driver.app);
        sdk.reset();
        holdSettings();
    }

    @Test
    public void holdingTheAppsNumberOfFingersOpensTheLogIn() throws Exception {
        launch();
        hold(2, 1500); // not the app's number of fingers
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        assertEquals(null, loginDialog());
        hold(3, 1100);
        assertTrue(waitFor(() -> loginDialog() != null, 5));
    }

    @Test
    public void theConfiguredEditorLogsInToTheMenu() throws Exception {
        launch();
        logIn(EDITOR, PASSWORD);
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
        assertTrue(waitFor(() -> event(sdkApp, "pm_start", "mode", "pm") != null, 10));
    }


    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        launch();
        logIn(EDITOR, "Wrong#2024");
        assertTrue(waitFor(() -> shownDialog() != null && texts(shownDialog()).contains("Wrong username or password"), 10));
        assertFalse(StateManager.getInstance().getState() instanceof PowerModeMenu);
    }

    @Test
    public void anEditorWithASecondFactorLogsInWithTheAuthenticatorsCode() throws Exception {
        launch();
        logIn("kim@harborcrest.example", "Second#2024");
        assertTrue(waitFor(() -> shownDialog() != null && texts(shownDialog()).contains("Multi Factor Authentication"), 10));
        AlertDialog mfa = shownDialog();
        views(mfa.getWindow().getDecorView(), EditText.class).get(0)
                .setText(String.valueOf(SdkPowerModeEndpoints.code("hc24-kim-authenticator", System.currentTimeMillis())));
        mfa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    @Test
    public void anExpiredTokenEndsPowerModeWhenTheAppComesBack() throws Exception {
        logInToMenu();
        SdkPowerModeEndpoints.of(sdk).expireTokens();
        driver.toBackground();
        driver.toForeground();
        assertTrue(waitFor(() -> !StateManager.getInstance().isActive(), 10));
        assertTrue(waitFor(() -> event(sdkApp, "pm_exit", "mode", "pm") != null, 10));
    }

    @Test
    public void exitLeavesPowerMode() throws Exception {
        logInToMenu();
        menu("Exit Power Mode");
        assertTrue(waitFor(() -> !StateManager.getInstance().isActive(), 10));
        assertTrue(waitFor(() -> event(sdkApp, "pm_exit", "mode", "pm") != null, 10));
    }

    @Test
    public void appInfoShowsTheAppAndSendsTheLogsToTheServer() throws Exception {
        logInToMenu();
        menu("App Info");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(waitFor(() -> driver.visibleTexts().contains("App Info") && driver.visibleTexts().contains("SDK Version"), 5));
        ListView info = views(driver.current.getWindow().getDecorView(), ListView.class).get(0);
        assertTrue(waitFor(() -> AppDriver.tap(info, "Track Logs") || AppDriver.tap(info, "Send Logs") || scroll(info), 5));
        assertTrue(waitFor(() -> AppDriver.tap(info, "Send Logs") || scroll(info), 5));
        assertTrue(waitFor(() -> !sdkApp.logs.isEmpty(), 10));
        JsonObject log = sdkApp.logs.get(0);
        assertEquals(EDITOR, str(log, "editor"));
        assertEquals("logs.txt", str(log, "file"));
        assertTrue(str(log, "content").contains("GuideSDK"));
    }

    @Test
    public void previewListsTheAppsCampaignsAndShowsTheOneChosen() throws Exception {
        campaign(301, "Welcome tour", "Refer a friend, earn a bonus");
        logInToMenu();
        menu("Preview");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(waitFor(() -> tapRow("Welcome tour"), 5));
        assertTrue(waitFor(() -> !(driver.current instanceof WMPromotionsActivity)
                && driver.visibleTexts().contains("Refer a friend, earn a bonus"), 10));
        assertNotNull(event(sdkApp, "pm_action", "action", "preview_selected"));
    }

    @Test
    public void simulateRestartsTheAppPlayingTheChosenCampaigns() throws Exception {
        campaign(302, "Bonus reminder", "Your bonus is waiting");
        logInToMenu();
        menu("Simulate");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(waitFor(() -> tapRow("Bonus reminder"), 5));
        shadowOf(driver.current).clickMenuItem(R.id.abbi_walk_power_mode_simulate_toolbar_icon);
        SecurityManager host = System.getSecurityManager();
        boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() { // the app ends its process to restart: the test restarts it
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            choose("Simulate my past activity");
            driver.runUntil(a -> false, Duration.ofSeconds(1));
        } finally {
            System.setSecurityManager(host);
        }
        assertTrue(exited[0]);
        SdkDriver.endProcess(driver.app);
        driver.app.onCreate();
        int before = sdk.requests.size();
        driver.launch();
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeSimulator, 20));
        assertTrue(waitFor(() -> simulated(before).contains("\"promotion_ids\":[302]"), 10));
    }

    // --- helpers

    /** The simulation the SDK's requests since the index carry (x-abbi-pmode, Base64 JSON). */
    private String simulated(int since) {
        synchronized (sdk.requests) {
            for (SdkServer.Received r : sdk.requests.subList(since, sdk.requests.size()))
                if (r.data != null && r.data.isJsonObject() && r.data.getAsJsonObject().has("x-abbi-pmode"))
                    return new String(java.util.Base64.getDecoder().decode(str(r.data.getAsJsonObject(), "x-abbi-pmode")));
        }
        return "";
    }

    /** A campaign of the app, started only by the API (so only the preview shows it): a popup with a text. */
    private void campaign(long id, String name, String text) {
        sdkApp.promotions.add(com.google.gson.JsonParser.parseString("{\"_id\":" + id + ",\"name\":\"" + name + "\",\"key\":\"pm-" + id
                + "\",\"trigger\":-1,\"cap\":-1,\"priority\":1,\"enabled\":true,\"revision_id\":\"1\",\"filter\":{\"expression\":\"\"}}"));
        sdkApp.contents.put(String.valueOf(id), com.google.gson.JsonParser.parseString("{\"cls\":\"PROMOTION_BUILDER\",\"key\":\"pm-" + id + "\",\"version\":1,"
                + "\"components\":{\"0\":{\"type\":\"promotion\",\"canvas\":0}},"
                + "\"canvas\":{\"0\":{\"style\":{\"width\":\"80%\",\"height\":\"60%\",\"backgroundColor\":\"#ffffff\"},"
                + "\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"" + text + "\",\"style\":{\"width\":\"100%\",\"height\":\"40px\"}}}}}}")
                .getAsJsonObject());
    }

    private void logInToMenu() throws InterruptedException {
        launch();
        logIn(EDITOR, PASSWORD);
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    /** Taps power mode's bubble, then the item of the menu it opens. */
    private void menu(String item) throws InterruptedException {
        assertTrue(waitFor(() -> !views(driver.current.getWindow().getDecorView(), BubbleLayout.class).isEmpty(), 5));
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        choose(item);
    }

    /** Taps the item of the list dialog shown. */
    private void choose(String item) throws InterruptedException {
        assertTrue("no item " + item, waitFor(() -> position(item) >= 0, 5));
        ListView list = shownDialog().getListView();
        int i = position(item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int position(String item) {
        ListView list = shownDialog() != null ? shownDialog().getListView() : null;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        return -1;
    }

    private void launch() throws InterruptedException {
        driver.launch();
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        assertTrue(waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
    }

    /** Holds the fingers on the current screen for the time, moving them a little as a hand does. */
    private void hold(int fingers, long millis) throws InterruptedException {
        View decor = driver.current.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        for (int i = 1; i < fingers; i++)
            decor.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1));
        long end = System.currentTimeMillis() + millis;
        do {
            decor.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, fingers));
            driver.runUntil(a -> false, Duration.ofMillis(200));
        } while (System.currentTimeMillis() < end);
        decor.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, fingers));
        decor.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1));
    }

    private static MotionEvent touch(long down, int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 80 * i;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Enters power mode and signs in with the editor's username and password. */
    private void logIn(String username, String password) throws InterruptedException {
        hold(3, 1100);
        assertTrue(waitFor(() -> loginDialog() != null, 5));
        AlertDialog dialog = loginDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the list row that shows the text. */
    private boolean tapRow(String text) {
        for (ListView list : views(driver.current.getWindow().getDecorView(), ListView.class))
            for (int i = 0; i < list.getChildCount(); i++)
                for (TextView t : views(list.getChildAt(i), TextView.class))
                    if (text.equals(t.getText().toString())) {
                        int position = list.getFirstVisiblePosition() + i;
                        return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    }
        return false;
    }

    private static boolean scroll(ListView list) {
        list.scrollListBy(200);
        return false;
    }

    private static AlertDialog loginDialog() {
        AlertDialog d = shownDialog();
        return d != null && texts(d).stream().anyMatch(t -> t.contains("to activate Power Mode")) ? d : null;
    }

    private static AlertDialog shownDialog() {
        android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static List<String> texts(AlertDialog d) {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        return driver.runUntil(a -> condition.getAsBoolean(), Duration.ofSeconds(seconds));
    }
}
