/*
 * Part of the app's server stand-in (see AppServer): the advocate's dashboard.
 * POST getSideBarSettings (the company's side menu, table "side_menu", labels in the company's language titles
 * "left_<key>" when it has one), POST bonus (the advocate's figures: rewards from table "bonuses", referral counts
 * from table "leads", unread notifications, the company's dashboard settings from table "dashboard_settings"),
 * POST chart (the advocate's leads by stage in a date range), GET notification/{user_id} and POST
 * readNotification (table "notifications"), POST lead and getAllMLMLeads (the referral history, table "leads"),
 * GET affiliatebonus/{user_id} (the advocate's bonus transactions, table "bonuses").
 *
 * A lead record (table "leads", also written by LeadEndpoints) has the fields of the app's ReferralDetails;
 * its advocate is "affiliate_id" (else "user_id", as addLead sends it), its stage "status_id": 1 unverified,
 * 2 working, 3 verified, 4 sold, 5 closed (unverified when missing); "amt" is what it earned the advocate.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

class DashboardEndpoints {
    /** The lead stages by status_id - 1, as the history's lists are named. */
    static final String[] STAGES = {"unverified", "working", "verified", "sold", "closed"};
    static final String[] LEAD_FIELDS = {"added_on", "affiliate_id", "average_electricity_bill", "call_back_date",
            "city", "date", "device", "email", "firstname", "is_deleted", "lastname", "lead_id", "modified_on",
            "opt_date", "opt_ip_address", "opt_status", "phone", "product_id", "product_name", "share", "signImg",
            "state", "status_id", "street1", "street2", "time_to_contact", "amt", "zip", "utility_image",
            "adv_full_name", "advocate_email"};

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/getSideBarSettings", this::sideBar);
        server.route("api/bonus", this::bonus);
        server.route("api/chart", this::chart);
        server.route("api/notification", this::notifications);
        server.route("api/readNotification", this::readNotification);
        server.route("api/lead", this::leads);
        server.route("api/getAllMLMLeads", this::allLeads);
        server.route("api/affiliatebonus", this::bonusHistory);
    }

    private JsonObject advocate(String userId) {
        for (JsonObject a : server.table("advocates").values())
            if (a.get("user_id").getAsString().equals(userId)) return a;
        return null;
    }

    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double number(String value) {
        try {
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The advocate a lead was referred by. */
    static String owner(JsonObject lead) {
        String owner = text(lead, "affiliate_id");
        return owner.isEmpty() ? text(lead, "user_id") : owner;
    }

    /** The lead's stage (index in STAGES). */
    static int stage(JsonObject lead) {
        int status = (int) number(text(lead, "status_id"));
        return status >= 1 && status <= STAGES.length ? status - 1 : 0;
    }

    private List<JsonObject> leadsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject lead : server.table("leads").values())
            if (owner(lead).equals(userId) && !"1".equals(text(lead, "is_deleted"))) list.add(lead);
        return list;
    }

    private List<JsonObject> rows(String table, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : server.table(table).values())
            if (text(row, field).equals(value)) list.add(row);
        return list;
    }

    /** POST getSideBarSettings: the side menu of the advocate's company, each label in the company's titles. */
    private MockResponse sideBar(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        String companyId = request.param("company_id").isEmpty() ? text(advocate, "company_id") : request.param("company_id");
        JsonObject titles = null;
        JsonObject company = server.companies.get(text(advocate, "company_code"));
        if (company != null && company.has("languages")) titles = company.getAsJsonObject("languages");
        JsonArray menu = new JsonArray();
        for (JsonObject item : rows("side_menu", "company_id", companyId)) {
            JsonObject result = item.deepCopy();
            result.remove("id");
            result.remove("company_id");
            String key = "left_" + text(item, "key");
            if (titles != null && titles.has(key)) result.addProperty("label", titles.get(key).getAsString());
            menu.add(result);
        }
        return server.ok(menu);
    }

    /** Counts of the advocate's leads by stage, as referalInfo. */
    private JsonObject referralCounts(List<JsonObject> leads) {
        int[] counts = new int[STAGES.length];
        for (JsonObject lead : leads) counts[stage(lead)]++;
        JsonObject info = new JsonObject();
        for (int i = 0; i < STAGES.length; i++) info.addProperty(STAGES[i], counts[i]);
        return info;
    }

    /** POST bonus: the advocate's figures and the company's dashboard settings. */
    private MockResponse bonus(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        String userId = text(advocate, "user_id");
        JsonObject settings = server.table("dashboard_settings").get(text(advocate, "company_id"));
        JsonObject result = settings == null ? new JsonObject() : settings.deepCopy();
        result.remove("id");
        result.addProperty("user_is_active", "0".equals(text(advocate, "status")) ? 0 : 1);
        result.addProperty("user_is_deleted", "1".equals(text(advocate, "is_deleted")) ? 1 : 0);
        result.addProperty("user_message", "0".equals(text(advocate, "status"))
                ? "Your account is inactive. Please contact the company." : "");
        result.addProperty("refer_your_code", text(advocate, "refer_your_code"));

        double paid = 0, toBePaid = 0;
        for (JsonObject bonus : rows("bonuses", "affiliate_id", userId)) {
            if ("paid".equalsIgnoreCase(text(bonus, "transaction_status"))) paid += number(text(bonus, "amount"));
            else toBePaid += number(text(bonus, "amount"));
        }
        JsonObject totals = new JsonObject();
        totals.addProperty("totalPaidAmount", amount(paid));
        totals.addProperty("amountToBePaid", amount(toBePaid));
        totals.addProperty("manual", "0");
        result.add("bonus", totals);
        result.addProperty("bonusAmount", amount(paid + toBePaid));
        result.add("referalInfo", referralCounts(leadsOf(userId)));

        int unread = 0;
        for (JsonObject n : rows("notifications", "user_id", userId))
            if (!"1".equals(text(n, "is_read"))) unread++;
        result.addProperty("unreadCounter", String.valueOf(unread));
        for (String list : new String[]{"Monlink_data", "Ratlink_data"})
            if (!result.has(list)) result.add(list, new JsonArray());
        return server.ok(result);
    }

    /** POST chart: the advocate's leads added in the date range (yyyy-MM-dd, either end open), by stage. */
    private MockResponse chart(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        String start = request.param("start_date"), end = request.param("end_date");
        List<JsonObject> inRange = new ArrayList<>();
        for (JsonObject lead : leadsOf(text(advocate, "user_id"))) {
            String date = text(lead, "date");
            if (date.length() > 10) date = date.substring(0, 10);
            if ((start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0))
                inRange.add(lead);
        }
        return server.ok(referralCounts(inRange));
    }

    /** GET notification/{user_id}: the advocate's notifications, newest first. */
    private MockResponse notifications(Request request) {
        List<JsonObject> list = rows("notifications", "user_id", request.rest);
        list.sort(Comparator.comparing((JsonObject n) -> text(n, "date")).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject n : list) {
            JsonObject item = new JsonObject();
            item.addProperty("notification_log_id", (int) number(text(n, "id")));
            item.addProperty("user_id", (int) number(text(n, "user_id")));
            item.addProperty("message", text(n, "message"));
            item.addProperty("date", text(n, "date"));
            result.add(item);
        }
        return server.ok(result);
    }

    /** POST readNotification: marks the advocate's notifications read. */
    private MockResponse readNotification(Request request) {
        if (advocate(request.param("user_id")) == null) return server.fail("Invalid user");
        for (JsonObject n : rows("notifications", "user_id", request.param("user_id"))) n.addProperty("is_read", "1");
        return server.answer("1", "Notifications marked as read", null);
    }

    /** A lead as the app's ReferralDetails, every field present. */
    private JsonObject referral(JsonObject lead) {
        JsonObject result = new JsonObject();
        for (String field : LEAD_FIELDS) result.addProperty(field, text(lead, field));
        if (text(lead, "lead_id").isEmpty()) result.addProperty("lead_id", text(lead, "id"));
        result.addProperty("affiliate_id", owner(lead));
        result.addProperty("status_id", String.valueOf(stage(lead) + 1));
        if (text(lead, "date").isEmpty()) result.addProperty("date", text(lead, "added_on"));
        JsonObject advocate = advocate(owner(lead));
        if (advocate != null) {
            result.addProperty("adv_full_name", text(advocate, "firstname") + " " + text(advocate, "lastname"));
            result.addProperty("advocate_email", text(advocate, "email"));
        }
        return result;
    }

    /** The referral history of the leads: one list per stage, and the verified and sold totals. */
    private MockResponse history(List<JsonObject> leads) {
        JsonObject result = new JsonObject();
        JsonArray[] lists = new JsonArray[STAGES.length];
        double[] totals = new double[STAGES.length];
        for (int i = 0; i < STAGES.length; i++) lists[i] = new JsonArray();
        leads.sort(Comparator.comparing((JsonObject l) -> text(l, "date")).reversed());
        for (JsonObject lead : leads) {
            lists[stage(lead)].add(referral(lead));
            totals[stage(lead)] += number(text(lead, "amt"));
        }
        for (int i = 0; i < STAGES.length; i++) result.add(STAGES[i], lists[i]);
        result.addProperty("verifiedTotal", amount(totals[2]));
        result.addProperty("soldTotal", amount(totals[3]));
        return server.ok(result);
    }

    /** POST lead: the advocate's referral history. */
    private MockResponse leads(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        return history(leadsOf(text(advocate, "user_id")));
    }

    /** POST getAllMLMLeads: for an advocate who is a sales rep, the leads of every advocate of the company. */
    private MockResponse allLeads(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        if (!"1".equals(text(advocate, "advocate_salesrep"))) return history(leadsOf(text(advocate, "user_id")));
        List<JsonObject> leads = new ArrayList<>();
        for (JsonObject lead : server.table("leads").values()) {
            JsonObject owner = advocate(owner(lead));
            if (owner != null && text(owner, "company_id").equals(text(advocate, "company_id"))
                    && !"1".equals(text(lead, "is_deleted")))
                leads.add(lead);
        }
        return history(leads);
    }

    /** GET affiliatebonus/{user_id}: the advocate's bonus transactions, newest first. */
    private MockResponse bonusHistory(Request request) {
        List<JsonObject> list = rows("bonuses", "affiliate_id", request.rest);
        list.sort(Comparator.comparing((JsonObject b) -> text(b, "transaction_on")).reversed());
        JsonArray history = new JsonArray();
        for (JsonObject bonus : list) {
            JsonObject item = bonus.deepCopy();
            item.remove("id");
            item.addProperty("transaction_id", (int) number(text(bonus, "id")));
            history.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("BonusHistory", history);
        return server.json(200, body);
    }
}
