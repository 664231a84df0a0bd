/*
 * Signs a seeded user in against the test server and goes through contact us, settings, account
 * deletion and the app icon switch, checking both what each screen shows and what it changes: the
 * server's tables (contact_messages, advocates, deletion_requests), the app's preferences and the
 * launcher aliases in the package manager. The type and click overrides first assert that the view
 * is shown, so a step aimed at a hidden view fails at that step instead of acting on it silently.
 * The tests depend on the server's seeded data, where the signed-in user has id "1" and belongs to
 * company "7".
 */
package com.meldelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.meldelia.constants.AdvocatePreference;
import com.meldelia.ui.changeappicon.ChangeAppIconActivity;
import com.meldelia.ui.changeappicon.FinalIconChangeActivity;
import com.meldelia.ui.changepassword.ChangePasswordActivity;
import com.meldelia.ui.contactus.ContactUsActivity;
import com.meldelia.ui.createaccount.CreateAccountActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.login.LoginActivity;
import com.meldelia.ui.updateprofile.AccountDeletionActivity;
import com.meldelia.ui.updateprofile.SettingActivity;
import com.meldelia.web.WebKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact us, settings (rate the app, log out), account deletion and the app icon switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Credentials of the seeded advocate with id "1" on the test server.
     */
    private static final String EMAIL = "dana@harborcrest.example";
    private static final String PASSWORD = "Harbor#2024";
    /** Types into the field, which the screen must be showing. */
    @Override
    protected void type(int id, String text) {
        // isShown is true only when the view and all its parents are visible and attached.
        assertTrue(driver.current.findViewById(id).isShown());
        super.type(id, text);
    }

    /** Taps the view, which the screen must be showing. */
    private void click(int id) throws InterruptedException {
        View view = driver.current.findViewById(id);
        assertTrue(view.isShown());
        // performClick returns true only when a click listener handled the tap.
        assertTrue(view.performClick());
        // Gives the app a short turn after the tap, so work the tap posts can run before the next
        // step.
        driver.runUntil(a -> true, Duration.ofMillis(100));
    }

    /** Signs in as Dana, then opens the side menu item with the label. */
    private void openFromMenu(String label, Class<? extends Activity> screen) throws Exception {
        assertTrue(driver.logIn(EMAIL, PASSWORD));
        // tapMenu needs the side menu's rows, so the wait is for an adapter with items, not only
        // for the dashboard.
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter().getItemCount() > 0,
                Duration.ofSeconds(30)));
        // A never-met predicate just lets the dashboard run for 300 ms before the menu is tapped.
        driver.runUntil(a -> false, Duration.ofMillis(300));
        assertTrue(driver.tapMenu(label));
        assertTrue(driver.runUntilScreen(screen, Duration.ofSeconds(10)));
    }

    private void subject(String text) {
        JsonObject row = new JsonObject();
        // The subjects must carry the user's company id, "7", to be offered on the contact screen.
        row.addProperty("company_id", "7");
        row.addProperty("subject", text);
        server.insert("contact_subjects", row);
    }

    /** Contact us with the company's subjects loaded into the drop-down and its phone number read. */
    private void openContactUs() throws Exception {
        subject("My referral");
        subject("Rewards");
        openFromMenu("Talk To Us", ContactUsActivity.class);
        // Both loads must finish, the subjects into the drop-down and the company's phone numbers,
        // before a test uses either.
        assertTrue(driver.runUntil(a -> a instanceof ContactUsActivity
                && ((Spinner) a.findViewById(R.id.sp_select_contact_subject)).getAdapter() != null
                && !((ContactUsActivity) a).getPhoneNoList().isEmpty(), Duration.ofSeconds(10)));
    }

    @Test
    public void contactUsDialsTheCompanyAndSendsTheMessage() throws Exception {
        openContactUs();
        ContactUsActivity contact = (ContactUsActivity) driver.current;
        // the phone icon dials the company's number
        contact.findViewById(R.id.il_contact_bar).findViewById(R.id.ivAddReferral).performClick();
        // The started-activity queue holds the dial intent the phone icon sent.
        Intent dial = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the company data the server holds.
        assertEquals("tel:5550100", dial.getData().toString());

        Spinner subjects = contact.findViewById(R.id.sp_select_contact_subject);
        // The second subject inserted is at position 1 of the drop-down.
        assertEquals("Rewards", subjects.getAdapter().getItem(1));
        subjects.setSelection(1);
        type(R.id.ed_contact_message, "When is my reward for the Park job paid?");
        click(R.id.btn_contact_via_mail);
        assertTrue(toast("Thank you, your message has been sent"));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(5)));
        assertEquals(1, server.table("contact_messages").size());
        JsonObject sent = server.table("contact_messages").values().iterator().next();
        // The message is stored against the signed-in user's id, "1".
        assertEquals("1", sent.get("user_id").getAsString());
        assertEquals("Rewards", sent.get("subject").getAsString());
        assertEquals("When is my reward for the Park job paid?", sent.get("comment").getAsString());
    }

    @Test
    public void emptyContactMessageIsNotSent() throws Exception {
        openContactUs();
        ((Spinner) driver.current.findViewById(R.id.sp_select_contact_subject)).setSelection(0);
        click(R.id.btn_contact_via_mail);
        driver.runUntil(a -> false, Duration.ofSeconds(2));
        assertTrue(driver.current instanceof ContactUsActivity);
        // The hint shows the validation text, and the screen stays open with nothing stored.
        assertEquals("Enter Message", String.valueOf(((TextInputLayout) driver.current.findViewById(R.id.til_contact_message)).getHint()));
        assertTrue(server.table("contact_messages").isEmpty());
    }

    @Test
    public void settingsOpensItsScreensRatesTheAppAndLogsOut() throws Exception {
        openFromMenu("Settings", SettingActivity.class);
        // The name shown comes from the signed-in user's profile on the server.
        assertEquals("Dana Reyes", ((TextView) driver.current.findViewById(R.id.tv_setting_userName)).getText().toString());
        click(R.id.ll_setting_changePassword);
        assertTrue(driver.runUntilScreen(ChangePasswordActivity.class, Duration.ofSeconds(10)));
        // Finishing the opened screen must return to settings, which checks each row opened a
        // screen on top of it.
        driver.current.finish();
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(5)));
        click(R.id.ll_setting_updateProfile);
        assertTrue(driver.runUntilScreen(CreateAccountActivity.class, Duration.ofSeconds(10)));
        driver.current.finish();
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(5)));
        click(R.id.ll_setting_delete);
        assertTrue(driver.runUntilScreen(AccountDeletionActivity.class, Duration.ofSeconds(10)));
        driver.current.finish();
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(5)));

        // rate the app: the store's review flow is asked for and run
        click(R.id.ll_setting_checkUpdate);
        // The review flow runs out of view, so its log line under the SettingActivity tag is the
        // evidence that it completed.
        assertTrue(ShadowLog.getLogsForTag("SettingActivity").stream()
                .anyMatch(l -> l.msg.startsWith("Review Flow AddOnCompleteListener")));

        Activity settings = driver.current;
        // The device token is present before log out so that its removal below is shown by the log
        // out.
        assertTrue(server.table("advocates").get("1").has("device_token"));
        click(R.id.ll_setting_userLogOut);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.findViewById(R.id.tv_message_alert_yes).performClick());
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(15)));
        // The default "x" is returned only when the key is absent, so "" means the user id was set
        // to empty, not removed.
        assertEquals("", AdvocatePreference.INSTANCE.getStringValue("user_id", "x"));
        assertFalse(server.table("advocates").get("1").has("device_token"));
        // The settings screen is destroyed, so the screens behind the login screen are gone.
        assertTrue(settings.isDestroyed());
    }

    /** Settings, account deletion: the company's texts, then on to the last step with the option chosen. */
    private void deletionUpToPassword(int option) throws Exception {
        openFromMenu("Settings", SettingActivity.class);
        click(R.id.ll_setting_delete);
        // The title text comes from the company's deletion texts held on the server.
        assertTrue(driver.runUntil(a -> a instanceof AccountDeletionActivity && "Delete your HarborCrest account"
                .equals(((TextView) a.findViewById(R.id.tv_account_deletion_title)).getText().toString()), Duration.ofSeconds(10)));
        click(R.id.btn_delete_account);
        // The email field is filled in with the signed-in user's email.
        assertEquals(EMAIL, ((TextView) driver.current.findViewById(R.id.ed_account_deletion_email)).getText().toString());
        click(option);
        // the first tap checks the (filled in, locked) email, the next one goes on: as the screen is written
        click(R.id.btn_delete_process);
        click(R.id.btn_delete_process);
        // The final steps become visible only after the two taps.
        assertEquals(View.VISIBLE, driver.current.findViewById(R.id.cl_account_deletion_final_steps).getVisibility());
    }

    /** Types the password and confirms (the first tap checks the field, the next one sends: as the screen is written). */
    private void confirmDeletion(String password) throws InterruptedException {
        type(R.id.ed_account_deletion_password, password);
        click(R.id.btn_deactivate_account);
        click(R.id.btn_deactivate_account);
    }

    @Test
    public void immediateDeletionRemovesTheAdvocateAndTheLogInRefusesIt() throws Exception {
        deletionUpToPassword(R.id.rb_immediate_deletion);
        confirmDeletion(PASSWORD);
        assertTrue(toast("Your account has been deleted"));
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(15)));
        // Immediate deletion removes the advocate record itself, not only the session.
        assertFalse(server.table("advocates").containsKey("1"));
        assertEquals("", AdvocatePreference.INSTANCE.getStringValue("user_id", "x"));

        type(R.id.ed_new_login_UserName, EMAIL);
        type(R.id.ed_new_login_password, PASSWORD);
        click(R.id.btn_sign_in);
        // The same credentials that signed in before are now refused.
        assertTrue(toast("Invalid email or password"));
        assertTrue(driver.current instanceof LoginActivity);
    }

    @Test
    public void wrongPasswordIsRefusedThenDeletionIsScheduled() throws Exception {
        deletionUpToPassword(R.id.rb_days_delay);
        confirmDeletion("Harbor#2023");
        assertTrue(toast("Incorrect email or password"));
        assertTrue(driver.current instanceof AccountDeletionActivity);
        // A wrong password stores no deletion request.
        assertTrue(server.table("deletion_requests").isEmpty());

        type(R.id.ed_account_deletion_password, PASSWORD);
        // A single tap sends here, as the two earlier taps already took the screen past the field
        // check.
        click(R.id.btn_deactivate_account);
        // The scheduled date is 30 days after the device's current date, in month/day/year form.
        assertTrue(toast("Your account will be deleted on " + java.time.LocalDate.now().plusDays(30)
                .format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"))));
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(15)));
        JsonObject request = server.table("deletion_requests").values().iterator().next();
        // The delayed option is stored as a request with immediate "0".
        assertEquals("0", request.get("immediate").getAsString());
        // scheduled: the account stays until then
        assertTrue(server.table("advocates").containsKey("1"));
    }

    @Test
    public void changeAppIconEnablesTheChosenAliasAndDisablesTheOthers() throws Exception {
        assertTrue(driver.logIn(EMAIL, PASSWORD));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(30)));
        // the icons the company code screen lists in the builds that offer the switch
        List<String> icons = WebKeys.INSTANCE.getAppIconList();
        icons.clear();
        icons.add(WebKeys.DEFAULT_LAUNCHER);
        icons.add(WebKeys.SUNPOWER_LAUNCHER);
        icons.add(WebKeys.AZSUN_LAUNCHER);
        // The extra tells the screen that the default icon is the one chosen.
        driver.show(new Intent(driver.app, ChangeAppIconActivity.class).putExtra("defaultIcon", "1"));
        click(R.id.btn_yes_i_want);
        assertTrue(driver.runUntilScreen(FinalIconChangeActivity.class, Duration.ofSeconds(5)));
        click(R.id.btn_final_iconChange_yes);

        PackageManager pm = driver.app.getPackageManager();
        String pkg = driver.app.getPackageName();
        // Only the chosen alias is enabled; each other listed alias is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, WebKeys.DEFAULT_LAUNCHER)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, WebKeys.SUNPOWER_LAUNCHER)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, WebKeys.AZSUN_LAUNCHER)));
        assertTrue(AdvocatePreference.INSTANCE.getBooleanValue("is_change_app_icon", false));
        // A launch intent still resolves, so the app keeps an entry in the launcher.
        assertNotNull(pm.getLaunchIntentForPackage(pkg));
    }
}
