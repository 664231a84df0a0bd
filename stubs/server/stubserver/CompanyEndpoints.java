/* Part of the app's server stand-in (see AppServer): the company's design and language titles. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class CompanyEndpoints {
    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/companyCode", this::companyDesign);
        server.route("api/reslangdata", this::languageData);
    }

    /** GET companyCode/{code}: the company's design and data, or success "0" for a code it doesn't know. */
    private okhttp3.mockwebserver.MockResponse companyDesign(Request request) {
        JsonObject company = server.companies.get(request.rest);
        if (company == null) return server.fail("Invalid company code");
        JsonObject result = company.deepCopy();
        result.remove("languages");
        // the design's page links that are paths on this server become its addresses
        String base = System.getProperty(AppServer.SETTING, AppServer.DEFAULT_URL);
        for (String link : new String[]{"android_privacy_policy", "privacy_policy_url", "tnc_url"}) {
            String value = result.has(link) ? result.get(link).getAsString() : "";
            if (!value.isEmpty() && !value.startsWith("http"))
                result.addProperty(link, (base.endsWith("/") ? base : base + "/") + value);
        }
        return server.ok(result);
    }

    /** POST reslangdata: the company's titles in the language asked for. */
    private okhttp3.mockwebserver.MockResponse languageData(Request request) {
        JsonArray list = new JsonArray();
        JsonObject company = server.companies.get(request.param("company_code"));
        if (company != null && company.has("languages")) {
            int id = 0;
            for (Map.Entry<String, JsonElement> e : company.getAsJsonObject("languages").entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", ++id);
                item.addProperty("company_code", company.get("company_id").getAsInt());
                item.addProperty("lang_code", request.param("lang_code"));
                item.addProperty("lang_key", e.getKey());
                item.addProperty("lang_label", e.getKey());
                item.addProperty("lang_value", e.getValue().getAsString());
                item.addProperty("is_default", 1);
                list.add(item);
            }
        }
        JsonObject body = new JsonObject();
        body.add("su_res_language", list);
        return server.json(200, body);
    }
}
