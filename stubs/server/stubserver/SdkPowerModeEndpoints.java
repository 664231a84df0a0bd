/*
 * Stand-in for the guidance SDK's editor sign-in service (power mode), which can't be had here: it signs in
 * the editors each app is configured with (stubs/server/sdk-seed.json, the app's "editors": username,
 * password, name, and "mfa_secret" for one who signs in with a second factor), answers who a token
 * belongs to while it lives, and keeps the log files an editor's app uploads (in the app's logs).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SdkPowerModeEndpoints {
    private static final Map<SdkServer, SdkPowerModeEndpoints> OF = new WeakHashMap<>();
    private final SdkServer server;
    private final Path seed;
    /** Live tokens: the editor each was given to, and the app. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** Second-factor sign-ins waiting for their code, by reference. */
    private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();

    SdkPowerModeEndpoints(SdkServer server, Path seed) {
        this.server = server;
        this.seed = seed;
        synchronized (OF) {
            OF.put(server, this);
        }
        server.route("auth", this::auth);
        server.route("private/whoAmI/", this::whoAmI);
        server.route("private/editor/", this::upload);
        server.route("protected/", this::content);
    }

    /** The sign-in service of the stand-in. */
    public static SdkPowerModeEndpoints of(SdkServer server) {
        synchronized (OF) {
            return OF.get(server);
        }
    }

    /** Every token given so far reaches the end of its life. */
    public void expireTokens() {
        tokens.clear();
    }

    /** The current code of an authenticator set up with the secret (RFC 6238: 30 s steps, 6 digits, HMAC-SHA1). */
    public static int code(String secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return bin % 1000000;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST auth {username, password}; POST auth/mfa/{reference} {code}. */
    private MockResponse auth(SdkServer.App app, String path, JsonElement data, RecordedRequest request) {
        JsonObject body = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        if (path.startsWith("auth/mfa/")) {
            JsonObject waiting = pending.get(path.substring("auth/mfa/".length()));
            if (waiting == null) return refuse("Sign in again");
            String code = SdkServer.str(body, "code");
            long now = System.currentTimeMillis();
            String secret = SdkServer.str(waiting.getAsJsonObject("editor"), "mfa_secret");
            for (long t = now - 30000; t <= now + 30000; t += 30000)
                if (code.equals(String.valueOf(code(secret, t)))) {
                    pending.remove(path.substring("auth/mfa/".length()));
                    return signedIn(app, waiting.getAsJsonObject("editor"), request);
                }
            return refuse("Wrong code");
        }
        JsonObject editor = editor(app, SdkServer.str(body, "username"));
        if (editor == null || !SdkServer.str(editor, "password").equals(SdkServer.str(body, "password")))
            return refuse("Wrong username or password");
        if (editor.has("mfa_secret")) {
            String reference = UUID.randomUUID().toString();
            JsonObject waiting = new JsonObject();
            waiting.add("editor", editor);
            pending.put(reference, waiting);
            String url = base(request) + "api/auth/mfa/" + reference;
            // the sign-in answers "MFA=" and, in Base64, where the code is to be sent
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain")
                    .setBody("MFA=" + Base64.getEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8)));
        }
        return signedIn(app, editor, request);
    }

    private MockResponse signedIn(SdkServer.App app, JsonObject editor, RecordedRequest request) {
        String token = UUID.randomUUID().toString();
        String appId = keyOf(app);
        JsonObject kept = new JsonObject();
        kept.addProperty("username", SdkServer.str(editor, "username"));
        kept.addProperty("app_id", appId);
        tokens.put(token, kept);
        String api = base(request) + "api/";
        JsonObject sdkConfig = new JsonObject();
        sdkConfig.addProperty("app_id", appId);
        sdkConfig.addProperty("capture_url", api + "private/apps/" + appId + "/segmentations?qsrc=sdk");
        sdkConfig.addProperty("app_url", api + "private/editor/" + appId + "/${ROUTE}");
        sdkConfig.addProperty("is_integrated", true);
        JsonObject user = whoIs(editor);
        user.add("sdk", sdkConfig);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("user", user);
        return server.json(answer);
    }

    /** GET private/whoAmI/{token}: the editor the token was given to, while it lives. */
    private MockResponse whoAmI(SdkServer.App app, String path, JsonElement data, RecordedRequest request) {
        JsonObject kept = tokens.get(path.substring("private/whoAmI/".length()));
        if (kept == null) return refuse("Token expired");
        JsonObject answer = new JsonObject();
        answer.add("user", whoIs(editor(app, SdkServer.str(kept, "username"))));
        return server.json(answer);
    }

    /** POST private/editor/{appId}/logs?auth={token}: a multipart log file ("userfile"), kept in the app's logs. */
    private MockResponse upload(SdkServer.App unknown, String path, JsonElement data, RecordedRequest request) {
        String[] parts = path.split("/");
        JsonObject kept = tokens.get(String.valueOf(request.getRequestUrl().queryParameter("auth")));
        if (parts.length != 4 || !"logs".equals(parts[3]) || kept == null || !SdkServer.str(kept, "app_id").equals(parts[2]))
            return refuse("Not signed in");
        SdkServer.App app = server.apps.get(parts[2]);
        String body = request.getBody().clone().readUtf8();
        String type = String.valueOf(request.getHeader("Content-Type"));
        int b = type.indexOf("boundary=");
        if (app == null || b < 0) return refuse("No file");
        String boundary = "--" + type.substring(b + "boundary=".length());
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"userfile\"")) continue;
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            JsonObject log = new JsonObject();
            log.addProperty("file", name.find() ? name.group(1) : "");
            log.addProperty("content", part.substring(head + 4).replaceFirst("\r\n$", ""));
            log.addProperty("editor", SdkServer.str(kept, "username"));
            log.addProperty("uid", String.valueOf(request.getRequestUrl().queryParameter("uid")));
            app.logs.add(log);
            return server.json(new JsonObject());
        }
        return refuse("No file");
    }

    /**
     * GET protected/promotions[/{id}] and protected/campaignlabels?auth={token}: the app's campaigns as an editor sees
     * them (list entry with its content in Base64), and their labels (none are set on this stand-in's campaigns).
     */
    private MockResponse content(SdkServer.App app, String path, JsonElement data, RecordedRequest request) {
        if (tokens.get(String.valueOf(request.getRequestUrl().queryParameter("auth"))) == null) return refuse("Not signed in");
        JsonObject result = new JsonObject();
        if (path.equals("protected/campaignlabels")) {
            com.google.gson.JsonArray labels = new com.google.gson.JsonArray();
            labels.add(new JsonObject());
            result.add("campaignLabels", labels);
        } else if (path.startsWith("protected/promotions")) {
            String only = path.startsWith("protected/promotions/") ? path.substring("protected/promotions/".length()) : null;
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            synchronized (app.promotions) {
                for (JsonElement p : app.promotions) {
                    String id = SdkServer.str(p.getAsJsonObject(), "_id");
                    JsonObject content = app.contents.get(id);
                    if (content == null || (only != null && !only.equals(id))) continue;
                    JsonObject item = p.getAsJsonObject().deepCopy();
                    item.addProperty("content", Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)));
                    list.add(item);
                }
            }
            result.add("promotions", list);
        } else {
            return server.error(404, "not found");
        }
        com.google.gson.JsonArray wrapped = new com.google.gson.JsonArray();
        wrapped.add(result);
        JsonObject answer = new JsonObject();
        answer.add("data", wrapped);
        return server.json(answer);
    }

    private static JsonObject whoIs(JsonObject editor) {
        JsonObject user = new JsonObject();
        user.addProperty("email", SdkServer.str(editor, "username"));
        user.addProperty("name", SdkServer.str(editor, "name"));
        return user;
    }

    /** The app's editor with this username, as the seed configures it. */
    private JsonObject editor(SdkServer.App app, String username) {
        try {
            JsonObject data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
            String key = keyOf(app);
            for (JsonElement a : data.getAsJsonArray("apps")) {
                JsonObject o = a.getAsJsonObject();
                if (!SdkServer.str(o, "key").equals(key) || !o.has("editors")) continue;
                for (JsonElement e : o.getAsJsonArray("editors"))
                    if (SdkServer.str(e.getAsJsonObject(), "username").equalsIgnoreCase(username)) return e.getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private String keyOf(SdkServer.App app) {
        synchronized (server.apps) {
            for (Map.Entry<String, SdkServer.App> e : server.apps.entrySet()) if (e.getValue() == app) return e.getKey();
        }
        return "";
    }

    private static String base(RecordedRequest request) {
        return request.getRequestUrl().newBuilder().encodedPath("/").query(null).build().toString();
    }

    /** A refusal the SDK shows: {"data": {"msg": ...}}. */
    private MockResponse refuse(String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("msg", message);
        JsonObject body = new JsonObject();
        body.add("data", msg);
        return new MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
