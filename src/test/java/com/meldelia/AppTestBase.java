/*
 * Base class for the app's tests. JUnit starts a new AppServer before each test and stops it
 * after, while one AppDriver per test instance drives the app's activities. The wait helpers poll
 * through driver.runUntil with a timeout, so they return false instead of throwing when a toast,
 * text or screen never comes, and callers wrap them in assertTrue. walletMenuItem and lead write
 * rows with server.insert, so they need the server that startServer set.
 */
package com.meldelia;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.meldelia.ui.dashborad.DashBoardActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.AppServer;

import static org.junit.Assert.assertTrue;

/** The app's tests run the app (AppDriver) against the app's server stand-in, started anew for each test. */
public abstract class AppTestBase {
    /**
     * Set by startServer before each test and stopped by stopServer after it. The insert helpers
     * below depend on it being set.
     */
    protected AppServer server;
    protected final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Polls for up to 15 seconds until the latest toast's text equals text. String.valueOf turns a
     * missing toast into the string "null", so the comparison never throws.
     */
    protected boolean toast(String text) throws InterruptedException {
        return driver.runUntil(a -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), Duration.ofSeconds(15));
    }

    /**
     * Writes straight into the current activity's view with that id. The cast fails if the view is
     * not a TextView.
     */
    protected void type(int id, String text) {
        ((TextView) driver.current.findViewById(id)).setText(text);
    }

    /**
     * Waits up to 10 seconds for text to be one of the visible texts. It must match a whole entry,
     * not part of one.
     */
    protected boolean shows(String text) throws InterruptedException {
        return driver.runUntil(a -> driver.visibleTexts().contains(text), Duration.ofSeconds(10));
    }

    /** Signs in as Dana and waits for the dashboard with its side menu and figures. */
    protected void openDashboard() throws Exception {
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        // The dashboard counts as ready only once the side menu has an adapter and the referral
        // count is non-empty, so a dashboard that is showing but not yet filled does not pass.
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null
                && !((TextView) a.findViewById(R.id.tv_dashboard_referral_counts)).getText().toString().isEmpty(),
                Duration.ofSeconds(30)));
    }

    /** The company's side menu gets the wallet item. */
    protected void walletMenuItem() {
        JsonObject item = new JsonObject();
        item.addProperty("company_id", "7");
        item.addProperty("key", "meldelia_wallet");
        item.addProperty("label", "HarborCrest Wallet");
        item.addProperty("icon", "f555");
        item.addProperty("bg_color", "#0B3954");
        item.addProperty("text_color", "#FFFFFF");
        item.addProperty("position", 16);
        item.addProperty("show_on_dashboard", 0);
        item.addProperty("visibility", 1);
        // Stored in the server's side_menu rows, so call this before the step that should load the
        // menu.
        server.insert("side_menu", item);
    }

    /** Dana's referral (lead) of the company's roof replacement, at the stage (status), as the server keeps it, with its "lead_id". */
    protected JsonObject lead(String first, String last, String status, String amount, String date) {
        JsonObject lead = new JsonObject();
        // These keys are present in the row but left empty; the fields after them carry the values
        // the tests use.
        for (String field : new String[]{"average_electricity_bill", "call_back_date", "opt_date", "opt_ip_address",
                "opt_status", "share", "signImg", "street2", "utility_image", "modified_on", "device", "is_deleted"})
            lead.addProperty(field, "");
        lead.addProperty("affiliate_id", "1");
        lead.addProperty("company_id", "7");
        lead.addProperty("firstname", first);
        lead.addProperty("lastname", last);
        lead.addProperty("email", first.toLowerCase() + "@example.com");
        lead.addProperty("phone", "6035550142");
        lead.addProperty("street1", "2 Dock St");
        lead.addProperty("city", "Portsmouth");
        lead.addProperty("state", "NH");
        lead.addProperty("zip", "03801");
        lead.addProperty("product_id", "11");
        lead.addProperty("product_name", "Roof Replacement");
        lead.addProperty("time_to_contact", "8 AM - 12 PM");
        lead.addProperty("status_id", status);
        lead.addProperty("amt", amount);
        lead.addProperty("date", date);
        lead.addProperty("added_on", "2026-11-02 10:00:00");
        // The id is known only once insert returns, so lead_id is added to the object afterwards
        // for the caller's later lookups.
        String id = server.insert("leads", lead);
        lead.addProperty("lead_id", id);
        return lead;
    }
}
