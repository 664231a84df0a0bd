/*
 * Robolectric tests for the review screens reached from the dashboard's side menu: the list of
 * review sites, rating the company, and the feedback form shown for a low rating. Each test signs
 * in, waits for a fully loaded dashboard, opens a screen by its menu label and works its views by
 * id. It then checks both the screen that follows and the rows the app wrote to the server's
 * company_reviews and review_clicks tables. Server rows are read after polling with timeouts,
 * because the app's requests complete only while the driver runs the looper.
 */
package com.meldelia;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.meldelia.ui.MeldeliaWebView;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.monitoring.MonitoringActivity;
import com.meldelia.ui.monitoring.RatingViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static com.meldelia.AppDriver.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Monitoring the company's review sites and writing a review of the company, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends AppTestBase {
    private void logIn() throws Exception {
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        // The dashboard counts as ready only when the menu has an adapter and the referral-count
        // text is filled in, so that its data is on screen before any menu tap.
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null
                && !((TextView) a.findViewById(R.id.tv_dashboard_referral_counts)).getText().toString().isEmpty(),
                Duration.ofSeconds(30)));
    }

    /**
     * Taps the side-menu entry with this label and fails unless the given screen opens within ten
     * seconds.
     */
    private void openFromMenu(String label, Class<? extends android.app.Activity> screen) throws Exception {
        assertTrue(driver.tapMenu(label));
        assertTrue(driver.runUntilScreen(screen, Duration.ofSeconds(10)));
    }

    /** Taps the review site in the monitoring list; the site opens in the web view. */
    private String openSite(String title) throws InterruptedException {
        // Waits for exactly two rows so that tap finds laid-out rows to search by title.
        assertTrue(driver.runUntil(a -> ((RecyclerView) a.findViewById(R.id.rv_monitoring_list_view)).getChildCount() == 2,
                Duration.ofSeconds(5)));
        assertTrue(tap(driver.current.findViewById(R.id.rv_monitoring_list_view), title));
        assertTrue(driver.runUntilScreen(MeldeliaWebView.class, Duration.ofSeconds(5)));
        // The web view's title must be the name of the tapped site.
        assertEquals(title, ((TextView) driver.current.findViewById(R.id.textTitle)).getText().toString());
        // Returns the URL the web view last loaded, so callers can check which site's link was
        // opened.
        return shadowOf((WebView) driver.current.findViewById(R.id.webView_privacy)).getLastLoadedUrl();
    }

    /**
     * Returns the review of user "1", the signed-in advocate, or null; the tests rely on there
     * being at most one such row.
     */
    private JsonObject review() {
        for (JsonObject r : server.table("company_reviews").values())
            if (r.get("user_id").getAsString().equals("1")) return r;
        return null;
    }

    private void openRating() throws Exception {
        openFromMenu("Rate HarborCrest", RatingViewActivity.class);
        // The rating screen counts as usable once its rating layout is visible.
        assertTrue(driver.runUntil(a -> a.findViewById(R.id.cl_rating_view_layout).getVisibility() == View.VISIBLE,
                Duration.ofSeconds(10)));
    }

    @Test
    public void monitoringListsTheSitesAndOpensOneInTheWebView() throws Exception {
        logIn();
        openFromMenu("Monitoring", MonitoringActivity.class);
        assertEquals("https://listings.harborcrest.example/monitor", openSite("Crest Listings"));
    }

    @Test
    public void goodRatingIsSavedAndTheChosenReviewSiteVisitIsRecorded() throws Exception {
        logIn();
        openRating();
        ((RatingBar) driver.current.findViewById(R.id.rb_app_rating)).setRating(4f);
        // Setting the bar to 4 updates the text label beside it.
        assertEquals("Very good", ((TextView) driver.current.findViewById(R.id.tv_rating_value)).getText().toString());
        driver.current.findViewById(R.id.btn_submit_message).performClick();
        // A rating of 4 moves on to the monitoring list, where a review site can be opened.
        assertTrue(driver.runUntilScreen(MonitoringActivity.class, Duration.ofSeconds(10)));
        assertEquals("https://reviews.harborcrest.example/write", openSite("Harbor Reviews"));
        // The saved rating and the site visit are both polled for, because either may land after
        // the web view opens.
        assertTrue(driver.runUntil(a -> !server.table("review_clicks").isEmpty() && review() != null, Duration.ofSeconds(5)));
        assertEquals("4", review().get("rating").getAsString());
        JsonObject click = server.table("review_clicks").values().iterator().next();
        // Link id 1 and user 1 tie the click to the tapped site and to the signed-in advocate.
        assertEquals("1", click.get("review_link_id").getAsString());
        assertEquals("1", click.get("user_id").getAsString());
    }

    @Test
    public void lowRatingAsksForFeedbackAndAddsItToTheReviewAndOpeningAgainRatesItAnew() throws Exception {
        logIn();
        openRating();
        ((RatingBar) driver.current.findViewById(R.id.rb_app_rating)).setRating(2f);
        driver.current.findViewById(R.id.btn_submit_message).performClick();
        assertTrue(driver.runUntil(a -> review() != null, Duration.ofSeconds(5)));
        driver.runUntil(a -> false, Duration.ofSeconds(1)); // the app takes the saved review's id from the answer
        assertEquals("2", review().get("rating").getAsString());
        assertEquals(View.VISIBLE, driver.current.findViewById(R.id.cl_review_view_layout).getVisibility());

        TextView message = driver.current.findViewById(R.id.ed_message);
        // Focus is given before setText and taken away after it, as typing would do, so any check
        // the field makes on focus change sees the message.
        message.requestFocus();
        message.setText("The crew left debris in the yard");
        message.clearFocus();
        driver.current.findViewById(R.id.btn_send_review).performClick();
        // A dialog is the sign that the feedback was sent.
        assertTrue(driver.runUntil(a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                Duration.ofSeconds(10)));
        // The feedback is stored as the response on the same review row.
        assertEquals("The crew left debris in the yard", review().get("response").getAsString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Thank you, our team will contact you about your feedback.",
                ((TextView) dialog.findViewById(R.id.tv_message_alert)).getText().toString());

        // "Home", then the screen opened again: the app asks for a rating again and saves it (saveCompanyReview)
        // on the advocate's one review; it does not read the saved rating back
        dialog.findViewById(R.id.tv_message_alert_no).performClick();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(10)));
        openRating();
        ((RatingBar) driver.current.findViewById(R.id.rb_app_rating)).setRating(4f);
        driver.current.findViewById(R.id.btn_submit_message).performClick();
        assertTrue(driver.runUntilScreen(MonitoringActivity.class, Duration.ofSeconds(10)));
        // The new rating overwrites the existing row: there is still one review, and its earlier
        // response is kept.
        assertTrue(driver.runUntil(a -> review().get("rating").getAsString().equals("4"), Duration.ofSeconds(5)));
        assertEquals(1, server.table("company_reviews").size());
        assertEquals("The crew left debris in the yard", review().get("response").getAsString());
    }

    @Test
    public void reviewWithoutARatingIsRefused() throws Exception {
        logIn();
        openRating();
        driver.current.findViewById(R.id.btn_submit_message).performClick();
        // Submitting with the bar left at zero is refused with a toast.
        assertTrue(driver.runUntil(a -> "Please choose a rating".equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10)));
        // the feedback box it opened has no rating to answer: sending from it stays on the screen and sends nothing
        type(R.id.ed_message, "The crew left early");
        driver.current.findViewById(R.id.btn_send_review).performClick(); // checks the message
        driver.current.findViewById(R.id.btn_send_review).performClick(); // sends it
        assertTrue(driver.current instanceof RatingViewActivity);
        // The table stays empty, so neither the refused rating nor the feedback reached the
        // server.
        assertTrue(server.table("company_reviews").isEmpty());
    }
}
