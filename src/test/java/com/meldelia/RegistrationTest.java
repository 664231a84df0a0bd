/*
 * Robolectric tests that drive the app's registration and profile screens and then check the rows
 * the app left in the server's tables. Each test moves through screens by clicking views by id. It
 * waits with runUntil or runUntilScreen, which poll a condition on the current activity until it
 * holds or the timeout passes, and then reads results back through server.table(...). The helpers
 * form one chain: createAccount reaches the first step, waitForForm waits for the configured form,
 * fillForm and attachDocument enter data, and verification, advocate and document look up what the
 * app saved. Tests that change server tables or company settings do so before launching, so that
 * the app reads the altered configuration.
 */
package com.meldelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.meldelia.constants.AdvocatePreference;
import com.meldelia.ui.PrivacyPolicyActivity;
import com.meldelia.ui.createaccount.CreateAccountActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.login.LoginActivity;
import com.meldelia.ui.salesRep.SalesRepActivity;
import com.meldelia.ui.updateprofile.SettingActivity;
import com.meldelia.ui.wallet.AdvocateWalletActivity;
import com.meldelia.web.WebKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.meldelia.AppDriver.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create account (sales rep, phone verification), update profile, wallet. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestBase {
    /**
     * The view is cast to TextView, so the id must belong to a TextView (an EditText qualifies) in
     * driver.current.
     */
    private String text(int id) {
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    /** From the launcher to the log-in screen, then Create Account. */
    private void createAccount() throws Exception {
        // The privacy-policy screen is awaited first, and the log-in screen only appears after its
        // agree button is clicked.
        driver.launch();
        assertTrue(driver.runUntilScreen(PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(5)));
        // Returns right after the click without waiting, because the next screen depends on the
        // data: the sales-rep list, or the form itself when only one rep exists.
        driver.current.findViewById(R.id.btn_Login_CreateAccount).performClick();
    }

    /** Waits for the form with the company's field configuration applied. */
    private void waitForForm() throws InterruptedException {
        // Matching the exact hint, asterisk included, makes this wait until the configured label
        // is in place, not just until the activity exists.
        assertTrue(driver.runUntil(a -> a instanceof CreateAccountActivity
                && "First Name *".equals(String.valueOf(((TextInputLayout) a.findViewById(R.id.til_create_account_firstName)).getHint())),
                Duration.ofSeconds(10)));
    }

    /**
     * Password and confirmation are the same so that the form's match check passes; an empty first
     * name can be passed to trigger the mandatory-field check.
     */
    private void fillForm(String first, String email) {
        type(R.id.ed_create_account_firstName, first);
        type(R.id.ed_create_account_lastName, "Marsh");
        type(R.id.ed_create_account_email, email);
        type(R.id.ed_create_account_phone, "6035550144");
        type(R.id.ed_create_account_password, "Wave#2025");
        type(R.id.ed_create_account_confirm_password, "Wave#2025");
        type(R.id.ed_create_account_city, "Rye");
    }

    /**
     * Returns whichever verification row the table yields first, or null when the table is empty,
     * so it is only meaningful while at most one verification exists.
     */
    private JsonObject verification() {
        for (JsonObject v : server.table("sms_verifications").values()) return v;
        return null;
    }

    /**
     * Linear search by exact email; a null result is how the tests show that no account was
     * created.
     */
    private JsonObject advocate(String email) {
        for (JsonObject a : server.table("advocates").values())
            if (a.get("email").getAsString().equals(email)) return a;
        return null;
    }

    /**
     * The dialog has one field per digit, so the code is split into six one-character strings; the
     * code needs at least six characters or substring throws.
     */
    private static void enterCode(Dialog dialog, String code) {
        int[] digits = {R.id.ed_first_digit, R.id.ed_two_digit, R.id.ed_third_digit, R.id.ed_four_digit,
                R.id.ed_five_digit, R.id.ed_six_digit};
        for (int i = 0; i < digits.length; i++)
            ((TextView) dialog.findViewById(digits[i])).setText(code.substring(i, i + 1));
        dialog.findViewById(R.id.btn_verify_otp).performClick();
    }

    @Test
    public void createAccountWithASalesRepAndAVerifiedPhoneThenDashboard() throws Exception {
        createAccount();
        // The rep list counts as loaded once its adapter is set.
        assertTrue(driver.runUntil(a -> a instanceof SalesRepActivity
                && ((RecyclerView) a.findViewById(R.id.rv_sales_rep)).getAdapter() != null, Duration.ofSeconds(10)));
        // A condition that never holds just runs the looper for 300 ms, giving the list time to
        // lay out its rows before tap searches them.
        driver.runUntil(a -> false, Duration.ofMillis(300));
        // tap is retried inside runUntil until it finds and clicks the row that shows the rep's
        // name.
        assertTrue(driver.runUntil(a -> tap(a.findViewById(R.id.rv_sales_rep), "Riley Chen"), Duration.ofSeconds(5)));
        driver.current.findViewById(R.id.btn_sales_rep_next).performClick();
        waitForForm();
        fillForm("Avery", "avery@harborcrest.example");
        driver.current.findViewById(R.id.btn_create_account_submit).performClick();

        // the code is sent to the phone; a wrong one is refused by the verification service
        assertTrue(driver.runUntil(a -> verification() != null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ed_first_digit) != null, Duration.ofSeconds(10)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The real code is read from the server so that the test can deliberately enter a
        // different one first.
        String code = verification().get("code").getAsString();
        // Picks a code that cannot match: all zeros, or all ones when the real code is all zeros;
        // for example, a real 123456 gives 000000 and a real 000000 gives 111111.
        enterCode(dialog, code.equals("000000") ? "111111" : "000000");
        assertTrue(toast("Verification code is incorrect"));
        // A refused code must not create the account.
        assertNull(advocate("avery@harborcrest.example"));
        // The same dialog stays open and is reused for the second, correct attempt.
        enterCode(dialog, code);

        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(15)));
        JsonObject avery = advocate("avery@harborcrest.example");
        assertNotNull(avery);
        // The rep tapped on the list must be the one stored on the new account.
        assertEquals("32", avery.get("salesrep_id").getAsString());
        assertEquals("Avery", avery.get("firstname").getAsString());
        assertEquals("Wave#2025", avery.get("password").getAsString());
        // The user id the server assigned must match the one the app saved in its preferences,
        // showing that the app kept the registration answer as its signed-in user.
        assertEquals(avery.get("user_id").getAsString(), AdvocatePreference.INSTANCE.getStringValue("user_id", ""));
    }

    private static void assertNull(Object o) {
        // Local helper, because JUnit's assertNull is not imported here.
        assertTrue(o == null);
    }

    /** The user picks the document (a photo) the form asks for. */
    private void attachDocument(Activity form, String content) {
        // The content resolver is primed for this URI so that the app, when it opens the picked
        // URI, reads the given text as the file's bytes.
        Uri uri = Uri.parse("content://media/photo/7");
        shadowOf(driver.app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        form.findViewById(R.id.tv_create_account_add_attachment).performClick();
        // Clicking attach must start a GET_CONTENT request for a result; the test takes that
        // request and answers it with the URI, as a user picking a photo would.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private String document(JsonObject advocate) {
        // The part of utility_image after /documents/, minus .jpg, is the document row's key; for
        // example, …/documents/abc.jpg gives abc.
        String id = advocate.get("utility_image").getAsString().replaceAll(".*/documents/", "").replace(".jpg", "");
        // The row's data is Base64 and decodes back to the text that attachDocument supplied.
        return new String(Base64.getDecoder().decode(server.table("advocate_documents").get(id).get("data").getAsString()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void oneSalesRepGoesStraightToTheFormWhichRefusesAMissingMandatoryField() throws Exception {
        // With this rep removed only one is left, so the app skips the rep list and waits in
        // waitForForm instead.
        server.table("sales_reps").remove("rep-31");
        // this configuration asks for a photo ID and no phone verification
        server.table("field_settings").get("field-1-11").addProperty("is_visible", 1);
        // The company setting is a string, and "0" turns the phone-code step off.
        server.companies.get("HARBORCREST").addProperty("phone_validate", "0");
        createAccount();
        waitForForm();
        // An empty first name must be refused before the account exists.
        fillForm("", "blake@harborcrest.example");
        driver.current.findViewById(R.id.btn_create_account_submit).performClick();
        // The refusal is shown in the field's hint, replacing its label.
        assertEquals("Please enter First Name",
                String.valueOf(((TextInputLayout) driver.current.findViewById(R.id.til_create_account_firstName)).getHint()));
        // Runs the looper for a second so that any request already sent would have had time to
        // create the account before the null check.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        assertNull(advocate("blake@harborcrest.example"));
        assertTrue(driver.current instanceof CreateAccountActivity);

        // with the name and the document the account is created (multipart register)
        type(R.id.ed_create_account_firstName, "Blake");
        attachDocument(driver.current, "blake-photo-id");
        driver.current.findViewById(R.id.btn_create_account_submit).performClick();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(15)));
        // No verification row exists, because with phone validation off the account is registered
        // without sending a code.
        assertNull(verification());
        JsonObject blake = advocate("blake@harborcrest.example");
        assertEquals("Blake", blake.get("firstname").getAsString());
        // The rep id is stored even though no rep was chosen on screen: the single remaining rep
        // is applied.
        assertEquals("32", blake.get("salesrep_id").getAsString());
        assertEquals("blake-photo-id", document(blake));
    }

    private void openSettings() throws Exception {
        // The dashboard menu can be tapped only once its adapter is set, so tapMenu waits for that
        // check.
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null, Duration.ofSeconds(30)));
        assertTrue(driver.tapMenu("Settings"));
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(10)));
    }

    @Test
    public void updateProfileWithADocumentShowsTheChangesOnTheNextVisit() throws Exception {
        // the company's form asks for a photo ID (optional)
        server.table("field_settings").get("field-1-11").addProperty("is_visible", 1);
        openSettings();
        driver.current.findViewById(R.id.ll_setting_updateProfile).performClick();
        // The create-account form is reused for editing; it counts as loaded once the first name
        // is filled in from the profile.
        assertTrue(driver.runUntil(a -> a instanceof CreateAccountActivity
                && "Dana".equals(((TextView) a.findViewById(R.id.ed_create_account_firstName)).getText().toString()), Duration.ofSeconds(10)));
        // Checks that the city was prefilled from the stored profile before it is overwritten.
        assertEquals("Portsmouth", text(R.id.ed_create_account_city));
        type(R.id.ed_create_account_city, "Dover");
        type(R.id.ed_create_account_lastName, "Reyes-Hart");

        // This instance is kept so the second visit can be told apart from it.
        Activity form = driver.current;
        attachDocument(form, "photo-id-bytes");

        form.findViewById(R.id.btn_create_account_submit).performClick();
        assertTrue(toast("Your profile has been updated"));
        assertTrue(driver.runUntilScreen(SettingActivity.class, Duration.ofSeconds(5)));
        // Row "1" of the advocates table is the signed-in account.
        JsonObject dana = server.table("advocates").get("1");
        assertEquals("Dover", dana.get("city").getAsString());
        // The document field may appear after the save that returned to Settings, so it is polled
        // for instead of checked at once.
        assertTrue(driver.runUntil(a -> dana.has("utility_image"), Duration.ofSeconds(5)));
        assertEquals("photo-id-bytes", document(dana));

        // the next visit shows the changed values
        driver.current.findViewById(R.id.ll_setting_updateProfile).performClick();
        // a != form requires a new form instance, one that loaded its values again, not the
        // earlier one.
        assertTrue(driver.runUntil(a -> a instanceof CreateAccountActivity && a != form
                && "Dover".equals(((TextView) a.findViewById(R.id.ed_create_account_city)).getText().toString()), Duration.ofSeconds(10)));
        assertEquals("Reyes-Hart", text(R.id.ed_create_account_lastName));
    }

    @Test
    public void walletShowsWhatTheWalletLogInHandsIt() throws Exception {
        walletMenuItem();
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null, Duration.ofSeconds(30)));
        // the account changed on the server since the log-in: the wallet shows what the wallet log-in returned
        server.table("advocates").get("1").addProperty("firstname", "Danielle");
        assertTrue(driver.tapMenu("HarborCrest Wallet"));
        // The wallet needs its own log-in, on the log-in screen, with the user name already filled
        // in.
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(10)));
        assertEquals("dana@harborcrest.example", text(R.id.ed_new_login_UserName));
        type(R.id.ed_new_login_password, "Harbor#2024");
        driver.current.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(driver.runUntilScreen(AdvocateWalletActivity.class, Duration.ofSeconds(15)));
        // The first name changed on the server after the dashboard log-in, so showing it proves
        // the name came from the wallet log-in's answer.
        assertEquals("Danielle Reyes", text(R.id.tv_advocate_wallet_name));
        assertEquals("dana@harborcrest.example", text(R.id.tv_advocate_wallet_email));
        // within the session the wallet opens again without a log-in
        driver.current.finish();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(5)));
        assertTrue(driver.tapMenu("HarborCrest Wallet"));
        assertTrue(driver.runUntilScreen(AdvocateWalletActivity.class, Duration.ofSeconds(5)));
        // isFinishing being false shows that the wallet stays up on the second opening instead of
        // closing straight away.
        assertFalse(driver.current.isFinishing());
    }
}
