/*
 * Runs the referral screens under Robolectric against the in-memory server from AppTestBase. Tests
 * seed rows with server.insert or base helpers, open the dashboard, click views through
 * driver.current, and then check both what the screens show and what rows the server holds. The
 * helpers rely on an order: openReferralForm trims the products table before the dashboard loads,
 * then fillForm, attachPhoto and picker act on the form that driver.current holds at that moment.
 * After a send, leadsNamed and storedImage read back what the app stored. The nested Contacts
 * provider answers the contact queries made after a contact is picked, so an import can be
 * followed from the picker result to the filled fields.
 */
package com.meldelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.leadsdetails.AddLeadActivity;
import com.meldelia.ui.leadsdetails.ShowNotesActivity;
import com.meldelia.ui.product.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.meldelia.AppDriver.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products, adding and editing a referral (lead), and the lead's notes. */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest extends AppTestBase {
    /**
     * Inserts one note row for the given lead into the server's lead_notes table, with each
     * argument stored as a string property exactly as passed; how the notes screen orders and
     * formats these rows is left to the app.
     */
    private void note(String leadId, String text, String by, String role, String on) {
        JsonObject note = new JsonObject();
        note.addProperty("lead_id", leadId);
        note.addProperty("note_desc", text);
        note.addProperty("added_by", by);
        note.addProperty("role_name", role);
        note.addProperty("added_on", on);
        server.insert("lead_notes", note);
    }

    /**
     * Reads a TextView on the current screen. A wrong id fails the test here: findViewById gives
     * null, or the cast throws.
     */
    private String text(int id) {
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    /**
     * The form reports a validation error by replacing a TextInputLayout's hint, so tests read the
     * hint for two things: to see that the form has loaded ("First Name *") and to see an error
     * ("Please enter First Name").
     */
    private CharSequence hint(int id) {
        return ((TextInputLayout) driver.current.findViewById(id)).getHint();
    }

    /** Taps the "yes" button of the dialog the screen shows. */
    private void confirmDialog() {
        // ShadowDialog returns the last dialog shown anywhere in the run, not only on the current
        // screen, so this must be called right after the click that opens the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.tv_message_alert_yes).performClick();
    }

    /** From the dashboard's add button to the referral form of the company's one referable product, set up by its configuration. */
    private void openReferralForm() throws Exception {
        // Removes every product except id 12 from the server before the dashboard loads. The
        // company then has one product, and the add button opens that product's form. This line
        // must run before openDashboard so the app fetches the trimmed table.
        server.table("products").values().removeIf(p -> !p.get("product_id").getAsString().equals("12"));
        openDashboard();
        driver.current.findViewById(R.id.ivAddReferral).performClick();
        // Waiting until AddLeadActivity is in front is not enough. The wait also needs the
        // first-name hint set, which shows the form's layout is ready.
        assertTrue(driver.runUntil(a -> a instanceof AddLeadActivity
                && "First Name *".equals(String.valueOf(hint(R.id.til_add_referral_firstName))), Duration.ofSeconds(15)));
    }

    /**
     * Only first name, last name and zip vary between tests, so a test can pass "" for one of them
     * to hit that field's validation while the other fields stay valid.
     */
    private void fillForm(String first, String last, String zip) {
        type(R.id.ed_add_referral_firstName, first);
        type(R.id.ed_add_referral_lastName, last);
        type(R.id.ed_add_referral_emailAddress, "casey@example.com");
        type(R.id.ed_add_referral_phone, "6035550123");
        type(R.id.ed_add_referral_street_top, "9 Pier Rd");
        type(R.id.ed_add_referral_city, "Rye");
        type(R.id.ed_add_referral_state, "NH");
        type(R.id.ed_add_referral_postalCode, zip);
    }

    /** The screen's request to the app the user picks in (contacts, images), after the click that started it. */
    private ShadowActivity.IntentForResult picker(String action) throws InterruptedException {
        // Keeps the form activity so the request is taken from it, and the result delivered to it,
        // even if driver.current changes during the wait.
        Activity form = driver.current;
        // The peek leaves the request queued; the get on the next line removes it, so a later
        // picker call sees only requests started after this one.
        assertTrue(driver.runUntil(a -> shadowOf(a).peekNextStartedActivityForResult() != null, Duration.ofSeconds(5)));
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // Checks the kind of request: ACTION_GET_CONTENT for the photo, ACTION_PICK for a contact.
        assertEquals(action, picker.intent.getAction());
        return picker;
    }

    /** The photo: the app explains the permissions, the user allows them and picks an image (the cropper hands it back). */
    private byte[] attachPhoto() throws Exception {
        Activity form = driver.current;
        form.findViewById(R.id.tv_add_referral_add_attachment).performClick();
        // The attach click first shows the permission explanation dialog; the picker request is
        // only started after "yes".
        confirmDialog();
        ShadowActivity.IntentForResult picker = picker(Intent.ACTION_GET_CONTENT);
        // Writes a small fixed byte array to a temp file and returns the same array, so callers
        // can compare it byte for byte with what the server stored.
        File photo = File.createTempFile("roof", ".jpg");
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), image);
        // Passing picker.intent ties the result to the pending request; the result data carries
        // the file's URI, as a picker app would return it.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The preview image turning visible is how the form shows it accepted the picked file.
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_add_referral_show_attach_document).getVisibility());
        return image;
    }

    /** The image the server keeps for the lead. */
    private byte[] storedImage(JsonObject lead) {
        // Takes the image id out of the stored URL. The regex keeps the part between "/uploads/"
        // and the trailing ".jpg", so ".../uploads/abc.jpg" gives "abc". A value of any other
        // shape comes back unchanged and is used as the key as it is.
        String imageId = lead.get("utility_image").getAsString().replaceAll(".*/uploads/(.*)\\.jpg", "$1");
        // lead_images keeps each image as a Base64 string under "data"; decoding it gives the raw
        // bytes that attachPhoto wrote.
        return Base64.getDecoder().decode(server.table("lead_images").get(imageId).get("data").getAsString());
    }

    /**
     * Collects every server lead whose first name matches exactly. Tests use the count to prove a
     * send made exactly one row, or none.
     */
    private List<JsonObject> leadsNamed(String first) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject lead : server.table("leads").values())
            if (lead.get("firstname").getAsString().equals(first)) list.add(lead);
        return list;
    }

    @Test
    public void productsWithTheirTiersAndPickingOneOpensTheReferralForm() throws Exception {
        // Without the products trim done in openReferralForm, the add button leads to the product
        // list instead of the form.
        openDashboard();
        driver.current.findViewById(R.id.ivAddReferral).performClick();
        assertTrue(driver.runUntilScreen(ProductListActivity.class, Duration.ofSeconds(15)));
        assertTrue(shows("Roof Replacement"));
        RecyclerView list = driver.current.findViewById(R.id.rv_product_list);
        // All three products are listed before any search.
        assertEquals(3, list.getAdapter().getItemCount());
        // the tiers of the roof: its base amounts and each level's
        List<String> texts = driver.visibleTexts();
        assertTrue(texts.contains("$500.00"));
        assertTrue(texts.contains("$300.00"));
        assertTrue(texts.contains("$100.00"));
        // a search typed key by key narrows the list
        EditText search = driver.current.findViewById(R.id.ed_product_list_search);
        // Appending one character at a time fires the field's text listeners once per key, as
        // typing would; after "gut" one of the three items is left.
        for (char key : "gut".toCharArray()) search.append(String.valueOf(key));
        assertEquals(1, list.getAdapter().getItemCount());

        list.scrollToPosition(1);
        assertTrue(shows("Gutter Guards"));
        assertTrue(tap(list, "Gutter Guards"));
        // Choosing a product asks for confirmation before the form opens.
        confirmDialog();
        assertTrue(driver.runUntil(a -> a instanceof AddLeadActivity
                && "First Name *".equals(String.valueOf(hint(R.id.til_add_referral_firstName))), Duration.ofSeconds(15)));
        // The form's product field is filled from the product that was tapped.
        assertEquals("Gutter Guards", text(R.id.ed_add_referral_product_name));
    }

    @Test
    public void addedReferralWithPhotoAndTimeSlotShowsInTheHistory() throws Exception {
        openReferralForm();
        Activity form = driver.current;
        fillForm("Casey", "Morgan", "03870");
        type(R.id.ed_add_referral_note, "Call after five");
        // The time slot is picked by its text; the same string must later be stored as the lead's
        // time_to_contact.
        assertTrue(tap(form.findViewById(R.id.rv_timeslot), "12 PM - 4 PM"));

        byte[] image = attachPhoto();

        form.findViewById(R.id.btn_send_referral).performClick();
        // The server is read only after the dashboard is back, which is when the send has
        // completed.
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(15)));
        List<JsonObject> added = leadsNamed("Casey");
        assertEquals(1, added.size());
        JsonObject lead = added.get(0);
        assertEquals("Morgan", lead.get("lastname").getAsString());
        assertEquals("03870", lead.get("zip").getAsString());
        assertEquals("12 PM - 4 PM", lead.get("time_to_contact").getAsString());
        assertEquals("Gutter Guards", lead.get("product_name").getAsString());
        // The bytes the server holds match the temp file byte for byte, so the upload carried the
        // picked file without changes.
        assertArrayEquals(image, storedImage(lead));

        assertTrue(driver.tapMenu("Referral History"));
        // The new lead also shows on the history screen, under its first and last name joined by a
        // space.
        assertTrue(shows("Casey Morgan"));
    }

    /** The phone's contacts as the contacts provider answers for them: one contact, with a phone number and an email. */
    public static class Contacts extends ContentProvider {
        /**
         * The same string serves as the contact's _ID, as the last segment of the picked URI, and
         * as the selection argument that the phone and email queries must carry to get a row.
         */
        private static final String ID = "42";

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Dispatches on the URI path only; projection, selection text and sort order are not
            // read.
            String path = uri.getPath();
            // The contact lookup always returns its single row, with a display name and
            // HAS_PHONE_NUMBER 1, so the app goes on to query the phone.
            if (path.equals("/contacts/" + ID))
                return row(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER}, ID, "Jamie Rivera", 1);
            // Phone and email rows come back only when the first selection argument is ID; a query
            // made for any other contact gets an empty cursor.
            boolean ofContact = args != null && ID.equals(args[0]);
            if (path.equals("/data/phones"))
                return row(new String[]{Phone.CONTACT_ID, Phone.NUMBER}, ofContact ? new Object[]{ID, "+1 (603) 555-0177"} : null);
            if (path.equals("/data/emails"))
                return row(new String[]{Email.CONTACT_ID, Email.DATA}, ofContact ? new Object[]{ID, "jamie@example.com"} : null);
            // Any other path gets an empty cursor. The cast makes varargs pass null itself rather
            // than an array holding one null.
            return row(new String[]{ContactsContract.Contacts._ID}, (Object[]) null);
        }

        /**
         * Returns a cursor with the given columns and at most one row; null values leave it empty.
         */
        private static Cursor row(String[] columns, Object... values) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (values != null) cursor.addRow(values);
            return cursor;
        }

        /**
         * No writes are taken: the insert, delete and update methods return null or 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void importedContactFillsTheForm() throws Exception {
        // Registers the provider under the contacts authority before the form opens, so the app's
        // contact queries reach it instead of the system's.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openReferralForm();
        driver.current.findViewById(R.id.tv_import_contact).performClick();
        confirmDialog(); // the app explains why it reads the contacts; the user allows it
        ShadowActivity.IntentForResult picker = picker(Intent.ACTION_PICK);
        // The picker is asked for a contact from the contacts list URI.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(driver.current).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Contacts.ID)));
        // The display name is split at the space into first and last name.
        assertEquals("Jamie", text(R.id.ed_add_referral_firstName));
        assertEquals("Rivera", text(R.id.ed_add_referral_lastName));
        // Only digits are kept and the leading country code is dropped: "+1 (603) 555-0177"
        // becomes "6035550177".
        assertEquals("6035550177", text(R.id.ed_add_referral_phone));
        assertEquals("jamie@example.com", text(R.id.ed_add_referral_emailAddress));
    }

    @Test
    public void editedReferralWithPhotoShowsTheChangeInTheHistory() throws Exception {
        JsonObject lead = lead("Alex", "Kim", "1", "0", "11/02/2026");
        openDashboard();
        assertTrue(driver.tapMenu("Referral History"));
        assertTrue(shows("Alex Kim"));
        assertTrue(tap(driver.current.findViewById(R.id.rv_unverified_referral_list), "Alex Kim"));
        assertTrue(driver.runUntil(a -> a instanceof AddLeadActivity
                && "Last Name *".equals(String.valueOf(hint(R.id.til_add_referral_lastName))), Duration.ofSeconds(15)));
        // A stored referral opens read-only; the textRight toolbar action switches the form to
        // editing.
        assertFalse(driver.current.findViewById(R.id.ed_add_referral_lastName).isEnabled());

        driver.current.findViewById(R.id.textRight).performClick();
        assertTrue(driver.current.findViewById(R.id.ed_add_referral_lastName).isEnabled());
        type(R.id.ed_add_referral_lastName, "Kimball");
        type(R.id.ed_add_referral_phone, "6035550188");
        type(R.id.ed_add_referral_note, "Prefers email");
        byte[] image = attachPhoto();
        driver.current.findViewById(R.id.btn_save_edit_referrals).performClick();

        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(15)));
        assertTrue(shows("Alex Kimball"));
        // Reads the row back by the id the seeded lead was given.
        JsonObject stored = server.table("leads").get(lead.get("lead_id").getAsString());
        assertEquals("Kimball", stored.get("lastname").getAsString());
        assertEquals("6035550188", stored.get("phone").getAsString());
        assertTrue(server.table("lead_notes").values().stream()
                .anyMatch(n -> n.get("note_desc").getAsString().equals("Prefers email")));
        // the photo goes on its own (uploadUtilityImageRef)
        assertTrue(driver.runUntil(a -> !stored.get("utility_image").getAsString().isEmpty(), Duration.ofSeconds(5)));
        assertArrayEquals(image, storedImage(stored));
    }

    @Test
    public void leadNotesAreListed() throws Exception {
        JsonObject lead = lead("Jo", "Park", "1", "0", "11/02/2026");
        String id = lead.get("lead_id").getAsString();
        // The note inserted first has the later added_on value.
        note(id, "Inspection booked for Monday", "Riley Stone", "Sales Rep", "2026-11-03 09:30:00");
        note(id, "Homeowner asked for a quote", "Dana Reyes", "Advocate", "2026-11-02 10:00:00");
        openDashboard();
        assertTrue(driver.tapMenu("Referral History"));
        assertTrue(shows("Jo Park"));
        assertTrue(tap(driver.current.findViewById(R.id.rv_unverified_referral_list), "Jo Park"));
        // The notes button turning visible marks the form as loaded for a stored lead.
        assertTrue(driver.runUntil(a -> a instanceof AddLeadActivity
                && a.findViewById(R.id.btn_view_referral_notes).getVisibility() == View.VISIBLE, Duration.ofSeconds(15)));

        driver.current.findViewById(R.id.btn_view_referral_notes).performClick();
        assertTrue(driver.runUntilScreen(ShowNotesActivity.class, Duration.ofSeconds(10)));
        assertTrue(shows("Inspection booked for Monday"));
        List<String> texts = driver.visibleTexts();
        // Each note shows its author with the role in parentheses.
        assertTrue(texts.contains("Riley Stone (Sales Rep)"));
        assertTrue(texts.contains("Homeowner asked for a quote"));
        // The note with the later added_on value is listed above the earlier one.
        assertTrue(texts.indexOf("Inspection booked for Monday") < texts.indexOf("Homeowner asked for a quote"));
    }

    @Test
    public void mandatoryFieldLeftEmptyIsNotSent() throws Exception {
        openReferralForm();
        fillForm("", "Morgan", "03870");
        driver.current.findViewById(R.id.btn_send_referral).performClick();
        // The condition never holds, so this just runs the app for one second to let validation or
        // a send settle; the false result is ignored.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        // The empty first name is reported in its field's hint.
        assertEquals("Please enter First Name", String.valueOf(hint(R.id.til_add_referral_firstName)));
        // The screen stays on the form.
        assertTrue(driver.current instanceof AddLeadActivity);
        // No lead with that last name reached the server.
        assertFalse(server.table("leads").values().stream().anyMatch(l -> l.get("lastname").getAsString().equals("Morgan")));
    }

    @Test
    public void zipCodeTakesNoLettersAndAnEmptyZipIsNotSent() throws Exception {
        openReferralForm();
        fillForm("Casey", "Morgan", "");
        TextView zip = driver.current.findViewById(R.id.ed_add_referral_postalCode);
        zip.requestFocus();
        // Sends real key down and up events to the focused field, so the field's own key handling
        // decides what is kept. The letters N, H and X leave it empty.
        for (int key : new int[]{KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_X}) {
            zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("", zip.getText().toString());
        driver.current.findViewById(R.id.btn_send_referral).performClick();
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        // The empty zip is reported in its hint, and no lead named after the filled first name was
        // stored.
        assertEquals("Please enter Zip Code", String.valueOf(hint(R.id.til_add_referral_postalCode)));
        assertTrue(leadsNamed("Casey").isEmpty());

        // Digit keys are accepted, and the leading zero is kept in the field's text.
        for (int key : new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0}) {
            zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("03870", zip.getText().toString());
    }

}
