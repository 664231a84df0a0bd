/*
 * Stand-in for the SDK server's multi-language part: for an app whose account settings say multi-language
 * ("account_settings": {"multi_language_enabled": true}), the app definition names the user's language (from the
 * request's "language", else its "locale") and the address of its texts, "multilang/<language>", which answers the
 * translations by id. The texts are what the app holds in App.languages (by language, e.g. "fr").
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;

class SdkLanguageEndpoints {

    SdkLanguageEndpoints(SdkServer server) {
        server.route("multilang/", (app, path, data, request) -> {
            JsonObject texts = app.languages.get(path.substring("multilang/".length()));
            return texts == null ? server.error(404, "no such language") : server.json(texts.deepCopy());
        });
    }

    /** Adds "multilang" to the app definition when the app is multi-language and has texts in the user's language. */
    static void describe(SdkServer.App app, JsonElement data, JsonObject definition) {
        JsonObject account = app.settings.getAsJsonObject("account_settings");
        if (account == null || !account.has("multi_language_enabled") || !account.get("multi_language_enabled").getAsBoolean()) return;
        JsonObject user = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        String wanted = !SdkServer.str(user, "language").isEmpty() ? SdkServer.str(user, "language") : SdkServer.str(user, "locale");
        String language = app.languages.containsKey(wanted) ? wanted : wanted.split("_")[0];
        if (!app.languages.containsKey(language)) return;
        JsonObject multilang = new JsonObject();
        multilang.addProperty("name", language);
        multilang.addProperty("url", URI.create(System.getProperty(SdkServer.SETTING, SdkServer.DEFAULT_URL)).resolve("api/multilang/" + language).toString());
        definition.add("multilang", multilang);
    }
}
