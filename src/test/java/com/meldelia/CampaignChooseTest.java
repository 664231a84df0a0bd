package com.meldelia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldelia.ui.dashborad.DashBoardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ConfigStore;
import abbi.io.abbisdk.PromoStore;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SDK fetches and keeps the campaigns the stand-in serves, chooses the one for the screen, and shows a triggered one. */
@RunWith(RobolectricTestRunner.class)
public class CampaignChooseTest extends SdkDriver {
    @Test
    public void campaignsAndTheirContentAreFetchedAndKept() throws Exception {
        // Trigger 1 is a static campaign, but only for DashBoardActivity. So it is fetched and
        // cached here but never shown.
        campaign(201, "", 1, 1, "VIEW(DashBoardActivity)", "Kept for later"); // not on the screens this test reaches
        campaign(202, "later", -1, -1, "", "Waits for its key");
        startSession();
        // cached gives null while nothing is stored, so the null check comes before has("202").
        assertTrue(driver.waitFor(() -> cached("PROMOTION_CONTENT") != null && cached("PROMOTION_CONTENT").has("202"), 20));
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(20))); // this start's screens have settled
        // The static campaign 201 is expected first in the "*" list of the cached campaign data.
        assertEquals("201", cached("PROMOTION_DATA").getJSONArray("*").getJSONObject(0).getString("_id"));
        assertTrue(cached("PROMOTION_CONTENT").getJSONObject("201").toString().contains("Kept for later"));
        // The content of 202 was requested exactly once during the first start.
        assertEquals(1, fetched("promotions/202"));

        // the next start, with the same app definition, takes the campaigns from the cache
        newProcess();
        startSession();
        // After the restart the stored campaigns must be enough: triggering "later" shows 202
        // while its fetch count stays at 1.
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(20))); // and the next start's
        ABBI.trigger("later");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Waits for its key"), 10));
        assertEquals(1, fetched("promotions/202"));
    }

    @Test
    public void aHappyMomentCampaignForTheDashboardShowsThereAndNotBefore() throws Exception {
        campaign(211, "", 0, 1, "VIEW(DashBoardActivity)", "Refer a neighbour");
        // a user of the app since yesterday: happy moments wait for a user's first minute in the app
        PromoStore.getInstance().putValue("WalkMeUser", "user_creation_ts", System.currentTimeMillis() - 24 * 3600 * 1000L);
        // The session starts only after the creation time has been stored.
        newProcess();
        startSession();
        // Runs the app for 3 seconds with a condition that never holds, only to let pending work
        // run. The result is ignored.
        driver.runUntil(a -> false, Duration.ofSeconds(3));
        // No impression before the log-in, because the rule names the dashboard only.
        assertEquals(null, event(sdkApp, "promo_imp", "promotion_id", "211"));
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(20)));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Refer a neighbour"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "211") != null, 10));
    }

    @Test
    public void aTriggeredCampaignShowsWhenTheAppTriggersIt() throws Exception {
        campaign(221, "spring_offer", -1, -1, "", "Spring offer");
        startSession();
        driver.runUntil(a -> false, Duration.ofSeconds(3));
        assertEquals(null, event(sdkApp, "promo_imp", "promotion_id", "221"));
        ABBI.trigger("spring_offer");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Spring offer"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "221") != null, 10));
    }

    @Test
    public void aCampaignWhoseSegmentExcludesTheUserIsPassedOver() throws Exception {
        // Both campaigns are static. 231 has the higher priority, but its segment asks for 'gold',
        // so with 'silver' only 232 may show.
        campaign(231, "", 1, 2, "APP(plan) == 'gold'", "Gold members only");
        campaign(232, "", 1, 1, "APP(plan) == 'silver'", "Silver members");
        // Set before the launch, so the segment rules are evaluated with it.
        ABBI.setUserAttribute("plan", "silver");
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Silver members"), 20));
        assertNotNull(event(sdkApp, "promo_imp", "promotion_id", "232"));
        assertEquals(null, event(sdkApp, "promo_imp", "promotion_id", "231"));
        assertFalse(driver.visibleTexts().contains("Gold members only"));
    }

    @Test
    public void aCampaignForUsersPastTheCompanyCodeButNotYetAtTheDashboardShows() throws Exception {
        // the company code screen is the first the app opens; the dashboard waits for a log-in
        campaign(251, "", 1, 1, "!VISITED_VIEW(DashBoardActivity) && VISITED_VIEW(CompanyCodeActivity)", "Finish signing up");
        startSession();
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "251") != null, 20));
        assertTrue(driver.visibleTexts().contains("Finish signing up"));
    }

    @Test
    public void aCampaignIsNotShownAgainAfterItsLimit() throws Exception {
        // Allows one static campaign per session. 241's priority of 2 makes it the one shown
        // first.
        sdkApp.caps.addProperty("max_session_static_imps", 1); // one static campaign a session
        campaign(241, "", 1, 2, "", "Once only"); // its own limit: once
        campaign(242, "", 1, 1, "", "Next time");
        newProcess(); // the SDK asked for the app's caps when the app was made, before the test set them
        startSession();
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Once only"), 10));
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Got it"));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "promotion_id", "241") != null, 10));
        // Three seconds without "Next time" shows that the session limit held after 241 was
        // closed.
        driver.runUntil(a -> false, Duration.ofSeconds(3));
        assertFalse(driver.visibleTexts().contains("Next time"));

        newProcess(); // a new session, and 241 reached its limit
        startSession();
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Next time"), 10));
        // Over both sessions, 241 has exactly one impression.
        assertEquals(1, events(sdkApp, "promo_imp").stream().filter(e -> str(e, "promotion_id").equals("241")).count());
    }

    // --- helpers

    private void startSession() throws InterruptedException {
        // Counts the earlier events first, so a session from an earlier start in the same test
        // does not satisfy the wait.
        int before = events(sdkApp, "session_started").size();
        driver.launch();
        assertTrue(driver.waitFor(() -> events(sdkApp, "session_started").size() > before, 20));
    }

    /**
     * A campaign of the stand-in: its list entry (API trigger key, trigger 1 static / 0 happy moment / -1 API, priority,
     * segment rule) and its content, a popup with a text and a "Got it" button.
     */
    private void campaign(long id, String key, int trigger, int priority, String segment, String text) {
        // segment and text are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        JsonObject entry = JsonParser.parseString("{\"_id\":" + id + ",\"trigger\":" + trigger + ",\"cap\":1,\"priority\":" + priority
                + ",\"enabled\":true,\"revision_id\":\"1\",\"filter\":{\"expression\":\"" + segment + "\"}}").getAsJsonObject();
        // An empty key leaves "key" out of the list entry, while the content still carries it as
        // "".
        if (!key.isEmpty()) entry.addProperty("key", key);
        sdkApp.promotions.add(entry);
        sdkApp.contents.put(String.valueOf(id), JsonParser.parseString("{\"cls\":\"PROMOTION_BUILDER\",\"key\":\"" + key + "\",\"version\":1,"
                + "\"components\":{\"0\":{\"type\":\"promotion\",\"canvas\":0}},"
                + "\"canvas\":{\"0\":{\"style\":{\"width\":\"80%\",\"height\":\"60%\",\"backgroundColor\":\"#ffffff\",\"hideCloseBtn\":\"true\"},"
                + "\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"" + text + "\",\"style\":{\"width\":\"100%\",\"height\":\"40px\"}},"
                + "\"1\":{\"type\":\"btn\",\"text\":\"Got it\",\"cta\":\"abbi://ok\",\"cta_id\":1,\"style\":{\"width\":\"50%\",\"height\":\"40px\",\"vAlign\":\"bottom\"}}}}}}")
                .getAsJsonObject());
    }

    private static JSONObject cached(String name) {
        // Any exception while loading gives null, so callers test for null.
        try {
            return ConfigStore.getInstance().loadJson(name);
        } catch (Exception e) {
            return null;
        }
    }
}
