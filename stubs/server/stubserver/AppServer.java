/*
 * Stand-in for the Meldelia app's server, which can't be had here. It listens on this machine at the
 * address of the `meldelia.server` setting (default http://localhost:8089/) and does each endpoint's work
 * on in-memory data, seeded from stubs/server/seed.json: the companies it serves (design, company data,
 * language titles), the advocates registered with them, and the API credentials it accepts (HTTP Basic,
 * as the app sends them). Each area of the app registers its endpoints from a class of its own.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AppServer extends Dispatcher {
    public static final String SETTING = "meldelia.server";
    public static final String DEFAULT_URL = "http://localhost:8089/";

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    /** Handlers by path below the server's root, e.g. "api/login" or "chat/chat". */
    private final Map<String, Function<Request, MockResponse>> routes = new LinkedHashMap<>();
    /** Paths below the root that answer without the API credentials (pages, the SMS service, the socket). */
    private final Map<String, Boolean> open = new LinkedHashMap<>();
    /** Companies by company code. */
    public final Map<String, JsonObject> companies = new LinkedHashMap<>();
    /** Tables of records by id, each area keeping its own (e.g. "advocates"). */
    private final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    private final String authorization;
    private int nextId = 100;

    public AppServer(Path seed) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        JsonObject credentials = data.getAsJsonObject("credentials");
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (credentials.get("email").getAsString() + ":" + credentials.get("password").getAsString())
                        .getBytes(StandardCharsets.UTF_8));
        for (JsonElement c : data.getAsJsonArray("companies"))
            companies.put(c.getAsJsonObject().get("company_code").getAsString(), c.getAsJsonObject());
        for (Map.Entry<String, JsonElement> table : data.getAsJsonObject("tables").entrySet())
            for (JsonElement row : table.getValue().getAsJsonArray())
                insert(table.getKey(), row.getAsJsonObject().deepCopy());
        new CompanyEndpoints().register(this);
        new AccountEndpoints().register(this);
        new SmsEndpoints().register(this);
        new ChatEndpoints().register(this);
        new DashboardEndpoints().register(this);
        new LeadEndpoints().register(this);
        new ShareEndpoints().register(this);
        new ReviewEndpoints().register(this);
        new SettingsEndpoints().register(this);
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

    /** Answers requests to the path (below the server's root) with the handler; they must carry the API credentials. */
    public void route(String path, Function<Request, MockResponse> handler) {
        routes.put(path, handler);
    }

    /** As route, for a path that needs no credentials. */
    public void openRoute(String path, Function<Request, MockResponse> handler) {
        routes.put(path, handler);
        open.put(path, true);
    }

    /** Keeps an uploaded file in the table and returns the address it is served at (path/{id}.jpg, see serveFiles). */
    public String storeFile(String table, String path, byte[] data) {
        JsonObject file = new JsonObject();
        file.addProperty("data", Base64.getEncoder().encodeToString(data));
        String id = insert(table, file);
        String base = System.getProperty(SETTING, DEFAULT_URL);
        return (base.endsWith("/") ? base : base + "/") + path + "/" + id + ".jpg";
    }

    /** GET path/{id}.jpg, without credentials: a file of the table kept by storeFile. */
    public void serveFiles(String path, String table) {
        openRoute(path, request -> {
            JsonObject file = table(table).get(request.rest.replace(".jpg", ""));
            if (file == null) return status(404, "Not found");
            return new MockResponse().setHeader("Content-Type", "image/jpeg")
                    .setBody(new okio.Buffer().write(Base64.getDecoder().decode(file.get("data").getAsString())));
        });
    }

    /** The table's records by id; created empty when first asked for (the tests and each connection's thread ask at once). */
    public synchronized Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Stores the record under a new id (its "id" field, set here when missing) and returns the id. */
    public synchronized String insert(String table, JsonObject record) {
        if (!record.has("id")) record.addProperty("id", String.valueOf(nextId++));
        String id = record.get("id").getAsString();
        table(table).put(id, record);
        return id;
    }

    @Override
    public MockResponse dispatch(RecordedRequest recorded) {
        Request request = new Request(recorded);
        // the longest registered path that the request's path starts with
        String path = request.path;
        while (true) {
            Function<Request, MockResponse> handler = routes.get(path);
            if (handler != null) {
                if (!open.containsKey(path) && !authorization.equals(recorded.getHeader("Authorization")))
                    return status(401, "Unauthorized");
                request.rest = request.path.substring(path.length()).replaceFirst("^/", "");
                return handler.apply(request);
            }
            int slash = path.lastIndexOf('/');
            if (slash < 0) return status(404, "Not found");
            path = path.substring(0, slash);
        }
    }

    /** The app's usual answer: {success, message, result}. */
    public MockResponse answer(String success, String message, JsonElement result) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        if (result != null) body.add("result", result);
        return json(200, body);
    }

    public MockResponse ok(JsonElement result) {
        return answer("1", "", result);
    }

    public MockResponse fail(String message) {
        return answer("0", message, null);
    }

    public MockResponse status(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", "0");
        body.addProperty("message", message);
        return json(code, body);
    }

    public MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    public static JsonArray array(Iterable<JsonObject> rows) {
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) list.add(row);
        return list;
    }
}
