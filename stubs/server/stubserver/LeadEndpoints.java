/*
 * Part of the app's server stand-in (see AppServer): the company's products and the advocate's referrals (leads).
 * POST getProductsApp / refPageProductsAppPost (the company's products with their tiers, table "products": the ones
 * that can be referred / the ones shown on the product list), GET fieldsconfig/{company_code}/{form} (the company's
 * field configuration, table "field_settings": form 1 the advocate's form, 2 the referral form), POST addLead (form
 * fields, or multipart with the part "utility_image" and the fields as query parameters), POST editLead, POST
 * uploadUtilityImageRef (multipart "utility_image", the lead in the query), POST notes (table "lead_notes").
 * Leads are kept in table "leads" with the fields of the app's ReferralDetails (see DashboardEndpoints, which lists
 * them as the referral history); addLead and editLead check the fields the referral form's configuration makes
 * mandatory. Uploaded images are served at uploads/{id}.jpg.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

class LeadEndpoints {
    static final String LEADS = "leads";
    static final String NOTES = "lead_notes";
    static final String IMAGES = "lead_images";
    /** The referral form's field codes whose request parameter has another name. */
    private static final String[][] PARAMETER_OF_CODE = {{"first_name", "firstname"}, {"last_name", "lastname"},
            {"time", "time_to_contact"}};
    /** The lead fields addLead and editLead take from the request as they are. */
    private static final String[] FORM_FIELDS = {"firstname", "lastname", "email", "phone", "street1", "street2",
            "city", "state", "zip", "time_to_contact"};

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/getProductsApp", r -> products(r, false));
        server.route("api/refPageProductsAppPost", r -> products(r, true));
        server.route("api/fieldsconfig", this::fieldsConfig);
        server.route("api/addLead", this::addLead);
        server.route("api/editLead", this::editLead);
        server.route("api/uploadUtilityImageRef", this::uploadImage);
        server.route("api/notes", this::notes);
        server.serveFiles("uploads", IMAGES);
    }

    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject advocate(String userId) {
        for (JsonObject a : server.table("advocates").values())
            if (text(a, "user_id").equals(userId)) return a;
        return null;
    }

    private JsonObject company(String companyId) {
        for (JsonObject c : server.companies.values())
            if (text(c, "company_id").equals(companyId)) return c;
        return null;
    }

    /** The advocate who added the lead (its "affiliate_id", else "user_id"). */
    private static String owner(JsonObject lead) {
        return text(lead, "affiliate_id").isEmpty() ? text(lead, "user_id") : text(lead, "affiliate_id");
    }

    /** The company of the lead (its "company_id", else its advocate's). */
    private String companyOf(JsonObject lead) {
        if (!text(lead, "company_id").isEmpty()) return text(lead, "company_id");
        JsonObject advocate = advocate(owner(lead));
        return advocate == null ? "" : text(advocate, "company_id");
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * POST getProductsApp (company_id, user_id): the company's active products an advocate can refer;
     * POST refPageProductsAppPost (company_id): those of them the company shows on its product list.
     */
    private MockResponse products(Request request, boolean shownOnList) {
        if (company(request.param("company_id")) == null) return server.fail("Invalid company");
        if (!shownOnList && advocate(request.param("user_id")) == null) return server.fail("Invalid user");
        JsonArray products = new JsonArray();
        for (JsonObject p : server.table("products").values()) {
            if (!text(p, "company_id").equals(request.param("company_id"))) continue;
            if (!"1".equals(text(p, "is_active")) || "1".equals(text(p, "is_deleted")) || "1".equals(text(p, "is_hidden"))) continue;
            if (shownOnList && !"1".equals(text(p, "show_product"))) continue;
            JsonObject product = p.deepCopy();
            product.remove("id");
            product.remove("company_id");
            products.add(product);
        }
        if (products.size() == 0) return server.fail("No products found");
        JsonObject result = new JsonObject();
        JsonObject company = company(request.param("company_id"));
        for (String quote : new String[]{"bonus_quote", "sold_quote", "verified_quote"})
            result.addProperty(quote, text(company, quote));
        result.add("products", products);
        return server.ok(result);
    }

    /** The rows of the company's configuration of the form (1 advocate, 2 referral). */
    private List<JsonObject> fieldSettings(String companyId, String form) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : server.table("field_settings").values())
            if (text(row, "company_id").equals(companyId) && text(row, "type").equals(form)) rows.add(row);
        return rows;
    }

    /** GET fieldsconfig/{company_code}/{form}: the company's field configuration of the form. */
    private MockResponse fieldsConfig(Request request) {
        String[] parts = request.rest.split("/");
        JsonObject company = server.companies.get(parts[0]);
        JsonArray settings = new JsonArray();
        if (company != null && parts.length > 1) {
            for (JsonObject row : fieldSettings(text(company, "company_id"), parts[1])) {
                JsonObject setting = row.deepCopy();
                setting.remove("id");
                settings.add(setting);
            }
        }
        JsonObject body = new JsonObject();
        body.add("MandatoryFieldSettings", settings);
        body.addProperty("phone_validate", company == null || text(company, "phone_validate").isEmpty()
                ? 0 : Integer.parseInt(text(company, "phone_validate")));
        return server.json(200, body);
    }

    private static String parameterOf(String code) {
        for (String[] pair : PARAMETER_OF_CODE) if (pair[0].equals(code)) return pair[1];
        return code;
    }

    /**
     * The name of the first field the company's referral form makes mandatory that the request leaves empty, or null.
     * The image counts when the request carries it or the lead has one; the note when the lead already has notes.
     */
    private String missingField(Request request, String companyId, boolean hasImage, boolean hasNotes) {
        for (JsonObject row : fieldSettings(companyId, "2")) {
            if (!"1".equals(text(row, "is_visible")) || !"1".equals(text(row, "value"))) continue;
            String code = text(row, "code");
            boolean given = code.equals("utility_image") ? hasImage
                    : code.equals("note") && hasNotes || !request.param(parameterOf(code)).trim().isEmpty();
            if (!given) return text(row, "field");
        }
        return null;
    }

    /** POST addLead: a new lead of the advocate (user_id) for one of the company's products, unverified. */
    private MockResponse addLead(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        String companyId = text(advocate, "company_id");
        JsonObject product = null;
        for (JsonObject p : server.table("products").values())
            if (text(p, "company_id").equals(companyId) && text(p, "product_id").equals(request.param("product_id"))) product = p;
        if (product == null) return server.fail("Please select a product");
        byte[] image = request.filePart("utility_image");
        String missing = missingField(request, companyId, image != null && image.length > 0, false);
        if (missing != null) return server.fail(missing + " is required");

        JsonObject lead = new JsonObject();
        for (String field : DashboardEndpoints.LEAD_FIELDS) lead.addProperty(field, "");
        for (String field : FORM_FIELDS) lead.addProperty(field, request.param(field).trim());
        lead.addProperty("affiliate_id", text(advocate, "user_id"));
        lead.addProperty("company_id", companyId);
        lead.addProperty("product_id", text(product, "product_id"));
        lead.addProperty("product_name", text(product, "product_name"));
        lead.addProperty("status_id", "1");
        lead.addProperty("date", now("MM/dd/yyyy"));
        lead.addProperty("added_on", now("yyyy-MM-dd HH:mm:ss"));
        lead.addProperty("modified_on", now("yyyy-MM-dd HH:mm:ss"));
        lead.addProperty("device", request.param("device_type"));
        lead.addProperty("amt", "0");
        lead.addProperty("is_deleted", "0");
        lead.addProperty("adv_full_name", (text(advocate, "firstname") + " " + text(advocate, "lastname")).trim());
        lead.addProperty("advocate_email", text(advocate, "email"));
        String id = server.insert(LEADS, lead);
        lead.addProperty("lead_id", id);
        if (image != null && image.length > 0) lead.addProperty("utility_image", server.storeFile(IMAGES, "uploads", image));
        addNote(id, request.param("note"), advocate);

        JsonObject result = new JsonObject();
        result.addProperty("lead_id", id);
        return server.answer("1", "Referral added successfully", result);
    }

    /** POST editLead: the advocate's (user_id) change of one of their leads (lead_id); a note given is added. */
    private MockResponse editLead(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        JsonObject lead = server.table(LEADS).get(request.param("lead_id"));
        if (advocate == null || lead == null || !owner(lead).equals(text(advocate, "user_id"))
                || "1".equals(text(lead, "is_deleted")))
            return server.fail("Referral not found");
        // the image of an edited lead comes on its own (uploadUtilityImageRef)
        String missing = missingField(request, companyOf(lead), true, !notesOf(request.param("lead_id")).isEmpty());
        if (missing != null) return server.fail(missing + " is required");
        for (String field : FORM_FIELDS) lead.addProperty(field, request.param(field).trim());
        lead.addProperty("modified_on", now("yyyy-MM-dd HH:mm:ss"));
        addNote(request.param("lead_id"), request.param("note"), advocate);
        return server.answer("1", "Referral updated successfully", null);
    }

    /** POST uploadUtilityImageRef (lead_id, company_id; multipart "utility_image"): the lead's document image. */
    private MockResponse uploadImage(Request request) {
        JsonObject lead = server.table(LEADS).get(request.param("lead_id"));
        if (lead == null || !companyOf(lead).equals(request.param("company_id")))
            return server.answer("0", "Referral not found", null);
        byte[] image = request.filePart("utility_image");
        if (image == null || image.length == 0) return server.answer("0", "No image received", null);
        lead.addProperty("utility_image", server.storeFile(IMAGES, "uploads", image));
        lead.addProperty("modified_on", now("yyyy-MM-dd HH:mm:ss"));
        return server.answer("1", "Image uploaded successfully", null);
    }

    private void addNote(String leadId, String text, JsonObject advocate) {
        if (text.trim().isEmpty()) return;
        JsonObject note = new JsonObject();
        note.addProperty("lead_id", leadId);
        note.addProperty("note_desc", text.trim());
        note.addProperty("added_by", (text(advocate, "firstname") + " " + text(advocate, "lastname")).trim());
        note.addProperty("role_name", "Advocate");
        note.addProperty("added_on", now("yyyy-MM-dd HH:mm:ss"));
        server.insert(NOTES, note);
    }

    private List<JsonObject> notesOf(String leadId) {
        List<JsonObject> notes = new ArrayList<>();
        for (JsonObject note : server.table(NOTES).values())
            if (text(note, "lead_id").equals(leadId)) notes.add(note);
        return notes;
    }

    /** POST notes (lead_id, affiliate_id): the notes of the advocate's lead, newest first. */
    private MockResponse notes(Request request) {
        JsonObject lead = server.table(LEADS).get(request.param("lead_id"));
        if (lead == null || !owner(lead).equals(request.param("affiliate_id")))
            return server.fail("Referral not found");
        List<JsonObject> notes = notesOf(request.param("lead_id"));
        notes.sort((a, b) -> text(b, "added_on").compareTo(text(a, "added_on")));
        JsonArray list = new JsonArray();
        for (JsonObject note : notes) {
            JsonObject row = new JsonObject();
            for (String field : new String[]{"added_on", "added_by", "note_desc", "role_name"})
                row.addProperty(field, text(note, field));
            list.add(row);
        }
        return server.ok(list);
    }

}
