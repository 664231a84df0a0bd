/*
 * Launches the app under Robolectric and checks what the guidance SDK sends to SdkServer: session
 * and screen events, background and foreground, user id and attributes, goals, deep links, offline
 * storage and an unknown app key. Each test first launches until a session_started event is
 * recorded, and restartApp stands for a new app process. Because the SDK sends in the background,
 * every check polls the server's recorded state (sdkApp's events and users, sdk.requests) through
 * driver.waitFor instead of asserting at once. sdk and sdkApp are inherited fields, and the
 * offline test replaces both when it starts a new server.
 */
package com.meldelia;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.meldelia.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.GoalsManager;
import abbi.io.abbisdk.OfflineEventStore;
import abbi.io.abbisdk.SdkManager;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's start starts the guidance SDK against its stand-in server (stubs/server/stubserver/SdkServer). */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkDriver {
    /**
     * The app key from the app's own resources; it selects this app's record on the server and
     * forms the scheme of the deep links the SDK should accept.
     */
    private final String key = driver.app.getString(R.string.abbi_app_key);

    @Test
    public void appStartStartsTheSessionAndReportsScreensBackgroundAndForeground() throws Exception {
        launchUntilSessionStarted();
        assertTrue(driver.waitFor(() -> event(sdkApp, "view_transition", "to_view", "LoginActivity") != null, 10));
        driver.toBackground();
        assertTrue(driver.waitFor(() -> !events(sdkApp, "app_entered_bg").isEmpty(), 10));
        driver.toForeground();
        assertTrue(driver.waitFor(() -> {
            // afterLast keeps only the event types after the last background event, so these must
            // come from the return to the foreground. For example [session_started,
            // view_transition, app_entered_bg, session_started, app_entered_fg] leaves
            // [session_started, app_entered_fg].
            List<String> after = afterLast(types(sdkApp), "app_entered_bg");
            return after.contains("session_started") && after.contains("app_entered_fg");
        }, 10));
    }

    @Test
    public void userAttributesAndUserIdReachUsersAndAreKeptAcrossRestarts() throws Exception {
        launchUntilSessionStarted();
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setUserId("dana-1");
        driver.toBackground(); // the next event carries the attributes set since the last one
        assertTrue(driver.waitFor(() -> {
            // The server keeps users keyed by user id, so this entry exists only once the id set
            // above has been sent.
            JsonObject user = sdkApp.users.get("dana-1");
            return user != null && "gold".equals(str(user, "plan")) && "dana-1".equals(str(user, "app_user_id"));
        }, 10));

        restartApp();
        // The stored id must be on the new session's first event, with no setUserId call in the
        // new process.
        assertTrue(driver.waitFor(() -> event(sdkApp, "session_started", "app_user_id", "dana-1") != null, 20));
        assertEquals("dana-1", SdkManager.getInstance().getUid());
        // Both values read back from the SDK in the new process, which shows they were restored
        // and not only sent.
        assertEquals("gold", SdkManager.getInstance().getAttributes().getAttribute("plan"));
    }

    @Test
    public void aGoalReachesEventsAndIsKeptForTheUser() throws Exception {
        launchUntilSessionStarted();
        ABBI.sendGoal("first_referral", Map.<String, Object>of("amount", "250"), "API");
        assertTrue(driver.waitFor(() -> event(sdkApp, "goal", "goal_id", "first_referral") != null, 10));
        // The goal's own properties arrive nested under __attributes__, not at the event's top
        // level.
        assertEquals("250", event(sdkApp, "goal", "goal_id", "first_referral").getAsJsonObject("__attributes__").get("amount").getAsString());

        restartApp();
        // the server's app definition hands the user's goals back; the new session's events carry them
        assertTrue(driver.waitFor(() -> {
            List<JsonObject> sessions = events(sdkApp, "session_started");
            // At least two session_started events are needed (first launch and restart), and only
            // the latest one must list the goal.
            return sessions.size() >= 2 && str(sessions.get(sessions.size() - 1), "goals").contains("first_referral");
        }, 20));
        // A count of 1 shows the goal handed back for the user is kept once and not added again.
        assertEquals(1, GoalsManager.getInstance().getGoalCount("first_referral"));
    }

    @Test
    public void deepLinksWithTheAppKeySetAnAttributeAndSendAGoal() throws Exception {
        launchUntilSessionStarted();
        // The scheme is the fixed prefix plus this app's key; the path names the action and the
        // query gives attribute name and value.
        openDeepLink("com.walkme." + key + ":///set_user_attribute?tier=silver");
        String uid = String.valueOf(SdkManager.getInstance().toJson().optString("uid")); // none where the device has no id
        assertTrue(driver.waitFor(() -> sdkApp.users.get(uid) != null && "silver".equals(str(sdkApp.users.get(uid), "tier")), 10));

        // The path segment after send_goal is the goal id, and the query parameters become the
        // goal's attributes.
        openDeepLink("com.walkme." + key + ":///send_goal/opened_link?source=email");
        assertTrue(driver.waitFor(() -> event(sdkApp, "goal", "goal_id", "opened_link") != null, 10));
        assertEquals("email", event(sdkApp, "goal", "goal_id", "opened_link").getAsJsonObject("__attributes__").get("source").getAsString());

        // another app's key: not the SDK's link
        openDeepLink("com.walkme.otherapp:///send_goal/not_mine");
        // A predicate that is never met makes runUntil run the app for the full 2 seconds, so a
        // goal from this link would have had time to arrive before its absence is asserted.
        driver.runUntil(a -> false, Duration.ofSeconds(2));
        assertEquals(null, event(sdkApp, "goal", "goal_id", "not_mine"));
    }

    @Test
    public void eventsMadeWhileTheServerIsDownAreKeptEncryptedAndSentWhenItAnswers() throws Exception {
        launchUntilSessionStarted();
        // With the server stopped, sends fail, so the next events are kept on the device.
        sdk.stop();
        ABBI.sendGoal("offline_goal", Map.of(), "API");
        driver.toBackground(); // going to the background writes the kept events to a file
        // The SDK's storage directory is read from its eventsDir field through SdkDriver.field.
        File dir = new File((String) SdkDriver.field(OfflineEventStore.class, "eventsDir"));
        assertTrue(driver.waitFor(() -> stored(dir).size() > 0, 10));
        for (File f : stored(dir)) {
            String content = new String(Files.readAllBytes(f.toPath()));
            // Neither event name may appear as plain text in any stored file.
            assertFalse(content.contains("offline_goal") || content.contains("app_entered_bg"));
        }

        sdk = SdkServer.start();
        // The new server has its own apps map, so the app record is looked up again by key.
        sdkApp = sdk.apps.get(key);
        restartApp();
        assertTrue(driver.waitFor(() -> {
            JsonObject goal = event(sdkApp, "goal", "goal_id", "offline_goal");
            // The goal must be marked as sent from offline storage, and the directory must be
            // empty, so the stored events were sent and then removed.
            return goal != null && "1".equals(str(goal, "offline")) && stored(dir).isEmpty();
        }, 20));
        assertNotNull(event(sdkApp, "app_entered_bg", "offline", "1"));
    }

    @Test
    public void anUnknownAppKeyLeavesTheSdkOffAndTheAppRunning() throws Exception {
        launchUntilSessionStarted();
        sdk.apps.clear(); // the server no longer knows the app's key
        // Requests recorded before the restart are skipped, so only the new process's requests are
        // checked.
        int before = sdk.requests.size();
        restartApp();
        // The app must still reach the login screen although the SDK is refused.
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        assertTrue(driver.waitFor(() -> !sdk.unknownKeys.isEmpty(), 10));
        driver.runUntil(a -> false, Duration.ofSeconds(2));
        List<String> asked = new ArrayList<>();
        // The list is locked while sliced, as it is the same list the server adds to while
        // receiving.
        synchronized (sdk.requests) {
            for (SdkServer.Received r : sdk.requests.subList(before, sdk.requests.size()))
                if (r.data != null && r.data.isJsonObject() && mine(r.data.getAsJsonObject())) asked.add(r.path);
        }
        // Exactly one request of this app, to apps, is expected: after the key is refused the SDK
        // asks for nothing more.
        assertEquals(List.of("apps"), asked);
    }

    // --- helpers

    private void launchUntilSessionStarted() throws InterruptedException {
        driver.launch();
        // The first session_started event marks the SDK as started, so tests may then call ABBI.
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
    }

    /** The app is started again in a new process: the SDK starts as the app's onCreate starts it. */
    private void restartApp() throws Exception {
        newProcess();
        driver.launch();
    }

    private void openDeepLink(String link) {
        // The package's own launch intent with the link as its data, so the launcher screen
        // receives the link.
        Intent intent = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        intent.setData(Uri.parse(link));
        driver.show(intent);
    }

    private static List<String> afterLast(List<String> list, String item) {
        // lastIndexOf gives -1 when the item is absent, so the slice then starts at 0 and the
        // whole list is returned.
        return list.subList(list.lastIndexOf(item) + 1, list.size());
    }

    private static List<File> stored(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory does not exist; that counts as no stored files.
        return files == null ? List.of() : List.of(files);
    }
}
