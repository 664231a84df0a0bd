/*
 * Part of the app's server stand-in (see AppServer): sharing and the advocate's network.
 * POST getSharingPermission (the channels the advocate's company allows, from its row in table "dashboard_settings",
 * and the advocate's referral links on this server), POST getAmountDetails (the advocate's down tier, table
 * "down_tiers": one row per member with what the member earned the advocate, "earned" paid and "pending" not yet;
 * the company's training document from table "network_settings"), and pages the app's web views load:
 * tier-page?user_id= (the advocate's down tier) and refer/{code} (the referral link's page). The privacy-policy
 * page is AccountEndpoints'.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

class ShareEndpoints {
    /** The channels of the app's share screen, as named in sharing_permission and sharing_links. */
    static final String[] CHANNELS = {"facebook", "twitter", "email", "whatsapp", "sms", "nextdoor"};

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/getSharingPermission", this::sharingPermission);
        server.route("api/getAmountDetails", this::amountDetails);
        server.openRoute("tier-page", this::tierPage);
        server.openRoute("refer", this::referPage);
    }

    static String text(JsonObject record, String field) {
        JsonElement value = record == null ? null : record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    JsonObject advocate(String userId) {
        for (JsonObject a : server.table("advocates").values())
            if (text(a, "user_id").equals(userId)) return a;
        return null;
    }

    /** This server's root address as the app reached it, e.g. http://localhost:8089/. */
    static String root(Request request) {
        return request.recorded.getRequestUrl().newBuilder().encodedPath("/").query(null).build().toString();
    }

    /** Whether a stored setting reads as allowed ("true" or "1"). */
    static boolean allowed(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The advocate's referral code, or the user id when the advocate has none. */
    static String code(JsonObject advocate) {
        String code = text(advocate, "refer_your_code");
        return code.isEmpty() ? text(advocate, "user_id") : code;
    }

    /** POST getSharingPermission: the channels allowed by the advocate's company and the advocate's link for each. */
    private MockResponse sharingPermission(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        JsonObject settings = server.table("dashboard_settings").get(text(advocate, "company_id"));
        JsonObject stored = settings != null && settings.has("sharing_permission")
                ? settings.getAsJsonObject("sharing_permission") : new JsonObject();
        JsonObject permission = new JsonObject();
        JsonObject links = new JsonObject();
        String link = root(request) + "refer/" + code(advocate);
        for (String channel : CHANNELS) {
            permission.addProperty(channel, String.valueOf(allowed(text(stored, channel))));
            links.addProperty(channel + "_link", link + "?via=" + channel);
        }
        for (String share : new String[]{"advocate_share", "referral_share"})
            permission.addProperty(share, String.valueOf(allowed(text(stored, share))));
        JsonObject result = new JsonObject();
        result.add("sharing_links", links);
        result.add("sharing_permission", permission);
        return server.ok(result);
    }

    /** The advocate's down-tier rows. */
    private List<JsonObject> downTier(String userId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : server.table("down_tiers").values())
            if (text(row, "user_id").equals(userId)) rows.add(row);
        return rows;
    }

    private static int whole(String value) {
        try {
            return value.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** POST getAmountDetails: what the advocate's down tier earned them, paid and pending, and its size. */
    private MockResponse amountDetails(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return server.fail("Invalid user");
        int earned = 0, pending = 0;
        List<JsonObject> members = downTier(text(advocate, "user_id"));
        for (JsonObject row : members) {
            earned += whole(text(row, "earned"));
            pending += whole(text(row, "pending"));
        }
        JsonObject company = server.companies.get(text(advocate, "company_code"));
        JsonObject network = server.table("network_settings").get(text(advocate, "company_id"));
        JsonObject result = new JsonObject();
        result.addProperty("app_toolbar_color", text(company, "app_toolbar_color"));
        result.addProperty("app_toolbar_text_color", text(company, "app_toolbar_text_color"));
        result.addProperty("how_app_works", text(network, "training_document"));
        result.addProperty("pendingAmt", pending);
        result.addProperty("refer_your_code", text(advocate, "refer_your_code"));
        result.addProperty("teamMembers", members.size());
        result.addProperty("totalEarned", earned);
        return server.ok(result);
    }

    static MockResponse html(int code, String title, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                        + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET tier-page?user_id=: the advocate's down tier, one row per member. */
    private MockResponse tierPage(Request request) {
        JsonObject advocate = advocate(request.param("user_id"));
        if (advocate == null) return html(404, "Team Tiers", "<p>Unknown advocate</p>");
        StringBuilder rows = new StringBuilder();
        for (JsonObject row : downTier(text(advocate, "user_id"))) {
            JsonObject member = advocate(text(row, "member_id"));
            rows.append("<tr><td>").append(escape(text(member, "firstname") + " " + text(member, "lastname")))
                    .append("</td><td>").append(escape(text(row, "tier_level"))).append("</td><td>")
                    .append(escape(text(row, "added_on"))).append("</td></tr>");
        }
        String body = rows.length() == 0 ? "<p>No team members yet</p>"
                : "<table><tr><th>Member</th><th>Tier</th><th>Joined</th></tr>" + rows + "</table>";
        return html(200, "Team Tiers of " + text(advocate, "firstname") + " " + text(advocate, "lastname"), body);
    }

    /** GET refer/{code}: the page a referral link opens, naming the advocate who shared it. */
    private MockResponse referPage(Request request) {
        for (JsonObject a : server.table("advocates").values())
            if (code(a).equals(request.rest)) {
                JsonObject company = server.companies.get(text(a, "company_code"));
                JsonObject data = company != null && company.has("companyData") ? company.getAsJsonObject("companyData") : null;
                return html(200, "Referred by " + text(a, "firstname") + " " + text(a, "lastname"),
                        "<p>" + escape(text(data, "name_in_app")) + " " + escape(text(data, "phone")) + "</p>");
            }
        return html(404, "Referral", "<p>Unknown referral link</p>");
    }
}
