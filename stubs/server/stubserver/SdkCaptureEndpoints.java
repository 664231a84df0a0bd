/*
 * Stand-in for the guidance SDK's capture service (power mode), which can't be had here: it keeps what an
 * editor captures in an app (its "segmentations": elements, screens ("view"), walk-thrus), lists them
 * back by category, takes a recapture of one, and keeps a recorded or edited walk-thru as one of the
 * app's campaigns, which the SDK is then served.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SdkCaptureEndpoints {
    private static final Map<SdkServer, SdkCaptureEndpoints> OF = new WeakHashMap<>();
    private final SdkServer server;
    /** The captures of each app, in order: each with "_id", "category", "name", "value", "client_ctx". */
    private final Map<SdkServer.App, List<JsonObject>> captures = Collections.synchronizedMap(new WeakHashMap<>());
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

    SdkCaptureEndpoints(SdkServer server) {
        this.server = server;
        synchronized (OF) {
            OF.put(server, this);
        }
        server.route("private/apps/", this::handle);
    }

    /** The capture service of the stand-in. */
    public static SdkCaptureEndpoints of(SdkServer server) {
        synchronized (OF) {
            return OF.get(server);
        }
    }

    /** What the app's editors captured, in order. */
    public List<JsonObject> captures(SdkServer.App app) {
        synchronized (captures) {
            return new ArrayList<>(captures.computeIfAbsent(app, a -> Collections.synchronizedList(new ArrayList<>())));
        }
    }

    /** private/apps/{appId}/segmentations[/{id}] (GET: list by categories; POST: capture) and .../promotions (POST). */
    private MockResponse handle(SdkServer.App app, String path, JsonElement data, RecordedRequest request) {
        String[] parts = path.split("/");
        if (parts.length < 4 || server.apps.get(parts[2]) != app) return server.error(404, "no app " + (parts.length > 2 ? parts[2] : ""));
        if (request.getRequestUrl().queryParameter("auth") == null) return server.error(401, "not signed in");
        List<JsonObject> kept;
        synchronized (captures) {
            kept = captures.computeIfAbsent(app, a -> Collections.synchronizedList(new ArrayList<>()));
        }
        if (parts[3].equals("segmentations") && "GET".equals(request.getMethod())) return list(kept, request.getRequestUrl().queryParameter("categories"));
        JsonObject body = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        if (body == null || !"POST".equals(request.getMethod())) return server.error(400, "no capture");
        if (parts[3].equals("segmentations")) {
            JsonObject capture = body.deepCopy();
            if (parts.length > 4) capture.addProperty("_id", Long.parseLong(parts[4]));
            JsonObject old = find(kept, SdkServer.str(capture, "_id"));
            if (old != null && !capture.has("force")) return server.error(409, "already captured");
            if (old != null) kept.remove(old);
            if (!capture.has("_id")) capture.addProperty("_id", ids.incrementAndGet());
            kept.add(capture);
            if ("walkthrough".equals(SdkServer.str(capture, "category"))) campaign(app, capture);
            return answer(capture);
        }
        if (parts[3].equals("promotions")) return answer(campaign(app, body));
        return server.error(404, "not found");
    }

    private static JsonObject find(List<JsonObject> kept, String id) {
        synchronized (kept) {
            for (JsonObject c : kept) if (!id.isEmpty() && SdkServer.str(c, "_id").equals(id)) return c;
        }
        return null;
    }

    /** {"data": [{"elements": {id: element}, "views": [...]}]}: the captures of the categories asked, as the SDK lists them. */
    private MockResponse list(List<JsonObject> kept, String categories) {
        JsonArray asked = categories != null ? JsonParser.parseString(categories).getAsJsonArray() : new JsonArray();
        JsonObject elements = new JsonObject();
        JsonArray views = new JsonArray();
        synchronized (kept) {
            for (JsonObject c : kept) {
                String category = SdkServer.str(c, "category");
                if (!asked.contains(c.get("category"))) continue;
                if (category.equals("element")) {
                    JsonObject element = new JsonObject();
                    element.add("_id", c.get("_id"));
                    element.addProperty("label", SdkServer.str(c, "name"));
                    element.addProperty("data", SdkServer.str(c, "client_ctx"));
                    elements.add(SdkServer.str(c, "_id"), element);
                } else if (category.equals("view")) {
                    JsonObject view = new JsonObject();
                    view.addProperty("id", SdkServer.str(c, "_id"));
                    view.addProperty("name", SdkServer.str(c, "name"));
                    view.addProperty("data", SdkServer.str(c, "value"));
                    views.add(view);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("elements", elements);
        result.add("views", views);
        return answer(result);
    }

    /**
     * Keeps a walk-thru as the app's campaign (a draft), started by the API trigger key "walkthru-{id}": an edited one
     * with the content it comes with, a recorded one with a step per recorded element, whose tooltip shows
     * the element's label and which moves on when the element is tapped.
     */
    private JsonObject campaign(SdkServer.App app, JsonObject walkThru) {
        String id = SdkServer.str(walkThru, "_id");
        JsonObject content;
        if (walkThru.has("content")) {
            content = JsonParser.parseString(new String(Base64.getDecoder().decode(SdkServer.str(walkThru, "content")), StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            content = new JsonObject();
            content.addProperty("cls", walkThru.has("convertToSWT") && walkThru.get("convertToSWT").getAsBoolean() ? "SWT" : "WALKTHROUGH");
            content.addProperty("version", 1);
            JsonArray steps = new JsonArray();
            JsonArray recorded = walkThru.has("client_ctx") && walkThru.get("client_ctx").isJsonArray() ? walkThru.getAsJsonArray("client_ctx") : new JsonArray();
            for (int i = 0; i < recorded.size(); i++) {
                JsonObject step = step(i + 1, recorded.get(i).getAsJsonObject());
                if (i + 1 < recorded.size()) step.addProperty("next_step_id", i + 2); // a smart walk-thru goes from step to step by id
                steps.add(step);
            }
            content.add("steps", steps);
            content.addProperty("initial_step_id", 1);
        }
        content.addProperty("key", "walkthru-" + id);
        content.addProperty("name", SdkServer.str(walkThru, "name"));
        JsonObject item = new JsonObject();
        item.addProperty("_id", Long.parseLong(id));
        item.addProperty("key", "walkthru-" + id);
        item.addProperty("name", SdkServer.str(walkThru, "name"));
        item.addProperty("trigger", -1);
        item.addProperty("cap", -1);
        item.addProperty("priority", 1);
        item.addProperty("enabled", false); // a draft: not published yet, so the editor may edit it in a live app
        int revision = 1;
        synchronized (app.promotions) {
            for (int i = 0; i < app.promotions.size(); i++) {
                JsonObject old = app.promotions.get(i).getAsJsonObject();
                if (!SdkServer.str(old, "_id").equals(id)) continue;
                revision = Integer.parseInt(SdkServer.str(old, "revision_id")) + 1;
                app.promotions.remove(i--);
            }
            item.addProperty("revision_id", String.valueOf(revision));
            content.addProperty("revision_id", String.valueOf(revision));
            app.promotions.add(item);
        }
        app.contents.put(id, content);
        JsonObject served = item.deepCopy();
        served.addProperty("content", Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)));
        return served;
    }

    /** A walk-thru step at the recorded element ("artifact_data": how the SDK finds the element again). */
    private static JsonObject step(int n, JsonObject recorded) {
        JsonObject element = new JsonObject();
        element.add("data", JsonParser.parseString(SdkServer.str(recorded, "artifact_data")));
        element.addProperty("label", SdkServer.str(recorded, "artifact_label"));
        element.add("is_hybrid", recorded.get("is_hybrid"));
        element.add("skippable", recorded.get("skippable"));
        element.addProperty("action", "click");
        element.addProperty("cta", "abbi://wt/step");
        element.addProperty("cta_id", n);
        JsonObject elements = new JsonObject();
        elements.add(String.valueOf(n), element);
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", SdkServer.str(recorded, "artifact_label"));
        JsonObject widgets = new JsonObject();
        widgets.add("0", text);
        JsonObject canvas = new JsonObject();
        canvas.add("style", new JsonObject());
        canvas.add("widgets", widgets);
        JsonObject canvases = new JsonObject();
        canvases.add("0", canvas);
        JsonObject tooltip = new JsonObject();
        tooltip.addProperty("type", "tooltip");
        tooltip.addProperty("canvas", 0);
        tooltip.addProperty("elementid", n);
        JsonObject components = new JsonObject();
        components.add("0", tooltip);
        JsonObject step = new JsonObject();
        step.addProperty("cls", "PROMOTION_BUILDER");
        step.addProperty("step_uuid", n);
        step.addProperty("elementid", n);
        step.addProperty("stepType", 1);
        step.addProperty("filter_view", SdkServer.str(recorded, "view_id")); // the screen it was recorded on
        step.add("elements", elements);
        step.add("components", components);
        step.add("canvas", canvases);
        return step;
    }

    private MockResponse answer(JsonObject result) {
        JsonArray list = new JsonArray();
        list.add(result);
        JsonObject body = new JsonObject();
        body.add("data", list);
        return server.json(body);
    }
}
