/*
 * Tests the SDK's power mode: the multi-finger hold that opens the log-in dialog, password and
 * second-factor log-in, and the menu's jobs (exit, app info with log upload, preview and
 * simulate). Each test starts the app through launch(), and most then call logInToMenu, which logs
 * in with the shared editor credentials. The tests then drive the menu's screens and wait for the
 * SDK's StateManager state or the events and logs that reach sdkApp. The simulate test replaces
 * the JVM's SecurityManager while the app tries to exit, then starts a new process and reads what
 * the SDK's requests carry.
 */
package com.meldelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.PowerModeMenu;
import abbi.io.abbisdk.PowerModeSimulator;
import abbi.io.abbisdk.StateManager;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubserver.SdkPowerModeEndpoints;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's power mode: entry gesture, editor log-in, and the menu's jobs. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeTest extends SdkDriver {
    /**
     * The credentials the log-in tests expect to reach the menu; the uploaded log is also expected
     * to name EDITOR as its editor.
     */
    static final String EDITOR = "lee@harborcrest.example", PASSWORD = "Editor#2024";
    @Test
    public void holdingTheAppsNumberOfFingersOpensTheLogIn() throws Exception {
        launch();
        // A two-finger hold of 1500 opens nothing; a three-finger hold of 1100 opens the "to
        // activate Power Mode" dialog.
        hold(driver, 2, 1500); // not the app's number of fingers
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        assertEquals(null, dialogWith("to activate Power Mode"));
        hold(driver, 3, 1100);
        assertTrue(driver.waitFor(() -> dialogWith("to activate Power Mode") != null, 5));
    }

    @Test
    public void theConfiguredEditorLogsInToTheMenu() throws Exception {
        launch();
        powerModeLogIn(driver, EDITOR, PASSWORD);
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
        // Entering the menu is reported as pm_start with mode "pm".
        assertTrue(driver.waitFor(() -> event(sdkApp, "pm_start", "mode", "pm") != null, 10));
    }


    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        launch();
        powerModeLogIn(driver, EDITOR, "Wrong#2024");
        assertTrue(driver.waitFor(() -> shownDialog() != null && texts(shownDialog()).contains("Wrong username or password"), 10));
        assertFalse(StateManager.getInstance().getState() instanceof PowerModeMenu);
    }

    @Test
    public void anEditorWithASecondFactorLogsInWithTheAuthenticatorsCode() throws Exception {
        launch();
        powerModeLogIn(driver, "kim@harborcrest.example", "Second#2024");
        // This editor needs a second factor, so the password alone only leads to the "Multi Factor
        // Authentication" dialog.
        assertTrue(driver.waitFor(() -> shownDialog() != null && texts(shownDialog()).contains("Multi Factor Authentication"), 10));
        AlertDialog mfa = shownDialog();
        // The code is derived by SdkPowerModeEndpoints.code from the editor's authenticator key
        // and the current time, and is entered in the dialog's first EditText.
        views(mfa.getWindow().getDecorView(), EditText.class).get(0)
                .setText(String.valueOf(SdkPowerModeEndpoints.code("hc24-kim-authenticator", System.currentTimeMillis())));
        mfa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    @Test
    public void anExpiredTokenEndsPowerModeWhenTheAppComesBack() throws Exception {
        logInToMenu();
        // With the server's tokens expired, the move to the background and back makes the SDK
        // leave power mode and report pm_exit.
        SdkPowerModeEndpoints.of(sdk).expireTokens();
        driver.toBackground();
        driver.toForeground();
        assertTrue(driver.waitFor(() -> !StateManager.getInstance().isActive(), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "pm_exit", "mode", "pm") != null, 10));
    }

    @Test
    public void exitLeavesPowerMode() throws Exception {
        logInToMenu();
        menu(driver, "Exit Power Mode");
        assertTrue(driver.waitFor(() -> !StateManager.getInstance().isActive(), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "pm_exit", "mode", "pm") != null, 10));
    }

    @Test
    public void appInfoShowsTheAppAndSendsTheLogsToTheServer() throws Exception {
        logInToMenu();
        menu(driver, "App Info");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("App Info") && driver.visibleTexts().contains("SDK Version"), 5));
        ListView info = views(driver.current.getWindow().getDecorView(), ListView.class).get(0);
        TextView title = views(info, TextView.class).stream().filter(t -> "SDK Version".contentEquals(t.getText())).findFirst().get();
        // The "SDK Version" title must measure 20sp under this display's metrics, within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, title.getResources().getDisplayMetrics()), title.getTextSize(), 0.01f);
        // waitFor re-runs this: it taps "Track Logs" or "Send Logs" once either is visible, and
        // otherwise scrolls the list and returns false to try again.
        assertTrue(driver.waitFor(() -> AppDriver.tap(info, "Track Logs") || AppDriver.tap(info, "Send Logs") || scroll(info), 5));
        Logger.logInfo("a line while tracking"); // what the SDK logs from here on goes to the file sent
        assertTrue(driver.waitFor(() -> AppDriver.tap(info, "Send Logs") || scroll(info), 5));
        assertTrue(driver.waitFor(() -> !sdkApp.logs.isEmpty(), 10));
        // The upload carries the editor, the file name "logs.txt" and the log text, which must
        // contain "GuideSDK" and the line logged while tracking.
        JsonObject log = sdkApp.logs.get(0);
        assertEquals(EDITOR, str(log, "editor"));
        assertEquals("logs.txt", str(log, "file"));
        assertTrue(str(log, "content").contains("GuideSDK") && str(log, "content").contains("a line while tracking"));
    }

    @Test
    public void previewListsTheAppsCampaignsAndShowsTheOneChosen() throws Exception {
        // The campaign's name is what the preview list shows, and its text is what the popup
        // shows.
        campaign(301, "Welcome tour", "Refer a friend, earn a bonus");
        logInToMenu();
        menu(driver, "Preview");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(driver.waitFor(() -> tapRow(driver, "Welcome tour"), 5));
        // The chosen campaign shows outside the list screen, and the choice is reported as a
        // pm_action event.
        assertTrue(driver.waitFor(() -> !(driver.current instanceof WMPromotionsActivity)
                && driver.visibleTexts().contains("Refer a friend, earn a bonus"), 10));
        assertNotNull(event(sdkApp, "pm_action", "action", "preview_selected"));
    }

    @Test
    public void simulateRestartsTheAppPlayingTheChosenCampaigns() throws Exception {
        campaign(302, "Bonus reminder", "Your bonus is waiting");
        logInToMenu();
        menu(driver, "Simulate");
        assertTrue(driver.runUntilScreen(WMPromotionsActivity.class, Duration.ofSeconds(10)));
        assertTrue(driver.waitFor(() -> tapRow(driver, "Bonus reminder"), 5));
        // Once a row is chosen, the toolbar's simulate icon offers the ways to simulate.
        shadowOf(driver.current).clickMenuItem(R.id.abbi_walk_power_mode_simulate_toolbar_icon);
        SecurityManager host = System.getSecurityManager();
        boolean[] exited = {false};
        // checkExit records the exit and throws, so the app's System.exit does not end the test's
        // JVM; checkPermission allows everything else.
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
            choose(driver, "Simulate my past activity");
            driver.runUntil(a -> false, Duration.ofSeconds(1));
        } finally {
            // The previous SecurityManager is restored even if choosing fails.
            System.setSecurityManager(host);
        }
        assertTrue(exited[0]);
        newProcess();
        // Requests from before the new launch are skipped by simulated(before).
        int before = sdk.requests.size();
        driver.launch();
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeSimulator, 20));
        // The new process's requests must carry the simulation naming campaign 302.
        assertTrue(driver.waitFor(() -> simulated(before).contains("\"promotion_ids\":[302]"), 10));
    }

    // --- helpers

    /** The simulation the SDK's requests since the index carry (x-abbi-pmode, Base64 JSON). */
    private String simulated(int since) {
        // Holds the list's lock while walking the sublist.
        synchronized (sdk.requests) {
            // Only requests from index since onward are searched; the first carrying x-abbi-pmode
            // wins, and its value is Base64-decoded to JSON text.
            for (SdkServer.Received r : sdk.requests.subList(since, sdk.requests.size()))
                if (r.data != null && r.data.isJsonObject() && r.data.getAsJsonObject().has("x-abbi-pmode"))
                    return new String(java.util.Base64.getDecoder().decode(str(r.data.getAsJsonObject(), "x-abbi-pmode")));
        }
        // The empty string makes the caller's contains check fail, so waitFor keeps polling.
        return "";
    }

    /** A campaign of the app, started only by the API (so only the preview shows it): a popup with a text. */
    private void campaign(long id, String name, String text) {
        // Trigger -1, the key "pm-" plus the id and an empty filter expression mean nothing shows
        // the campaign on its own.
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
        powerModeLogIn(driver, EDITOR, PASSWORD);
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    /**
     * Waits up to 30 for the PrivacyPolicyActivity screen, then up to 20 for session_started.
     */
    private void launch() throws InterruptedException {
        driver.launch();
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
    }

    private static boolean scroll(ListView list) {
        // Moves the list by 200 pixels to bring later rows into view.
        list.scrollListBy(200);
        return false;
    }

}
