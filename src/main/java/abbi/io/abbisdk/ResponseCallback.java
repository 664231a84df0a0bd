package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Result of an {@link HttpRequest}. A response with headers is a successful call; a response without
 * headers (null, or the body of a failed call) is a failure. Each step hands the result on to the next
 * name callers use, so a caller overrides the one it knows.
 */
public abstract class ResponseCallback {

    public void onResponse(JSONObject json) {
        onResult(json);
    }

    public void onResponse(JSONObject json, Map<String, List<String>> headers) {
        onResultWithHeaders(json, headers);
    }

    public void onResult(JSONObject json) {
        onFailure(json);
    }

    public void onResultWithHeaders(JSONObject json, Map<String, List<String>> headers) {
        onSuccess(json, headers);
    }

    public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
        httpCallCompletedWithOk(response, headers);
    }

    public void onFailure(JSONObject response) {
        onError(response);
    }

    public void onError(JSONObject response) {
        httpCallCompletedWithError(response);
    }

    public void httpCallCompletedWithOk(JSONObject response, Map<String, List<String>> responseHeaders) {
    }

    public void httpCallCompletedWithError(JSONObject response) {
    }
}
