/*
 * Checks the dashboard after sign-in against rows seeded in the stub server: the bonus total and
 * referral counts, the notification list and its unread counter, and the referral history tabs.
 * Tests insert bonuses and notifications through the helpers here and leads through lead, then
 * call openDashboard, so all seeding happens before the screen loads. text reads a TextView of the
 * current activity by id.
 */
package com.meldelia;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.meldelia.ui.contactus.ContactUsActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.leadsdetails.AddLeadActivity;
import com.meldelia.ui.share.ShareAdvocateActivity;
import com.meldelia.web.WebKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.meldelia.AppDriver.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard after log-in: side menu, figures, notifications, referral history and bonus. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {
    /**
     * The text the notification counter shows; when there are unread notifications it is followed
     * by a space and their number.
     */
    private static final String BELL = "\uf0f3";
    /**
     * Seeds a paid bonus for affiliate "1", the signed-in user.
     */
    private void bonus(int amount, String comment, String date) {
        JsonObject bonus = new JsonObject();
        bonus.addProperty("affiliate_id", "1");
        bonus.addProperty("amount", amount);
        bonus.addProperty("comment", comment);
        bonus.addProperty("transaction_on", date);
        bonus.addProperty("transaction_by_fullname", "HarborCrest Office");
        bonus.addProperty("transaction_status", "paid");
        server.insert("bonuses", bonus);
    }

    /**
     * Seeds a notification addressed to user "1".
     */
    private void notification(String message, String date) {
        JsonObject n = new JsonObject();
        n.addProperty("user_id", "1");
        n.addProperty("message", message);
        n.addProperty("date", date);
        server.insert("notifications", n);
    }

    /**
     * The view with this id has to exist in the current activity and be a TextView.
     */
    private String text(int id) {
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsFiguresAndMenuOpensScreens() throws Exception {
        lead("Alex", "Kim", "1", "0", "2026-11-02");
        lead("Jo", "Park", "4", "150", "2026-10-20");
        bonus(25, "Referral bonus", "2026-11-01");
        bonus(50, "Sold lead", "2026-11-05");
        openDashboard();

        assertEquals("Your HarborCrest Rewards", text(R.id.tv_dashboard_title));
        // The two bonuses add up: 25 + 50 = 75, formatted as "$75.00".
        assertEquals("$75.00", text(R.id.tv_dashboard_bonus_amount));
        // Lead statuses "1" and "4" are counted as one Unverified and one Sold.
        assertEquals("Unverified: 1  Working: 0  Verified: 0  Sold: 1  Closed: 0", text(R.id.tv_dashboard_referral_counts));
        // the labels are the company's titles; the dashboard tiles are the items shown on it
        assertTrue(driver.visibleTexts().contains("Talk To Us"));
        assertTrue(driver.tapMenu("Spread The Word"));
        assertTrue(driver.runUntilScreen(ShareAdvocateActivity.class, Duration.ofSeconds(10)));
        // Finishing the share screen returns to the dashboard so the next menu tap can be made
        // from it.
        driver.current.finish();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(5)));
        assertTrue(driver.tapMenu("Talk To Us"));
        assertTrue(driver.runUntilScreen(ContactUsActivity.class, Duration.ofSeconds(10)));
    }

    @Test
    public void notificationsAreListedAndReadClearsTheBadge() throws Exception {
        notification("Your referral Jo Park was sold", "2026-11-05 10:00:00");
        notification("Welcome to HarborCrest", "2026-11-01 09:00:00");
        openDashboard();
        // Two seeded unread notifications give the counter plus " 2".
        assertTrue(driver.runUntil(a -> (BELL + " 2").equals(text(R.id.textRight)), Duration.ofSeconds(10)));

        driver.current.findViewById(R.id.textRight).performClick();
        assertTrue(shows("Your referral Jo Park was sold"));
        assertTrue(driver.visibleTexts().contains("Welcome to HarborCrest"));
        // seen: marked read on the server and the counter cleared
        assertTrue(driver.runUntil(a -> BELL.equals(text(R.id.textRight)), Duration.ofSeconds(10)));
        assertTrue(server.table("notifications").values().stream().allMatch(n -> n.get("is_read").getAsString().equals("1")));
    }

    @Test
    public void emptyNotificationListSaysSo() throws Exception {
        openDashboard();
        assertEquals(BELL, text(R.id.textRight));
        assertTrue(driver.tapMenu("Alerts"));
        assertTrue(shows("No notification available"));
        // No notification rows exist on the server.
        assertFalse(server.table("notifications").values().iterator().hasNext());
    }

    @Test
    public void referralHistoryAndBonusListsOpenALeadToEdit() throws Exception {
        lead("Alex", "Kim", "1", "0", "2026-11-02");
        lead("Jo", "Park", "4", "150", "2026-10-20");
        bonus(25, "Referral bonus", "2026-11-01");
        openDashboard();

        assertTrue(driver.tapMenu("Referral History"));
        assertTrue(shows("Alex Kim"));
        assertFalse(driver.visibleTexts().contains("Jo Park"));
        TabLayout tabs = driver.current.findViewById(R.id.tl_referral_history);
        // Tab 0 shows only the unverified lead, tab 3 shows the sold one with its 150 as
        // "$150.00", and tab 5 lists bonuses, where the amount appears both as "$ 25.00" and as
        // "$25.00".
        tabs.getTabAt(3).select();
        assertTrue(shows("Jo Park"));
        assertTrue(driver.visibleTexts().contains("$150.00"));
        tabs.getTabAt(5).select();
        assertTrue(shows("$ 25.00"));
        assertTrue(driver.visibleTexts().contains("Referral bonus"));
        assertTrue(driver.visibleTexts().contains("$25.00"));

        tabs.getTabAt(0).select();
        assertTrue(shows("Alex Kim"));
        assertTrue(tap(driver.current.findViewById(R.id.rv_unverified_referral_list), "Alex Kim"));
        // the lead opens the lead screen to edit it
        Intent edit = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(AddLeadActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("EDIT_LEAD", WebKeys.INSTANCE.getACTION());
        assertEquals("alex@example.com", WebKeys.INSTANCE.getSelectedLead().getEmail());
    }
}
