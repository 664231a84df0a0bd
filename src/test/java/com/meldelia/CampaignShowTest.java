/*
 * Tests that campaigns served by the test's server (sdkApp) appear over the running app, and that
 * their buttons, inputs and links act and report back. Each test adds campaign metadata and
 * content to sdkApp through the campaign helpers, then launches and triggers through
 * startAndTrigger. It then finds views in the current activity's decor view with the two find
 * helpers and taps or clicks them. It waits for the reported events (promo_imp, promo_clk,
 * step_clk, step_imp) or the stored answers to reach sdkApp. The campaign helpers must run before
 * startAndTrigger, because the campaigns are only read when the app launches.
 */
package com.meldelia;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldelia.ui.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Base64;
import java.util.function.Predicate;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.GifImageView;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.PromotionWebView;
import abbi.io.abbisdk.SdkManager;
import abbi.io.abbisdk.StarView;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Campaigns the stand-in serves show over the app's screen, and their calls to action act and report. */
@RunWith(RobolectricTestRunner.class)
public class CampaignShowTest extends SdkDriver {
    @Test
    public void aPopupShowsOverTheScreenAndItsButtonReports() throws Exception {
        campaign(101, "welcome", "PROMOTION_BUILDER",
                text("Welcome aboard") + "," + button("Got it", "abbi://ok", 1));
        startAndTrigger("welcome");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Welcome aboard"), 10));
        // Showing the campaign is reported as a promo_imp event whose promotion_id is the campaign
        // id.
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "101") != null, 10));

        // Tapping the button closes the popup and reports a promo_clk whose clk_type is the
        // button's call to action.
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Got it"));
        assertTrue(driver.waitFor(() -> !driver.visibleTexts().contains("Welcome aboard"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://ok") != null, 10));
    }

    @Test
    public void aSurveyTakesAnswersAndSubmitsThemToTheServer() throws Exception {
        // A survey with a mandatory radio question (cta_id 11), a 1 to 5 numeric rating (12), a
        // star rating (15), a free-text field (13) and a submit button (14); the star rating is
        // left unanswered and is never checked.
        campaign(102, "ask", "SURVEY", text("How often do you refer?") + ","
                + "{\"type\":\"input\",\"inputType\":\"radio\",\"cta_id\":11,\"mandatory\":true,\"style\":{\"width\":\"100%\",\"height\":\"80px\"},"
                + "\"widgets\":{\"0\":{\"type\":\"radio-item\",\"text\":\"Weekly\"},\"1\":{\"type\":\"radio-item\",\"text\":\"Monthly\"}}},"
                + "{\"type\":\"input\",\"inputType\":\"rate\",\"ratingType\":\"numbers\",\"minOptions\":1,\"maxOptions\":5,\"cta_id\":12,"
                + "\"style\":{\"width\":\"100%\",\"height\":\"40px\"}},"
                + "{\"type\":\"input\",\"inputType\":\"rate\",\"ratingType\":\"stars\",\"maxOptions\":5,\"cta_id\":15,\"style\":{\"width\":\"100%\",\"height\":\"40px\"}},"
                + "{\"type\":\"input\",\"inputType\":\"text\",\"placeholder\":\"Anything else?\",\"cta_id\":13,\"style\":{\"width\":\"100%\",\"height\":\"40px\"}},"
                + button("Send", "abbi://submit", 14));
        startAndTrigger("ask");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("How often do you refer?"), 10));
        View survey = driver.current.getWindow().getDecorView();
        View send = find(survey, "Send");
        assertFalse(send.isEnabled()); // the mandatory question is not answered yet
        // stars without a colour of their own are drawn in the rating's default colour, not transparent
        assertEquals(0xFF, Color.alpha((int) ReflectionHelpers.getField(find(survey, v -> v instanceof StarView), "color")));

        find(survey, "Monthly").performClick();
        // On the numeric rating this picks 4, which is later stored as "4".
        assertTrue(AppDriver.tap(survey, "4"));
        ((TextView) find(survey, "[Anything else?]")).setText("More flyers");
        // Answering the mandatory radio question alone is enough to enable Send.
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://submit") != null, 10));
        assertFalse(driver.visibleTexts().contains("How often do you refer?"));
        // Answers are stored on the user record for this uid, under keys built as survey_<campaign
        // id>_<cta_id>_<inputType>; for example 102, 13 and text give survey_102_13_text.
        String uid = SdkManager.getInstance().toJson().optString("uid");
        // Waits until the text answer has arrived before reading the record.
        assertTrue(driver.waitFor(() -> sdkApp.users.get(uid) != null && sdkApp.users.get(uid).has("survey_102_13_text"), 10));
        JsonObject answers = sdkApp.users.get(uid);
        assertEquals("Monthly", str(answers, "survey_102_11_radio"));
        assertEquals("4", str(answers, "survey_102_12_rate"));
        assertEquals("More flyers", str(answers, "survey_102_13_text"));
    }

    @Test
    public void aCarouselMovesBetweenItsSlidesWithTheNextAndPreviousButtons() throws Exception {
        campaign(103, "tour", "PROMOTION_BUILDER", "{\"type\":\"group\",\"groupType\":\"carousel\",\"style\":{\"width\":\"100%\",\"height\":\"100%\","
                + "\"indicators\":{\"show\":true,\"color\":\"#336699\"}},\"widgets\":{"
                + "\"0\":{\"type\":\"group\",\"widgets\":{\"0\":" + text("Share your link") + ",\"1\":" + button("Next", "abbi://nextSlide", 31) + "}},"
                + "\"1\":{\"type\":\"group\",\"widgets\":{\"0\":" + text("Earn a bonus") + ",\"1\":" + button("Back", "abbi://previousSlide", 32) + "}}}}");
        startAndTrigger("tour");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Share your link"), 10));
        View decor = driver.current.getWindow().getDecorView();
        // The slides are pages of the first ViewPager in the window, so the pager's current item
        // says which slide is shown.
        ViewPager pager = (ViewPager) find(decor, v -> v instanceof ViewPager);
        assertEquals(0, pager.getCurrentItem());

        // The tap is searched within the pager, so it reaches the button on the slide now shown.
        assertTrue(AppDriver.tap(pager, "Next"));
        assertTrue(driver.waitFor(() -> pager.getCurrentItem() == 1, 5));
        assertTrue(AppDriver.tap(pager, "Back"));
        assertTrue(driver.waitFor(() -> pager.getCurrentItem() == 0, 5));
        assertTrue(driver.waitFor(() -> events(sdkApp, "step_clk").size() >= 3, 10)); // the first slide, then each change
        assertEquals("abbi://SlideChanged", str(events(sdkApp, "step_clk").get(2), "clk_type"));
        assertEquals("103", str(events(sdkApp, "step_imp").get(2), "promotion_id"));
    }

    @Test
    public void aLauncherShowsByItselfAndItsButtonOpensTheLinkedCampaign() throws Exception {
        // Campaign 107 is triggered only by the API key "offer" and is never triggered here; the
        // launcher's button is the only way it can show.
        campaign(107, "offer", "PROMOTION_BUILDER", text("Refer three friends this month"));
        campaign(106, "", 1, "LAUNCHER", button("Help", "abbi://promotion/107", 61));
        // A null key launches the app without calling ABBI.trigger.
        startAndTrigger(null);
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Help"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "106") != null, 10));

        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Help"));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Refer three friends this month"), 10));
        assertTrue(driver.visibleTexts().contains("Help")); // the launcher stays
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "107") != null, 10));
        // The click that opened 107 is reported against the launcher, 106.
        assertEquals("106", str(event(sdkApp, "promo_clk", "clk_type", "abbi://promotion/107"), "promotion_id"));
    }

    @Test
    public void webContentAndAGifShowInAPopupThatClosesWhenThePageReachesItsEnd() throws Exception {
        MockWebServer assets = new MockWebServer(); // the host of the campaign's images
        assets.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same GIF bytes, whatever the path, so the image URL only
                // needs to point at this server.
                return new MockResponse().setHeader("Content-Type", "image/gif").setBody(new Buffer().write(Base64.getDecoder().decode(GIF)));
            }
        });
        assets.start();
        try {
            campaign(104, "help", "PROMOTION_BUILDER", "{\"type\":\"url\",\"uri\":\"https://harborcrest.example/help\",\"redirect_dismiss_regex\":\".*/done$\",\"cta_id\":41,"
                    + "\"style\":{\"width\":\"100%\",\"height\":\"300px\"}},"
                    + "{\"type\":\"img\",\"url\":\"" + assets.url("/spark.gif") + "\",\"style\":{\"width\":\"40px\",\"height\":\"40px\"}}");
            startAndTrigger("help");
            // The page's WebView is the view whose parent is a PromotionWebView; waiting for it
            // means the popup is on screen.
            assertTrue(driver.waitFor(() -> find(driver.current.getWindow().getDecorView(), v -> v.getParent() instanceof PromotionWebView) != null, 10));
            View decor = driver.current.getWindow().getDecorView();
            WebView web = (WebView) find(decor, v -> v.getParent() instanceof PromotionWebView);
            assertEquals("https://harborcrest.example/help", shadowOf(web).getLastLoadedUrl());
            ImageView gif = (ImageView) find(decor, v -> v instanceof GifImageView);
            assertTrue(driver.waitFor(() -> gif.getDrawable() != null, 10)); // its frame, decoded from the image the host served

            // Reports a finished page whose URL matches the dismiss pattern, as the WebView would
            // after a redirect.
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://harborcrest.example/help/done");
            assertTrue(driver.waitFor(() -> find(driver.current.getWindow().getDecorView(), v -> v.getParent() instanceof PromotionWebView) == null, 10));
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl()); // the page is let go with the campaign
            assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://ok") != null, 10));
        } finally {
            // Inside finally, so the image server stops even when an assertion fails.
            assets.shutdown();
        }
    }

    @Test
    public void callsToActionOpenTheirLinkOrTheSettingsOrCloseAndReportTheirClick() throws Exception {
        // The campaign helper hides the close button by default ("true"); setting "false" on the
        // canvas style brings it back for the last step.
        campaign(108, "act", "PROMOTION_BUILDER", text("Your bonus is waiting") + "," + button("Visit", "https://harborcrest.example/offers", 81)
                + "," + button("App settings", "abbi://settings", 82))
                .getAsJsonObject("canvas").getAsJsonObject("0").getAsJsonObject("style").addProperty("hideCloseBtn", "false");
        startAndTrigger("act");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Your bonus is waiting"), 10));
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Visit"));
        // The "Visit" call to action starts an ACTION_VIEW activity for its https URL.
        Intent link = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://harborcrest.example/offers", link.getDataString());
        assertTrue(driver.waitFor(() -> !driver.visibleTexts().contains("Your bonus is waiting"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "https://harborcrest.example/offers") != null, 10));

        // The campaign's cap is -1, so the same key can show it again after it closes.
        ABBI.trigger("act");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Your bonus is waiting"), 10));
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "App settings"));
        Intent settings = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://settings") != null, 10));

        ABBI.trigger("act");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Your bonus is waiting"), 10));
        // The close button is found by its content description, because it shows no text.
        find(driver.current.getWindow().getDecorView(), v -> "close".equals(v.getContentDescription())).performClick();
        assertTrue(driver.waitFor(() -> !driver.visibleTexts().contains("Your bonus is waiting"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://close") != null, 10));
        // One impression for each of the three triggers.
        assertEquals(3, events(sdkApp, "promo_imp").size());
    }

    @Test
    public void aSafeStartLinkOpensItsPageAndShowsItsCampaignWhenTheUserIsBack() throws Exception {
        campaign(111, "next", "PROMOTION_BUILDER", text("Thanks for reading"));
        // The safestart payload is Base64 of a JSON object with the page URL to open and the id of
        // the campaign to show afterwards.
        String start = Base64.getEncoder().encodeToString("{\"url\":\"https://harborcrest.example/guide\",\"promotion_id\":\"111\"}".getBytes());
        // Campaign 111 is then shown by this link rather than by a trigger of its own.
        campaign(110, "guide", "PROMOTION_BUILDER", text("Read our guide") + "," + button("Open guide", "abbi://safestart/" + start, 101));
        startAndTrigger("guide");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Read our guide"), 10));
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Open guide"));
        // The link's page is opened first, as the next started activity.
        assertEquals("https://harborcrest.example/guide", shadowOf(driver.app).getNextStartedActivity().getDataString());
        driver.toBackground(); // the page opens over the app; then the user comes back
        driver.toForeground();
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Thanks for reading"), 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://safestart/") != null, 10));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "111") != null, 10));
    }

    @Test
    public void maybeLaterPutsACampaignAwayUntilItsTimeComes() throws Exception {
        // a campaign without trigger key shows by itself, on the screen its rule names
        campaign(109, "", 1, "PROMOTION_BUILDER", text("Invite a neighbour") + "," + button("Later", "abbi://maybe", 91));
        // Campaign 109 is the first one added, hence index 0; its filter limits it to the
        // PrivacyPolicyActivity screen, the screen startAndTrigger waits for.
        sdkApp.promotions.get(0).getAsJsonObject().add("filter", JsonParser.parseString("{\"expression\":\"VIEW(PrivacyPolicyActivity)\"}"));
        startAndTrigger(null);
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Invite a neighbour"), 10));
        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Later"));
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://maybe") != null, 10));
        assertEquals("abbi://maybe", PromoStore.getInstance().getPromoStatusValue(109L));
        int shown = events(sdkApp, "promo_imp").size();
        // The predicate is never true, so this only lets three seconds of app time pass.
        driver.runUntil(a -> false, Duration.ofSeconds(3));
        assertFalse(driver.visibleTexts().contains("Invite a neighbour"));
        // No new impression during that time: the campaign stays away even though its screen is
        // still shown.
        assertEquals(shown, events(sdkApp, "promo_imp").size());

        newProcess(); // the app starts again: "later" has not come yet
        // The status survives a new process, so the campaign stays away after the restart too.
        startAndTrigger(null);
        driver.runUntil(a -> false, Duration.ofSeconds(3));
        assertFalse(driver.visibleTexts().contains("Invite a neighbour"));
        assertEquals(shown, events(sdkApp, "promo_imp").size());
    }

    @Test
    public void richTextBreaksTheLineAfterTheWordsBeforeAPieceStartingWithANewLine() throws Exception {
        // A delta of two inserts, "Hello" and "\nWorld\n"; the second starts with a newline, which
        // must break the line after "Hello".
        String delta = "{\"ops\":[{\"insert\":\"Hello\"},{\"insert\":\"\\nWorld\\n\"}]}";
        // The rich text is given Base64-encoded in the widget's "richtext" field.
        campaign(112, "news", "PROMOTION_BUILDER", "{\"type\":\"text\",\"richtext\":\"" + Base64.getEncoder().encodeToString(delta.getBytes())
                + "\",\"style\":{\"width\":\"100%\",\"height\":\"80px\"}}");
        startAndTrigger("news");
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_imp", "promotion_id", "112") != null, 10));
        TextView shown = (TextView) find(driver.current.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains("World"));
        // "Hello" + "\nWorld\n" gives "Hello\nWorld": the break after Hello is kept and the
        // trailing newline is not shown.
        assertEquals("Hello\nWorld", shown.getText().toString());
    }

    // --- helpers

    /** A one-pixel GIF image. */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    /** The first view (depth first) that passes the test, or null. */
    private static View find(View view, Predicate<View> test) {
        // The view itself is tested before its children, so a matching root is returned at once.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match in a child's subtree ends the search; later siblings are not
                // visited.
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** The view showing the text (a hint as "[hint]"), or null. */
    private static View find(View view, String text) {
        // A TextView matches when its text equals the given text, or when its text is empty and
        // "[" + hint + "]" equals it; for example "[Anything else?]" finds the empty field hinted
        // "Anything else?".
        return find(view, v -> v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || ((TextView) v).getText().length() == 0 && text.equals("[" + ((TextView) v).getHint() + "]")));
    }

    private void startAndTrigger(String key) throws InterruptedException {
        // Waits for session_started, then for the PrivacyPolicyActivity screen, and gives one more
        // second before triggering, so the campaign has its screen to show over.
        driver.launch();
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
        assertTrue(driver.runUntilScreen(PrivacyPolicyActivity.class, Duration.ofSeconds(20)));
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        // The key is used only after the screen is up.
        if (key != null) ABBI.trigger(key);
    }

    /** A campaign waiting for the API trigger key, whose content is one canvas with the widgets (JSON objects, comma-separated). */
    private JsonObject campaign(long id, String key, String cls, String widgets) {
        // Trigger -1 makes the campaign wait for its API key.
        return campaign(id, key, -1, cls, widgets);
    }

    /** A campaign with the trigger (-1 API trigger key, 1 static: shown on any screen). */
    private JsonObject campaign(long id, String key, int trigger, String cls, String widgets) {
        // A cap of -1 lets the campaign show any number of times.
        JsonObject meta = JsonParser.parseString("{\"_id\":" + id + ",\"key\":\"" + key + "\",\"trigger\":" + trigger + ",\"cap\":-1,\"priority\":1,"
                + "\"enabled\":true,\"revision_id\":\"1\"}").getAsJsonObject();
        sdkApp.promotions.add(meta);
        // The comma-separated widgets are wrapped in brackets to parse them as a JSON array.
        JsonArray list = JsonParser.parseString("[" + widgets + "]").getAsJsonArray();
        JsonObject widgetMap = new JsonObject();
        // The canvas takes its widgets as an object keyed by position, so a text and a button
        // become {"0": text, "1": button}.
        for (int i = 0; i < list.size(); i++) widgetMap.add(String.valueOf(i), list.get(i));
        // The canvas style hides the close button by default ("true").
        JsonObject content = JsonParser.parseString("{\"cls\":\"" + cls + "\",\"key\":\"" + key + "\",\"version\":1,"
                + "\"components\":{\"0\":{\"type\":\"promotion\",\"canvas\":0}},"
                + "\"canvas\":{\"0\":{\"style\":{\"width\":\"80%\",\"height\":\"60%\",\"backgroundColor\":\"#ffffff\",\"hideCloseBtn\":\"true\"}}}}")
                .getAsJsonObject();
        content.getAsJsonObject("canvas").getAsJsonObject("0").add("widgets", widgetMap);
        // Content is stored under the campaign id as a string; the returned object lets a test
        // change the content after it is added.
        sdkApp.contents.put(String.valueOf(id), content);
        return content;
    }

    /**
     * The text goes into the JSON as given, so it must not hold quotes or backslashes.
     */
    private static String text(String text) {
        return "{\"type\":\"text\",\"text\":\"" + text + "\",\"style\":{\"width\":\"100%\",\"height\":\"40px\"}}";
    }

    /**
     * Buttons take half the width and sit at the bottom; the cta string goes into the JSON
     * unescaped.
     */
    private static String button(String text, String cta, long ctaId) {
        return "{\"type\":\"btn\",\"text\":\"" + text + "\",\"cta\":\"" + cta + "\",\"cta_id\":" + ctaId
                + ",\"style\":{\"width\":\"50%\",\"height\":\"40px\",\"vAlign\":\"bottom\"}}";
    }

}
