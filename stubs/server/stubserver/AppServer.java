/*
 * Stand-in for the Meldelia app's server, which can't be had here. It listens on this machine at the
 * address of the `meldelia.server` setting (default http://localhost:8089/) and does each endpoint's work
 * on in-memory data, seeded from stubs/server/seed.json: the companies it serves (design, company data,
 * language titles) and the API credentials it accepts (HTTP Basic, as the app sends them).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AppServer extends Dispatcher {
    public static final String SETTING = "meldelia.server";
    public static final String DEFAULT_URL = "http://localhost:8089/";

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    /** Companies by company code. */
    public final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final String authorization;

    public AppServer(Path seed) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        JsonObject credentials = data.getAsJsonObject("credentials");
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (credentials.get("email").getAsString() + ":" + credentials.get("password").getAsString())
                        .getBytes(StandardCharsets.UTF_8));
        for (JsonElement c : data.getAsJsonArray("companies"))
            companies.put(c.getAsJsonObject().get("company_code").getAsString(), c.getAsJsonObject());
        server.setDispatcher(this);
    }

    /** Starts the stand-in with the seed data at the address the setting names. */
    public static AppServer start() throws IOException {
        AppServer s = new AppServer(Paths.get("stubs/server/seed.json"));
        s.server.start(URI.create(System.getProperty(SETTING, DEFAULT_URL)).getPort());
        return s;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (!path.startsWith("/api/")) return status(404, "Not found");
        if (!authorization.equals(request.getHeader("Authorization"))) return status(401, "Unauthorized");
        String[] parts = path.substring("/api/".length()).split("/");
        Map<String, String> form = form(request);
        switch (parts[0]) {
            case "companyCode":
                return companyDesign(parts.length > 1 ? decode(parts[1]) : "");
            case "reslangdata":
                return languageData(form.get("company_code"), form.get("lang_code"));
            default:
                return status(404, "Not found");
        }
    }

    /** GET companyCode/{code}: the company's design and data, or success "0" for a code it doesn't know. */
    private MockResponse companyDesign(String code) {
        JsonObject company = companies.get(code);
        if (company == null) return answer("0", "Invalid company code", null);
        JsonObject result = company.deepCopy();
        result.remove("languages");
        return answer("1", "", result);
    }

    /** POST reslangdata: the company's titles in the language asked for. */
    private MockResponse languageData(String code, String langCode) {
        JsonArray list = new JsonArray();
        JsonObject company = code == null ? null : companies.get(code);
        if (company != null && company.has("languages")) {
            int id = 0;
            for (Map.Entry<String, JsonElement> e : company.getAsJsonObject("languages").entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", ++id);
                item.addProperty("company_code", company.get("company_id").getAsInt());
                item.addProperty("lang_code", langCode);
                item.addProperty("lang_key", e.getKey());
                item.addProperty("lang_label", e.getKey());
                item.addProperty("lang_value", e.getValue().getAsString());
                item.addProperty("is_default", 1);
                list.add(item);
            }
        }
        JsonObject body = new JsonObject();
        body.add("su_res_language", list);
        return json(200, body);
    }

    private MockResponse answer(String success, String message, JsonElement result) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        if (result != null) body.add("result", result);
        return json(200, body);
    }

    private MockResponse status(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", "0");
        body.addProperty("message", message);
        return json(code, body);
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    /** The fields of a form-encoded body, and the query parameters. */
    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) fields.put(name, url.queryParameter(name));
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : request.getBody().readUtf8().split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
