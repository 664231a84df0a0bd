/*
 * Part of the app's server stand-in (see AppServer): contact us, log-out and account deletion.
 * GET getContactPhone/{companyId} (the company's phone numbers and email from its companyData),
 * GET getContactSubjects/{companyId} (the subjects the company offers for a message, table "contact_subjects";
 * none: the advocate types one), POST contactUs (the advocate's message, kept in table "contact_messages"),
 * POST logout (the advocate's device token is forgotten), GET getAdvocateDeletionDetails (the company's texts of the
 * deletion screens, table "deletion_details" by company id), POST advocateDeletionRequest (email and password
 * checked; "immediate" 1 removes the advocate from table "advocates" at once, 0 schedules the deletion after the
 * company's delay_days; every request is kept in table "deletion_requests").
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

class SettingsEndpoints {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/getContactPhone", this::contactPhone);
        server.route("api/getContactSubjects", this::contactSubjects);
        server.route("api/contactUs", this::contactUs);
        server.route("api/logout", this::logout);
        server.route("api/getAdvocateDeletionDetails", this::deletionDetails);
        server.route("api/advocateDeletionRequest", this::deletionRequest);
    }

    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject company(String companyId) {
        for (JsonObject c : server.companies.values())
            if (text(c, "company_id").equals(companyId)) return c;
        return null;
    }

    /** The advocate with the user id (and of the company, when one is named). */
    private JsonObject advocate(String userId, String companyId) {
        for (JsonObject a : server.table("advocates").values())
            if (text(a, "user_id").equals(userId) && (companyId.isEmpty() || text(a, "company_id").equals(companyId)))
                return a;
        return null;
    }

    /** A refused deletion, as the deletion screen reads it: the message in "result". */
    private MockResponse refuseDeletion(String message) {
        return server.answer("0", message, new JsonPrimitive(message));
    }

    /** GET getContactPhone/{companyId}: contact_phone as the list "[n1,n2]", contact_emails as text. */
    private MockResponse contactPhone(Request request) {
        JsonObject company = company(request.rest);
        if (company == null) return server.fail("Invalid company");
        JsonObject data = company.has("companyData") ? company.getAsJsonObject("companyData") : new JsonObject();
        List<String> phones = new ArrayList<>();
        for (String phone : text(data, "phone").split(","))
            if (!phone.trim().isEmpty()) phones.add(phone.trim());
        JsonObject result = new JsonObject();
        result.addProperty("contact_phone", phones.isEmpty() ? "" : "[" + String.join(",", phones) + "]");
        result.addProperty("contact_emails", text(data, "email"));
        return server.ok(result);
    }

    /** GET getContactSubjects/{companyId}: subject_type 1 with the company's subjects, 0 when it has none. */
    private MockResponse contactSubjects(Request request) {
        JsonArray options = new JsonArray();
        for (JsonObject row : server.table("contact_subjects").values())
            if (text(row, "company_id").equals(request.rest)) options.add(text(row, "subject"));
        JsonObject result = new JsonObject();
        result.addProperty("subject_type", options.size() == 0 ? 0 : 1);
        result.add("subject_options", options);
        return server.ok(result);
    }

    /** POST contactUs: subject and comment from the advocate, kept for the company. */
    private MockResponse contactUs(Request request) {
        JsonObject advocate = advocate(request.param("user_id"), request.param("company_id"));
        if (advocate == null) return server.fail("Invalid user");
        String subject = request.param("subject").trim();
        String comment = request.param("comment").trim();
        if (subject.isEmpty()) return server.fail("Please enter a subject");
        if (comment.isEmpty()) return server.fail("Please enter a message");
        JsonObject message = new JsonObject();
        message.addProperty("user_id", text(advocate, "user_id"));
        message.addProperty("company_id", text(advocate, "company_id"));
        message.addProperty("email", text(advocate, "email"));
        message.addProperty("subject", subject);
        message.addProperty("comment", comment);
        message.addProperty("added_on", LocalDateTime.now().format(TIME));
        server.insert("contact_messages", message);
        return server.answer("1", "Thank you, your message has been sent", null);
    }

    /** POST logout: the advocate's device gets no more notifications. */
    private MockResponse logout(Request request) {
        JsonObject advocate = advocate(request.param("user_id"), "");
        if (advocate == null) return server.fail("Invalid user");
        advocate.remove("device_token");
        return server.answer("1", "Logged out", null);
    }

    /** GET getAdvocateDeletionDetails?company_id&user_id: the texts of the deletion screens. */
    private MockResponse deletionDetails(Request request) {
        if (advocate(request.param("user_id"), request.param("company_id")) == null) return server.fail("Invalid user");
        JsonObject details = server.table("deletion_details").get(request.param("company_id"));
        if (details == null) return server.fail("Account deletion is not available");
        JsonObject result = details.deepCopy();
        result.remove("id");
        result.remove("delay_days");
        return server.ok(result);
    }

    /** POST advocateDeletionRequest: user_id, company_id, email, password, immediate ("1" now, "0" after the delay). */
    private MockResponse deletionRequest(Request request) {
        JsonObject advocate = advocate(request.param("user_id"), request.param("company_id"));
        if (advocate == null) return refuseDeletion("Invalid user");
        if (!text(advocate, "email").equalsIgnoreCase(request.param("email"))
                || !text(advocate, "password").equals(request.param("password")))
            return refuseDeletion("Incorrect email or password");
        String immediate = request.param("immediate");
        if (!immediate.equals("1") && !immediate.equals("0"))
            return refuseDeletion("Select when to delete the account");
        JsonObject details = server.table("deletion_details").get(text(advocate, "company_id"));
        int delay = details != null && details.has("delay_days") ? details.get("delay_days").getAsInt() : 30;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime deleteOn = immediate.equals("1") ? now : now.plusDays(delay);
        JsonObject record = new JsonObject();
        record.addProperty("user_id", text(advocate, "user_id"));
        record.addProperty("company_id", text(advocate, "company_id"));
        record.addProperty("email", text(advocate, "email"));
        record.addProperty("immediate", immediate);
        record.addProperty("requested_on", now.format(TIME));
        record.addProperty("delete_on", deleteOn.format(TIME));
        server.insert("deletion_requests", record);
        if (immediate.equals("1")) server.table("advocates").remove(text(advocate, "id"));
        JsonObject result = new JsonObject();
        result.addProperty("user_id", text(advocate, "user_id"));
        return server.answer("1", immediate.equals("1") ? "Your account has been deleted"
                : "Your account will be deleted on " + deleteOn.format(DAY), result);
    }
}
