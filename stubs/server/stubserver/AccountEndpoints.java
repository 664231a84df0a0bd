/* Part of the app's server stand-in (see AppServer): the advocates' accounts (table "advocates"). */
package stubserver;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

class AccountEndpoints {
    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/login", this::login);
    }

    /** The advocate of the company with that email, or null. */
    JsonObject advocate(String companyCode, String email) {
        for (JsonObject a : server.table("advocates").values())
            if (a.get("company_code").getAsString().equals(companyCode) && a.get("email").getAsString().equalsIgnoreCase(email))
                return a;
        return null;
    }

    /** What the app keeps of an advocate after log-in: the record without its password. */
    static JsonObject profile(JsonObject advocate) {
        JsonObject result = advocate.deepCopy();
        result.remove("password");
        result.remove("id");
        return result;
    }

    /** POST login: email and password checked against the company's advocates; the device token is kept. */
    private MockResponse login(Request request) {
        JsonObject advocate = advocate(request.param("company_code"), request.param("email"));
        if (advocate == null || !advocate.get("password").getAsString().equals(request.param("password")))
            return server.fail("Invalid email or password");
        advocate.addProperty("device_token", request.param("device_token"));
        return server.ok(profile(advocate));
    }
}
