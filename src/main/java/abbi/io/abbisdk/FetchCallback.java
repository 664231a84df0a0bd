/*
 * Receives a fetch result as a JSON object, or a bare failure.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public interface FetchCallback {
    void onSuccess(JSONObject jsonObject);
    void onFailure();
}
