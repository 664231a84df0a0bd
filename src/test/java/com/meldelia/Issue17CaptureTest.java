package com.meldelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldelia.ui.login.LoginActivity;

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

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.PromotionPreviewController;
import abbi.io.abbisdk.StepCaptureScreen;
import abbi.io.abbisdk.StepView;
import abbi.io.abbisdk.WalkThruCaptureCampaign;
import abbi.io.abbisdk.WalkthroughEditPresenter;
import abbi.io.abbisdk.ElementCaptureCampaign;
import abbi.io.abbisdk.ElementViewPresenter;
import abbi.io.abbisdk.SpotlightView;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.abbisdk.PowerModeMenu;
import abbi.io.abbisdk.StateManager;
import stubserver.AppServer;
import stubserver.SdkCaptureEndpoints;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 17: the SDK's power mode captures: elements, screens, walk-thru recording and editing. */
@RunWith(RobolectricTestRunner.class)
public class Issue17CaptureTest {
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

    /** Three fingers held for a second enter power mode (read when the app starts, before @Before). */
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
    public void anElementPickedOnTheScreenIsSentAndStored() throws Exception {
        toPowerModeMenu();
        menu("Capture", "Capture Element");
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof ElementCaptureCampaign, 5));
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(waitFor(() -> dialogWith("Element Captured") != null, 5));
        AlertDialog save = dialogWith("Element Captured");
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Sign in button");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !captures("element").isEmpty(), 10));
        JsonObject element = captures("element").get(0);
        assertEquals("Sign in button", str(element, "name"));
        assertTrue(str(element, "client_ctx"), str(element, "client_ctx").contains("btn_sign_in"));
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        // the captured element is listed back, and viewing it highlights it on the screen
        menu("Captured Items");
        assertTrue(waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        assertTrue(String.valueOf(driver.visibleTexts()), waitFor(() -> tapRow("Sign in button"), 5));
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof ElementViewPresenter, 5));
        assertTrue(waitFor(() -> !views(driver.current.getWindow().getDecorView(), SpotlightView.class).isEmpty(), 10));
    }

    @Test
    public void aCapturedScreenReachesTheCaptureUrl() throws Exception {
        toPowerModeMenu();
        menu("Capture", "Capture Screen");
        assertTrue(waitFor(() -> dialogWith("Enter your screen name") != null, 5));
        AlertDialog save = dialogWith("Enter your screen name");
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Log-in");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !captures("view").isEmpty(), 10));
        JsonObject screen = captures("view").get(0);
        assertEquals("Log-in", str(screen, "name"));
        assertTrue(str(screen, "value"), str(screen, "value").contains("LoginActivity"));
    }

    @Test
    public void aWalkThruRecordedOnTheAppsViewsIsSavedAndPlays() throws Exception {
        toPowerModeMenu();
        JsonObject walkThru = record("Capture Walk-Thru", "Sign-in tour");
        com.google.gson.JsonArray steps = walkThru.getAsJsonArray("client_ctx");
        String firstStep = str(steps.get(0).getAsJsonObject(), "artifact_label");

        // previewed, a step is added after the first on the sign-in button, and the edits are saved
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu("Preview");
        assertTrue(waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        assertTrue(String.valueOf(driver.visibleTexts()), waitFor(() -> tapRow("Sign-in tour"), 5));
        assertTrue(waitFor(() -> driver.current instanceof LoginActivity && driver.visibleTexts().contains(firstStep), 10));
        menu("Edit Walk-Thru");
        pick("Got it", "Add step after");
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof StepCaptureScreen, 5));
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof WalkthroughEditPresenter, 5));
        menu("Save all edits");
        String id = str(walkThru, "_id");
        assertTrue(waitFor(() -> str(sdkApp.contents.get(id), "revision_id").equals("2"), 10));
        com.google.gson.JsonArray edited = sdkApp.contents.get(id).getAsJsonArray("steps");
        assertEquals(3, edited.size());
        assertTrue(edited.get(1).toString(), edited.get(1).toString().contains("btn_sign_in"));

        // out of power mode, the app starts again: the walk-thru is one of its campaigns, and plays
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PromotionPreviewController, 5));
        menu("Stop Preview");
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu("Exit Power Mode");
        assertTrue(waitFor(() -> !StateManager.getInstance().isActive(), 5));
        SdkDriver.endProcess(driver.app);
        driver.app.onCreate();
        driver.launch();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        ABBI.trigger("walkthru-" + id);
        assertTrue(firstStep, waitFor(() -> driver.visibleTexts().contains(firstStep), 10));
    }

    @Test
    public void aSmartWalkThruIsRecordedAndAStepRecapturedInItsPanel() throws Exception {
        sdkApp.settings.addProperty("capture_swt", true); // the app records smart walk-thrus
        SdkDriver.endProcess(driver.app);
        driver.app.onCreate();
        toPowerModeMenu();
        JsonObject walkThru = record("Capture Smart Walk-Thru", "Smart tour");
        String id = str(walkThru, "_id");
        assertEquals("SWT", str(sdkApp.contents.get(id), "cls"));
        String firstStep = str(walkThru.getAsJsonArray("client_ctx").get(0).getAsJsonObject(), "artifact_label");

        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu("Preview");
        assertTrue(waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        assertTrue(String.valueOf(driver.visibleTexts()), waitFor(() -> tapRow("Smart tour"), 5));
        assertTrue(waitFor(() -> driver.current instanceof LoginActivity && driver.visibleTexts().contains(firstStep), 10));
        // the preview's panel shows the steps: the first, tapped twice, is recaptured on the sign-in button
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        assertTrue(waitFor(() -> views(driver.current.getWindow().getDecorView(), StepView.class).size() >= 2, 5));
        StepView first = views(driver.current.getWindow().getDecorView(), StepView.class).get(0);
        first.performClick();
        first.performClick();
        pick("Got it"); // a smart walk-thru recaptures the current step
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof StepCaptureScreen, 5));
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof WalkthroughEditPresenter, 5));
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        assertTrue(waitFor(() -> AppDriver.tap(driver.current.getWindow().getDecorView(), "SAVE EDITS"), 5));
        assertTrue(waitFor(() -> str(sdkApp.contents.get(id), "revision_id").equals("2"), 10));
        com.google.gson.JsonArray edited = sdkApp.contents.get(id).getAsJsonArray("steps");
        assertTrue(edited.toString(), edited.get(0).toString().contains("btn_sign_in") && edited.get(1).toString().contains("ed_new_login_password"));
    }

    // --- helpers

    /** Records a walk-thru of taps on the log-in fields and saves it under the name; its capture as the stand-in keeps it. */
    private JsonObject record(String menuItem, String name) throws InterruptedException {
        menu("Capture", menuItem);
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof WalkThruCaptureCampaign, 5));
        touch(driver.current.findViewById(R.id.ed_new_login_UserName));
        touch(driver.current.findViewById(R.id.ed_new_login_password));
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        assertTrue(waitFor(() -> dialogWith("Walk-Thru Recorded") != null, 5));
        AlertDialog save = dialogWith("Walk-Thru Recorded");
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !captures("walkthrough").isEmpty(), 10));
        JsonObject walkThru = captures("walkthrough").get(0);
        assertEquals(name, str(walkThru, "name"));
        assertEquals(2, walkThru.getAsJsonArray("client_ctx").size());
        return walkThru;
    }

    private List<JsonObject> captures(String category) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : SdkCaptureEndpoints.of(sdk).captures(sdkApp)) if (category.equals(str(c, "category"))) found.add(c);
        return found;
    }

    /** The app at its log-in screen, the editor signed in to power mode's menu. */
    private void toPowerModeMenu() throws Exception {
        driver.launch();
        assertTrue(waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
        assertTrue(String.valueOf(driver.current), driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(5)));
        hold(3, 1100);
        assertTrue(waitFor(() -> dialogWith("to activate Power Mode") != null, 5));
        AlertDialog dialog = dialogWith("to activate Power Mode");
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(EDITOR);
        fields.get(1).setText(PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    /** Taps power mode's bubble and picks the items of the menus in turn. */
    private void menu(String... items) throws InterruptedException {
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        for (String item : items) {
            assertTrue(item + " in " + items(shownDialog()), waitFor(() -> shownDialog() != null && itemIndex(shownDialog(), item) >= 0, 5));
            shadowOf(shownDialog()).clickOnItem(itemIndex(shownDialog(), item));
        }
    }

    private static List<String> items(AlertDialog d) {
        List<String> items = new ArrayList<>();
        for (int i = 0; d != null && d.getListView() != null && i < d.getListView().getAdapter().getCount(); i++) items.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
        return items;
    }

    private static int itemIndex(AlertDialog d, String item) {
        if (d.getListView() == null) return -1;
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) return i;
        return -1;
    }

    /** Answers the dialogs shown in turn: the list item or button with each text. */
    private void pick(String... answers) throws InterruptedException {
        for (String answer : answers) {
            assertTrue(answer + " in " + (shownDialog() == null ? null : views(shownDialog().getWindow().getDecorView(), TextView.class).stream().map(t -> t.getText().toString()).collect(java.util.stream.Collectors.toList())),
                    waitFor(() -> shownDialog() != null && (itemIndex(shownDialog(), answer) >= 0 || AppDriver.tap(shownDialog().getWindow().getDecorView(), answer)), 5));
            if (itemIndex(shownDialog(), answer) >= 0) shadowOf(shownDialog()).clickOnItem(itemIndex(shownDialog(), answer));
        }
    }

    /** Taps the row of the current screen's list that shows the text. */
    private boolean tapRow(String text) {
        for (TextView t : views(driver.current.getWindow().getDecorView(), TextView.class)) {
            if (!text.equals(t.getText().toString())) continue;
            View row = t;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
            if (!(row.getParent() instanceof android.widget.ListView)) continue;
            android.widget.ListView list = (android.widget.ListView) row.getParent();
            int position = list.getPositionForView(row);
            return list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        return false;
    }

    /** A finger's tap on the view. */
    private void touch(View view) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        driver.runUntil(a -> false, Duration.ofMillis(300));
    }

    /** Holds the fingers on the current screen for the time, moving them a little as a hand does. */
    private void hold(int fingers, long millis) throws InterruptedException {
        View decor = driver.current.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1));
        for (int i = 1; i < fingers; i++)
            decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1));
        long end = System.currentTimeMillis() + millis;
        do {
            decor.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, fingers));
            driver.runUntil(a -> false, Duration.ofMillis(200));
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
            coords[i].x = 100 + 80 * i;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static AlertDialog dialogWith(String text) {
        AlertDialog d = shownDialog();
        return d != null && views(d.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains(text)) ? d : null;
    }

    private static AlertDialog shownDialog() {
        android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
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
