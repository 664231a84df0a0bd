/*
 * Part of the app's server stand-in (see AppServer): the advocates' accounts (table "advocates").
 * POST login (also the wallet log-in, type=wallet), POST forgetPass (issues a reset code, kept in table
 * "password_resets" as the e-mail or SMS to the advocate would carry it), POST resetPassword (code + new password),
 * POST changePassword (old password checked), GET salesRepList/{company_code} (table "sales_reps"), POST register
 * (form, or multipart with the document "utility_image" and the fields as query parameters), POST updateInfo
 * (fields as query parameters), POST uploadUtilityImageAdv (multipart "utility_image"); register and updateInfo
 * check the fields the company's advocate form configuration (fieldsconfig type 1, table "field_settings") makes
 * mandatory. GET privacy-policy: the page of table "pages" with that id. Uploaded documents are kept in table
 * "advocate_documents" and served at documents/{id}.jpg.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

class AccountEndpoints {
    static final String RESETS = "password_resets";
    static final String DOCUMENTS = "advocate_documents";
    /** The advocate form's field codes whose advocate field has another name. */
    private static final String[][] FIELD_OF_CODE = {{"first_name", "firstname"}, {"last_name", "lastname"}};
    /** The advocate fields register and updateInfo take from the request as they are. */
    private static final String[] PROFILE_FIELDS = {"firstname", "lastname", "email", "phone", "country_code",
            "street1", "street2", "city", "state", "zip"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/login", this::login);
        server.route("api/forgetPass", this::forgotPassword);
        server.route("api/resetPassword", this::resetPassword);
        server.route("api/changePassword", this::changePassword);
        server.route("api/salesRepList", this::salesReps);
        server.route("api/register", this::register);
        server.route("api/updateInfo", this::updateInfo);
        server.route("api/uploadUtilityImageAdv", this::uploadDocument);
        server.serveFiles("documents", DOCUMENTS);
        server.openRoute("privacy-policy", r -> page("privacy-policy"));
    }

    static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A code of that many digits, as the messages to the user carry them. */
    static String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) code.append(RANDOM.nextInt(10));
        return code.toString();
    }

    /** The advocate of the company with that email, or null. */
    JsonObject advocate(String companyCode, String email) {
        for (JsonObject a : server.table("advocates").values())
            if (a.get("company_code").getAsString().equals(companyCode) && a.get("email").getAsString().equalsIgnoreCase(email))
                return a;
        return null;
    }

    JsonObject advocateById(String userId) {
        for (JsonObject a : server.table("advocates").values())
            if (text(a, "user_id").equals(userId) && !userId.isEmpty()) return a;
        return null;
    }

    /** What the app keeps of an advocate after log-in: the record without its password. */
    static JsonObject profile(JsonObject advocate) {
        JsonObject result = advocate.deepCopy();
        result.remove("password");
        result.remove("id");
        return result;
    }

    /** POST login: email and password checked against the company's advocates; the device token is kept. */
    private MockResponse login(Request request) {
        JsonObject advocate = advocate(request.param("company_code"), request.param("email"));
        if (advocate == null || !advocate.get("password").getAsString().equals(request.param("password")))
            return server.fail("Invalid email or password");
        // the wallet log-in (type=wallet) sends no device
        if (!request.params.containsKey("type")) advocate.addProperty("device_token", request.param("device_token"));
        return server.ok(profile(advocate));
    }

    /** POST forgetPass (email, app_code): a reset code for the advocate, sent to them (kept in "password_resets"). */
    private MockResponse forgotPassword(Request request) {
        JsonObject advocate = advocate(request.param("app_code"), request.param("email"));
        if (advocate == null) return server.fail("This email is not registered with us");
        JsonObject reset = new JsonObject();
        reset.addProperty("code", code(6));
        reset.addProperty("user_id", text(advocate, "user_id"));
        reset.addProperty("email", text(advocate, "email"));
        reset.addProperty("by_sms", request.param("send_sms"));
        server.insert(RESETS, reset);
        return server.answer("1", "1".equals(request.param("send_sms"))
                ? "A verification code has been sent to your email and phone"
                : "A verification code has been sent to your email", null);
    }

    /** POST resetPassword (code, password): the advocate the code was issued to gets the new password; the code is used up. */
    private MockResponse resetPassword(Request request) {
        String id = null;
        for (JsonObject reset : server.table(RESETS).values())
            if (text(reset, "code").equals(request.param("code")) && !request.param("code").isEmpty()) id = text(reset, "id");
        if (id == null) return server.fail("Invalid verification code");
        JsonObject advocate = advocateById(text(server.table(RESETS).remove(id), "user_id"));
        if (advocate == null) return server.fail("Invalid verification code");
        if (request.param("password").isEmpty()) return server.fail("Enter a new password");
        advocate.addProperty("password", request.param("password"));
        return server.answer("1", "Your password has been reset", null);
    }

    /** POST changePassword (user_id, oldPass, newPass). */
    private MockResponse changePassword(Request request) {
        JsonObject advocate = advocateById(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        if (!text(advocate, "password").equals(request.param("oldPass"))) return server.fail("Current password is incorrect");
        if (request.param("newPass").isEmpty()) return server.fail("Enter a new password");
        advocate.addProperty("password", request.param("newPass"));
        return server.answer("1", "Your password has been changed", null);
    }

    /** GET salesRepList/{company_code}: the company's active sales reps. */
    private MockResponse salesReps(Request request) {
        JsonObject company = server.companies.get(request.rest);
        if (company == null) return server.fail("Invalid company code");
        java.util.List<JsonObject> reps = new java.util.ArrayList<>();
        for (JsonObject rep : server.table("sales_reps").values())
            if (text(rep, "company_id").equals(text(company, "company_id")) && !"0".equals(text(rep, "is_active"))) {
                JsonObject row = rep.deepCopy();
                row.remove("id");
                reps.add(row);
            }
        if (reps.isEmpty()) return server.fail("No sales rep found for this company");
        return server.ok(AppServer.array(reps));
    }

    private static String fieldOf(String code) {
        for (String[] pair : FIELD_OF_CODE) if (pair[0].equals(code)) return pair[1];
        return code;
    }

    /** The value the request gives for the form field code (sent under the code or the advocate field's name). */
    private static String value(Request request, String code) {
        String value = request.param(code);
        return value.isEmpty() ? request.param(fieldOf(code)) : value;
    }

    /** The first mandatory field of the company's advocate form the request leaves empty, as a message; or null. */
    private String missingField(Request request, JsonObject company, boolean update) {
        for (JsonObject setting : server.table("field_settings").values()) {
            if (!text(setting, "company_id").equals(text(company, "company_id")) || !"1".equals(text(setting, "type"))
                    || !"1".equals(text(setting, "is_visible")) || !"1".equals(text(setting, "value"))) continue;
            String code = text(setting, "code");
            boolean given = code.equals("utility_image")
                    ? request.filePart(code) != null
                    : !value(request, code).trim().isEmpty();
            // the password is changed on its own; the document of a profile is uploaded on its own
            if (update && (code.equals("password") || code.equals("utility_image"))) continue;
            if (!given) return text(setting, "field") + " is required";
        }
        return null;
    }

    /** Copies the profile fields the request gives onto the advocate. */
    private static void applyFields(Request request, JsonObject advocate) {
        for (String field : PROFILE_FIELDS) {
            String code = field;
            for (String[] pair : FIELD_OF_CODE) if (pair[1].equals(field)) code = pair[0];
            if (request.params.containsKey(code) || request.params.containsKey(field))
                advocate.addProperty(field, value(request, code).trim());
        }
    }

    /** POST register: a new advocate of the company, with the sales rep chosen; answers the profile. */
    private MockResponse register(Request request) {
        JsonObject company = server.companies.get(request.param("company_code"));
        if (company == null) return server.fail("Invalid company code");
        String missing = missingField(request, company, false);
        if (missing != null) return server.fail(missing);
        if (advocate(text(company, "company_code"), value(request, "email")) != null)
            return server.fail("This email is already registered");
        JsonObject advocate = new JsonObject();
        advocate.addProperty("company_code", text(company, "company_code"));
        advocate.addProperty("company_id", text(company, "company_id"));
        applyFields(request, advocate);
        advocate.addProperty("password", request.param("password"));
        advocate.addProperty("salesrep_id", request.param("salesrep_id"));
        advocate.addProperty("device_token", request.param("device_token"));
        advocate.addProperty("device_type", request.param("device_type"));
        advocate.addProperty("status", "1");
        String id = server.insert("advocates", advocate);
        advocate.addProperty("user_id", id);
        advocate.addProperty("refer_your_code", (text(advocate, "firstname") + id).toUpperCase(Locale.US));
        byte[] document = request.filePart("utility_image");
        if (document != null) advocate.addProperty("utility_image", server.storeFile(DOCUMENTS, "documents", document));
        return server.answer("1", "Your account has been created", profile(advocate));
    }

    /** POST updateInfo (user_id and the form's fields): the advocate's profile changed; answers the profile. */
    private MockResponse updateInfo(Request request) {
        JsonObject advocate = advocateById(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        JsonObject company = server.companies.get(text(advocate, "company_code"));
        String missing = company == null ? null : missingField(request, company, true);
        if (missing != null) return server.fail(missing);
        JsonObject other = advocate(text(advocate, "company_code"), value(request, "email"));
        if (other != null && other != advocate) return server.fail("This email is already registered");
        applyFields(request, advocate);
        return server.answer("1", "Your profile has been updated", profile(advocate));
    }

    /** POST uploadUtilityImageAdv (user_id, company_id; multipart "utility_image"): the advocate's document. */
    private MockResponse uploadDocument(Request request) {
        JsonObject advocate = advocateById(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        byte[] document = request.filePart("utility_image");
        if (document == null || document.length == 0) return server.fail("No document uploaded");
        advocate.addProperty("utility_image", server.storeFile(DOCUMENTS, "documents", document));
        return server.answer("1", "Document uploaded", null);
    }

    /** A page of table "pages" (its "html"). */
    private MockResponse page(String id) {
        JsonObject page = server.table("pages").get(id);
        if (page == null) return server.status(404, "Not found");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(text(page, "html"));
    }
}
