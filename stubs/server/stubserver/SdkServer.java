/*
 * Stand-in for the server of the in-app guidance SDK (abbi.io.abbisdk), which can't be had here. The app
 * points the SDK at it with the string resource `abbi_self_hosted_url` (http://localhost:8090/); it listens
 * on the port of the `abbi.server` setting (default http://localhost:8090/) and does each endpoint's work on
 * in-memory data: the apps it is configured with (stubs/server/sdk-seed.json: key, secret, enabled, settings,
 * caps; campaigns added by tests), the events, users and logs the SDK sends. Requests carry the app's key and secret in the X-ABBI-KEY header
 * (Base64 of "key;secret") and their payload as {"data": ...}.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SdkServer extends Dispatcher {
    public static final String SETTING = "abbi.server";
    public static final String DEFAULT_URL = "http://localhost:8090/";
    /** The error the SDK reports as "Application key not found". */
    public static final String KEY_NOT_FOUND = "090218";

    /** One app the server serves: its secret, app definition (without "enabled") and campaigns. */
    public static class App {
        public final String secret;
        public boolean enabled = true;
        /** The app's settings as the SDK reads them from "__ctx__.app" (offline_mode, power_mode, ...). */
        public final JsonObject settings = new JsonObject();
        /** Impression caps ("__ctx__.caps"). */
        public final JsonObject caps = new JsonObject();
        /** Campaigns ("*" of the promotions answer), each with its "_id" (and its segment rule as "filter": {"expression": ...}); content by campaign id. */
        public final JsonArray promotions = new JsonArray();
        public final Map<String, JsonObject> contents = new LinkedHashMap<>();
        /** Campaign texts by language (e.g. "fr"), translation id to text, for a multi-language app (SdkLanguageEndpoints). */
        public final Map<String, JsonObject> languages = new LinkedHashMap<>();
        /** What the SDK sent: events, users' attributes by uid, logs. */
        public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
        public final Map<String, JsonObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
        public final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());

        App(String secret) {
            this.secret = secret;
        }

        /** The goals the user reached, in order (from the goal events received). */
        public List<String> goals(String uid) {
            List<String> goals = new ArrayList<>();
            synchronized (events) {
                for (JsonObject e : events)
                    if ("goal".equals(str(e, "type")) && uid.equals(str(e, "uid"))) goals.add(str(e, "goal_id"));
            }
            return goals;
        }
    }

    /** An endpoint of another area (e.g. power mode): it answers a request of a known app. */
    public interface Handler {
        MockResponse handle(App app, String path, JsonElement data, RecordedRequest request);
    }

    /** Endpoints by path prefix, as each area's class registers them in the constructor. */
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    /** Apps by key. */
    public final Map<String, App> apps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Requests to "apps" whose key it didn't know. */
    public final List<String> unknownKeys = Collections.synchronizedList(new ArrayList<>());
    /** The requests received, in order: path (e.g. "apps", "events") and payload. */
    public final List<Received> requests = Collections.synchronizedList(new ArrayList<>());

    public static class Received {
        public final String path;
        public final JsonElement data;

        Received(String path, JsonElement data) {
            this.path = path;
            this.data = data;
        }
    }

    private final Path seed;

    public SdkServer(Path seed) throws IOException {
        this.seed = seed;
        new SdkPowerModeEndpoints(this, seed);
        new SdkCaptureEndpoints(this);
        new SdkLanguageEndpoints(this);
        reset();
        server.setDispatcher(this);
    }

    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    /** Starts the stand-in with the apps of the seed at the address the setting names. */
    public static SdkServer start() throws IOException {
        SdkServer s = new SdkServer(Paths.get("stubs/server/sdk-seed.json"));
        s.server.start(URI.create(System.getProperty(SETTING, DEFAULT_URL)).getPort());
        return s;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Back to the apps of the seed, with nothing received. */
    public synchronized void reset() throws IOException {
        apps.clear();
        unknownKeys.clear();
        requests.clear();
        JsonObject data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        for (JsonElement a : data.getAsJsonArray("apps")) {
            JsonObject o = a.getAsJsonObject();
            App app = addApp(str(o, "key"), str(o, "secret"));
            app.enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
            if (o.has("settings")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("settings").entrySet())
                app.settings.add(e.getKey(), e.getValue().deepCopy());
            if (o.has("caps")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("caps").entrySet())
                app.caps.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** Serves the app with this key and secret. */
    public synchronized App addApp(String key, String secret) {
        App app = new App(secret);
        apps.put(key, app);
        return app;
    }

    /** The app the request's X-ABBI-KEY names, when its key and secret are known. */
    private synchronized App appOf(RecordedRequest request) {
        String header = request.getHeader("X-ABBI-KEY");
        if (header == null) return null;
        String[] keySecret;
        try {
            keySecret = new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8).split(";", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        App app = apps.get(keySecret[0]);
        return app != null && keySecret.length == 2 && app.secret.equals(keySecret[1]) ? app : null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath().replaceFirst("^/api/", "");
        JsonElement data = payload(request.getBody().clone().readUtf8());
        requests.add(new Received(path, data));
        App app = appOf(request);
        if (path.equals("apps")) return app == null ? unknownKey(request) : appDefinition(app, data);
        if (app == null && !path.startsWith("private/editor/")) return error(401, KEY_NOT_FOUND); // the editor's uploads carry its token instead
        if (path.equals("promotions") || path.equals("promotionsSelfHosted")) return promotions(app);
        if (path.startsWith("promotions/")) return content(app, path.substring("promotions/".length()));
        if (path.equals("events")) return events(app, data);
        if (path.equals("users")) return users(app, data);
        if (path.equals("logs")) {
            if (data != null && data.isJsonObject()) app.logs.add(data.getAsJsonObject());
            return json(new JsonObject());
        }
        for (Map.Entry<String, Handler> r : routes.entrySet())
            if (path.startsWith(r.getKey())) return r.getValue().handle(app, path, data, request);
        return error(404, "not found");
    }

    private MockResponse unknownKey(RecordedRequest request) {
        unknownKeys.add(String.valueOf(request.getHeader("X-ABBI-KEY")));
        JsonObject body = new JsonObject();
        body.addProperty("err", KEY_NOT_FOUND);
        return json(body);
    }

    /** The app definition, with the goals the asking user reached and the attributes kept for them. */
    private MockResponse appDefinition(App app, JsonElement data) {
        String uid = data != null && data.isJsonObject() ? str(data.getAsJsonObject(), "uid") : "";
        JsonObject user = new JsonObject();
        user.addProperty("goals", String.join("|", app.goals(uid)));
        JsonObject kept = app.users.get(uid);
        if (kept != null) user.add("attributes", kept.deepCopy());
        JsonObject ctx = new JsonObject();
        ctx.add("app", app.settings.deepCopy());
        ctx.add("caps", app.caps.deepCopy());
        ctx.add("user", user);
        JsonObject body = new JsonObject();
        body.addProperty("enabled", app.enabled);
        body.add("__ctx__", ctx);
        body.addProperty("promotions_revision", Integer.toHexString(app.promotions.toString().hashCode())); // the SDK fetches changed campaigns again
        SdkLanguageEndpoints.describe(app, data, body);
        return json(body);
    }

    /** The campaigns of the app: "*" lists them, "__ctx__.promotions" holds each one's segment rule ("filter", none: empty expression). */
    private MockResponse promotions(App app) {
        JsonObject ctx = new JsonObject();
        ctx.add("app", app.settings.deepCopy());
        JsonObject stats = new JsonObject();
        for (JsonElement p : app.promotions) {
            JsonObject campaign = new JsonObject();
            JsonObject filter = p.getAsJsonObject().getAsJsonObject("filter");
            campaign.add("filter", filter != null ? filter.deepCopy() : JsonParser.parseString("{\"expression\":\"\"}"));
            stats.add(str(p.getAsJsonObject(), "_id"), campaign);
        }
        ctx.add("promotions", stats);
        JsonObject body = new JsonObject();
        body.add("__ctx__", ctx);
        body.add("*", app.promotions.deepCopy());
        return json(body);
    }

    /** One campaign's content, Base64 of its JSON, as the SDK decodes it. */
    private MockResponse content(App app, String id) {
        JsonObject content = app.contents.get(id);
        if (content == null) return error(404, "no campaign " + id);
        JsonObject body = new JsonObject();
        body.addProperty("content", Base64.getEncoder().encodeToString(gson.toJson(content).getBytes(StandardCharsets.UTF_8)));
        body.addProperty("revision_id", content.has("revision_id") ? str(content, "revision_id") : "1");
        return json(body);
    }

    /** One event, or the batch the SDK kept offline. */
    private MockResponse events(App app, JsonElement data) {
        if (data == null) return error(400, "no event");
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) if (e.isJsonObject()) app.events.add(e.getAsJsonObject());
        } else if (data.isJsonObject()) {
            app.events.add(data.getAsJsonObject());
        }
        return json(new JsonObject());
    }

    /** A user's attributes ("__attributes__") and user id, merged into what is kept for the uid. */
    private MockResponse users(App app, JsonElement data) {
        if (data == null || !data.isJsonObject()) return error(400, "no user");
        JsonObject event = data.getAsJsonObject();
        String uid = str(event, "uid");
        synchronized (app.users) {
            JsonObject kept = app.users.computeIfAbsent(uid, k -> new JsonObject());
            JsonObject attributes = event.getAsJsonObject("__attributes__");
            if (attributes != null)
                for (Map.Entry<String, JsonElement> a : attributes.entrySet()) kept.add(a.getKey(), a.getValue());
            if (event.has("app_user_id")) kept.add("app_user_id", event.get("app_user_id"));
        }
        return json(new JsonObject());
    }

    private static JsonElement payload(String body) {
        if (body.isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(body);
            return root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("err", message);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    MockResponse json(JsonObject body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }
}
