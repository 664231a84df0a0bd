/*
 * Stand-in for the SMS phone verification service the app calls through getRetrofitSMSVerificationInstance (the
 * `meldelia.sms` setting, by default this server + "sms/"), which can't be had here. POST sms/start (via,
 * country_code, phone_number) issues a code for the number, kept in table "sms_verifications" as the text
 * message to the phone would carry it; POST sms/check (the same and verification_code) checks it. Answers
 * {success (boolean), message}, as the app's VerificationResponse reads them.
 */
package stubserver;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

class SmsEndpoints {
    static final String VERIFICATIONS = "sms_verifications";

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.openRoute("sms/start", this::start);
        server.openRoute("sms/check", this::check);
    }

    private static String number(Request request) {
        return request.param("country_code").trim() + request.param("phone_number").replaceAll("[^0-9]", "");
    }

    private MockResponse answer(boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        return server.json(200, body);
    }

    /** POST start: a new code for the number (replacing an earlier one). */
    private MockResponse start(Request request) {
        if (!request.param("country_code").matches("\\+?[0-9]{1,4}") || request.param("phone_number").replaceAll("[^0-9]", "").length() < 4)
            return answer(false, "Phone number is invalid");
        JsonObject verification = new JsonObject();
        verification.addProperty("id", number(request));
        verification.addProperty("via", request.param("via"));
        verification.addProperty("code", AccountEndpoints.code(6));
        server.insert(VERIFICATIONS, verification);
        return answer(true, "Text message sent to " + request.param("country_code") + " " + request.param("phone_number"));
    }

    /** POST check: whether the code is the one issued for the number; a right code is used up. */
    private MockResponse check(Request request) {
        JsonObject verification = server.table(VERIFICATIONS).get(number(request));
        if (verification == null) return answer(false, "No pending verification for this number");
        if (!verification.get("code").getAsString().equals(request.param("verification_code").trim()))
            return answer(false, "Verification code is incorrect");
        server.table(VERIFICATIONS).remove(number(request));
        return answer(true, "Verification code is correct");
    }
}
