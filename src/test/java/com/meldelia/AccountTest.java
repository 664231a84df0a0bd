/*
 * Drives the app end to end under Robolectric against a stub server to check the account flows:
 * sign-in and its form validation, the wallet's password re-entry, the privacy policy and terms
 * pages, password reset by code, and password change. Tests reach their starting screen by
 * launching the app or by opening the dashboard. They then run the main looper until an expected
 * screen, toast or dialog appears. Afterwards they read the stub server's tables or the app's
 * preferences to confirm what was stored. Every wait has a time limit, so a stalled flow fails an
 * assertion instead of hanging.
 */
package com.meldelia;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.meldelia.constants.AdvocatePreference;
import com.meldelia.ui.LoadInAppContentActivity;
import com.meldelia.ui.PrivacyPolicyActivity;
import com.meldelia.ui.changepassword.ChangePasswordActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.forgotpassword.ForgotPasswordActivity;
import com.meldelia.ui.login.LoginActivity;
import com.meldelia.ui.policies.TermsAndConditionActivity;
import com.meldelia.ui.updateprofile.SettingActivity;
import com.meldelia.ui.wallet.AdvocateWalletActivity;
import com.meldelia.web.WebKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.meldelia.AppDriver.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in (also the wallet's), privacy policy and terms, forgot / reset password, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
    /**
     * These credentials sign in as advocate "1" in the stub server's advocates table, whose stored
     * password the change-password test compares against PASSWORD.
     */
    private static final String EMAIL = "dana@harborcrest.example";
    private static final String PASSWORD = "Harbor#2024";
    /**
     * Reads the stub server's address setting, or its default, and appends a slash if it lacks
     * one, so that adding "privacy-policy" yields the same URL the web views load.
     */
    private static String base() {
        String base = System.getProperty(AppServer.SETTING, AppServer.DEFAULT_URL);
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Form validation errors show up as the TextInputLayout's hint, so tests compare hints;
     * String.valueOf turns a missing hint into "null".
     */
    private String hint(int id) {
        return String.valueOf(((TextInputLayout) driver.current.findViewById(id)).getHint());
    }

    /**
     * A valid sign-in must reach the dashboard within 20 seconds and leave the advocate's id
     * stored in the app's preferences.
     */
    @Test
    public void registeredAdvocateLogsInToTheDashboard() throws Exception {
        assertTrue(driver.logIn(EMAIL, PASSWORD));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(20)));
        assertEquals("1", AdvocatePreference.INSTANCE.getStringValue("user_id", ""));
    }

    /**
     * The password differs from the valid one only in its last digit, so the rejection comes from
     * the password check and not from an unknown email.
     */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        assertTrue(driver.logIn(EMAIL, "Harbor#2023"));
        assertTrue(toast("Invalid email or password"));
        assertTrue(driver.current instanceof LoginActivity);
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyCall() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Replaces the login route with one that counts hits and fails, so any request the form
        // lets through would show in calls.
        server.route("api/login", r -> {
            calls.incrementAndGet();
            return server.fail("called");
        });
        // logIn returns true once the form has been submitted, not when sign-in succeeds.
        assertTrue(driver.logIn("", PASSWORD));
        // Each submit reports only the first rule broken: an empty email, then a malformed
        // address, then an empty password.
        assertEquals("Enter Email", hint(R.id.til_login_userName));
        type(R.id.ed_new_login_UserName, "dana@harborcrest");
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertEquals("Enter Valid Email", hint(R.id.til_login_userName));
        type(R.id.ed_new_login_UserName, EMAIL);
        type(R.id.ed_new_login_password, "");
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertEquals("Enter Password", hint(R.id.til_login_userPassword));
        // A second's run with a never-true condition lets any queued request reach the server
        // before the count is read.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        assertEquals(0, calls.get());
        assertTrue(driver.current instanceof LoginActivity);
    }

    @Test
    public void walletLogInFromTheMenuOpensTheWallet() throws Exception {
        walletMenuItem();
        openDashboard();
        assertTrue(driver.tapMenu("HarborCrest Wallet"));
        // the log-in screen in wallet mode: the signed-in advocate's email, to re-enter the password
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(10)));
        TextView email = driver.current.findViewById(R.id.ed_new_login_UserName);
        assertEquals(EMAIL, email.getText().toString());
        // In wallet mode the email is prefilled and disabled, so only the password can be entered.
        assertFalse(email.isEnabled());
        assertEquals("Re-enter your username and password", ((TextView) driver.current.findViewById(R.id.label_signIn)).getText().toString());
        // A wrong password must still be rejected with the same toast before the right one opens
        // the wallet.
        type(R.id.ed_new_login_password, "nope1234");
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(toast("Invalid email or password"));
        type(R.id.ed_new_login_password, PASSWORD);
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(driver.runUntilScreen(AdvocateWalletActivity.class, Duration.ofSeconds(15)));
        assertTrue(driver.visibleTexts().contains("Dana Reyes"));
    }

    @Test
    public void privacyPolicyIsAcceptedOnceAndReturnsToLogIn() throws Exception {
        // Launches directly instead of calling toLogIn, because toLogIn would tap the agree button
        // itself.
        driver.launch();
        assertTrue(driver.runUntilScreen(PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        String url = shadowOf((WebView) driver.current.findViewById(R.id.wvPrivacyPolicy)).getLastLoadedUrl();
        assertEquals(base() + "privacy-policy", url);
        // the page the screen loads is served
        String page = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        // The page is passed as the assertion message, so a failure prints what the server
        // returned.
        assertTrue(page, page.contains("HarborCrest Privacy Policy"));
        TextView agree = driver.current.findViewById(R.id.btnAgreeAndContinue);
        assertEquals("I Agree & Continue", agree.getText().toString());
        agree.performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(5)));
        // The lookup defaults to true, so false can only come from a stored value, which means
        // agreeing wrote false to is_allow_privacy.
        assertFalse(AdvocatePreference.INSTANCE.getBooleanValue("is_allow_privacy", true));
        // the next log-in screen doesn't ask again
        driver.show(new Intent(driver.app, LoginActivity.class));
        // A second's run gives the log-in screen time to redirect to the policy again; staying on
        // LoginActivity shows it does not ask twice.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        assertTrue(driver.current instanceof LoginActivity);
    }

    @Test
    public void privacyPolicyFromTheMenuAndTermsShowTheCompanysPages() throws Exception {
        openDashboard();
        assertTrue(driver.tapMenu("Privacy Policy"));
        assertTrue(driver.runUntilScreen(LoadInAppContentActivity.class, Duration.ofSeconds(10)));
        assertEquals(base() + "privacy-policy",
                shadowOf((WebView) driver.current.findViewById(R.id.webView_privacy)).getLastLoadedUrl());
        // the terms pop-up (tos_type 0: the company's text) and the terms screen
        driver.show(new Intent(driver.app, PrivacyPolicyActivity.class).putExtra("is_terms_and_condition_pop", true));
        // The web view received its data Base64-encoded, so the last loaded data is decoded before
        // it is compared with the terms text.
        assertEquals("HarborCrest Terms: referral rewards are paid once a referred job is sold.",
                new String(Base64.decode(shadowOf((WebView) driver.current.findViewById(R.id.wvPrivacyPolicy)).getLastLoadData().data, Base64.DEFAULT)));
        // In pop-up mode the button reads Close, and tapping it returns to
        // LoadInAppContentActivity.
        assertEquals("Close", ((TextView) driver.current.findViewById(R.id.btnAgreeAndContinue)).getText().toString());
        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoadInAppContentActivity.class, Duration.ofSeconds(5)));
        driver.show(new Intent(driver.app, TermsAndConditionActivity.class));
        // The terms screen shows the same text as plain text in a TextView.
        assertEquals("HarborCrest Terms: referral rewards are paid once a referred job is sold.",
                ((TextView) driver.current.findViewById(R.id.terms_condition_textview)).getText().toString());
    }

    /**
     * Scans every stored reset for the test email and keeps the code of the last match in the
     * table's iteration order; it returns null until the server has created one.
     */
    private String resetCode() {
        String code = null;
        for (JsonObject reset : server.table("password_resets").values())
            if (reset.get("email").getAsString().equals(EMAIL)) code = reset.get("code").getAsString();
        return code;
    }

    @Test
    public void forgotPasswordThenResetWithTheCodeAndLogInAgain() throws Exception {
        assertTrue(driver.toLogIn());
        driver.current.findViewById(R.id.tv_forget_password).performClick();
        assertTrue(driver.runUntilScreen(ForgotPasswordActivity.class, Duration.ofSeconds(5)));
        // An unregistered address must be refused with a toast before the registered one is tried.
        type(R.id.ed_new_login_UserName, "nobody@harborcrest.example");
        driver.current.findViewById(R.id.btn_forgot_password_submit).performClick();
        assertTrue(toast("This email is not registered with us"));
        type(R.id.ed_new_login_UserName, EMAIL);
        driver.current.findViewById(R.id.btn_forgot_password_submit).performClick();
        // Waits until the server has stored a code and the confirmation dialog, with its message
        // view, is showing; the dialog is reached through ShadowDialog because it is not an
        // activity.
        assertTrue(driver.runUntil(a -> resetCode() != null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_alert) != null, Duration.ofSeconds(10)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A verification code has been sent to your email",
                ((TextView) dialog.findViewById(R.id.tv_message_alert)).getText().toString());
        dialog.findViewById(R.id.tv_message_alert_yes).performClick();
        assertTrue(driver.runUntilScreen(ChangePasswordActivity.class, Duration.ofSeconds(5)));

        String code = resetCode();
        // Picks a code certain to differ from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(R.id.ed_change_password_current_password, code.equals("000000") ? "111111" : "000000");
        type(R.id.ed_change_password_new_password, "Tide#2025");
        type(R.id.ed_change_password_confirm_password, "Tide#2025");
        driver.current.findViewById(R.id.btn_reset_password).performClick();
        assertTrue(toast("Invalid verification code"));
        type(R.id.ed_change_password_current_password, code);
        driver.current.findViewById(R.id.btn_reset_password).performClick();
        assertTrue(toast("Your password has been reset"));
        // The wait requires a LoginActivity that is not finishing, because a finishing one would
        // not take the input that follows.
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity && !a.isFinishing(), Duration.ofSeconds(5)));

        // The old password must now fail and the new one must reach the dashboard, which shows the
        // reset replaced the stored password.
        type(R.id.ed_new_login_UserName, EMAIL);
        type(R.id.ed_new_login_password, PASSWORD);
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(toast("Invalid email or password"));
        type(R.id.ed_new_login_password, "Tide#2025");
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(15)));
    }

    @Test
    public void changePasswordFromSettingsChecksTheOldPassword() throws Exception {
        openDashboard();
        assertTrue(driver.tapMenu("Settings"));
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(10)));
        driver.current.findViewById(R.id.ll_setting_changePassword).performClick();
        assertTrue(driver.runUntilScreen(ChangePasswordActivity.class, Duration.ofSeconds(5)));
        type(R.id.ed_change_password_current_password, "Harbor#2023");
        type(R.id.ed_change_password_new_password, "Tide#2025");
        type(R.id.ed_change_password_confirm_password, "Tide#2025");
        driver.current.findViewById(R.id.btn_reset_password).performClick();
        // After a wrong current password the advocate's stored password in the stub server must be
        // unchanged.
        assertTrue(toast("Current password is incorrect"));
        assertEquals(PASSWORD, server.table("advocates").get("1").get("password").getAsString());
        type(R.id.ed_change_password_current_password, PASSWORD);
        driver.current.findViewById(R.id.btn_reset_password).performClick();
        assertTrue(toast("Your password has been changed"));
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(5)));
        // After a correct change the app returns to settings, and the server's record holds the
        // new password.
        assertEquals("Tide#2025", server.table("advocates").get("1").get("password").getAsString());
    }
}
