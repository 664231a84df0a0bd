/*
 * Wraps the SDK's HTTP calls for power mode: it fetches promotions, labels, languages, segments
 * and goals, and posts capture, login and promotion results. The GET calls share sendRequest,
 * which adds the account id, source and optional key to the SDK's base parameters. Their success
 * callbacks parse the JSON into the promotions, labels or languages fields, or into local lists,
 * and pass the result to the caller's callback. Each getter resets its field before sending, so a
 * second call on the same instance before the first answers replaces the list the first will fill.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields hold the parsed results between a request and its callback.
 */
public class PromotionApi {
    private ArrayList<WMPromotionObject> promotions;
    private ArrayList<CampaignLabel> labels;
    private HashMap<String, String> languages;

    /**
     * Each callback interface pairs one success method with one error method for a single request
     * type.
     */
    public interface PromotionsCallback {
        void onPromotions(ArrayList<WMPromotionObject> promotions);

        void onError();

    }

    public interface LabelsCallback {
        void onLabels(ArrayList<CampaignLabel> labels);

        void onError();

    }

    public interface LanguagesCallback {
        void onLanguages(HashMap<String, String> languages);

        void onError();

    }

    public interface GoalsCallback {
        void onGoals(List<Goal> goals);

        void onError();
    }

    public interface SegmentsCallback {
        void onSegmentsLoaded(List<ElementData> elements, List<NamedData> views);

        void onError();
    }

    public interface CaptureCallback {
        void onResult(JSONObject json);

        void onError(Error errorMsg);
    }

    public interface WhoAmICallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * The "content" field is base64-decoded JSON that is merged with the item's metadata. Labels,
     * context and revision_id are then copied onto it, the last one renamed to
     * campaign_revision_id. Any exception returns null, and callers add that null to their list
     * unchecked.
     */
    public static WMPromotionObject parsePromotion(JSONObject item) {
        try {
            JSONObject model = PromotionLoader.copyPromotionMetaData(item, ViewUtils.decodeBase64Json(item.optString("content")));
            if (model != null) {
                model.put("campaign_labels", item.optJSONArray("campaign_labels"));
                model.put("context", item.optJSONObject("context"));
                model.put("campaign_revision_id", item.optString("revision_id"));
            }
            return WMPromotionObject.promotionWithData(model);
        } catch (Exception e) {
            Logger.logError("failed to create WMPromotionObject " + e.getMessage());
            return null;
        }
    }

    /**
     * The request starts from the SDK's own JSON and adds auth and qsrc=sdk. x-abbi-key is added
     * only when a token is given. If adding a field fails, this is logged and the request is still
     * sent.
     */
    private void sendRequest(String url, String token, String accountId, ResponseCallback callback) {
        JSONObject params = SdkManager.getInstance().toJson();
        try {
            params.put("auth", accountId);
            params.put("qsrc", "sdk");
            if (token != null)
                params.put("x-abbi-key", token);
        } catch (Exception e) {
                Logger.logError(e.toString());
        }
        EventTracker.getInstance().getApiClient().get(params, url, false, callback);
    }

    /**
     * Reads promotions from data[0].promotions. When that key is missing it treats the data array
     * itself as the list of promotions. The start broadcast fires only if every entry was read. An
     * exception partway through leaves the entries added so far and skips the broadcast.
     */
    private void parseCampaigns(JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========getAllCampaigns Success.");
                JSONObject json = response;
                JSONArray jsonArray = json.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                if (jsonArray == null) {
                    jsonArray = json.optJSONArray("data");
                }
                // A response without "data" makes the chain above throw, and the catch below logs
                // it.
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    WMPromotionObject promotion = PromotionApi.parsePromotion(jsonArray.getJSONObject(i));
                    promotions.add(promotion);
                }
                BroadcastHub.getInstance().send("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                Logger.logError("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the first object in data[0].campaignLabels is read. Each of its keys is a label id and
     * each value is that label's object. For example, an object with keys "a" and "b" yields two
     * labels. If campaignLabels is missing, the exception is caught and labels stays empty.
     */
    private void parseLabels(JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========getAllLabels Success.");
                JSONArray jsonArray = response.optJSONArray("data");
                if (jsonArray != null) {
                    JSONArray json = jsonArray.getJSONObject(0).optJSONArray("campaignLabels");
                    if (json.length() > 0) {
                        JSONObject item = json.getJSONObject(0);
                        if (item != null) {
                            Iterator<String> iterator = item.keys();
                            while (iterator.hasNext()) {
                                String id = iterator.next();
                                labels.add(new CampaignLabel(id, item.optJSONObject(id)));
                            }
                        }
                    }
                }
            } else {
                Logger.logError("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllCampaigns "+e.getLocalizedMessage());
        }
    }

    /**
     * Builds a name-to-url map from the top-level "languages" array. A repeated name keeps the
     * last url. A non-object entry throws on the cast, which ends the loop with the entries read
     * so far.
     */
    private void parseLanguages(JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========GetAllLanguages Success.");
                JSONArray jsonArray = response.optJSONArray("languages");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        if (json != null) {
                            languages.put(json.optString("name"), json.optString("url"));
                        }
                    }
                }
            } else {
                Logger.logError("languages returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllLanguages "+e.getLocalizedMessage());
        }
    }

    /**
     * Each key of data[0].elements holds one element object. Any failure returns what was
     * collected, possibly an empty list, never null.
     */
    private List<ElementData> parseElements(JSONObject response) {
        List<ElementData> list = new LinkedList<>();
        try {
            JSONObject json = response.optJSONArray("data").optJSONObject(0).optJSONObject("elements");
            if (json != null) {
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    JSONObject element = json.optJSONObject(it.next());
                    list.add(new ElementData(element));
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
        return list;
    }

    /**
     * Missing id, name or data fields become empty strings, because optString returns "" by
     * default.
     */
    private List<NamedData> parseViews(JSONObject response) {
        List<NamedData> list = new LinkedList<>();
        try {
            JSONObject json = response.optJSONArray("data").optJSONObject(0);
            JSONArray jsonArray = json.optJSONArray("views");
            if (jsonArray != null) {
                if ((jsonArray.length() != 0)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        NamedData screen = new NamedData();
                        screen.setItemId(jsonArray.optJSONObject(i).optString("id"));
                        screen.setName(jsonArray.optJSONObject(i).optString("name"));
                        screen.setData(jsonArray.optJSONObject(i).optString("data"));
                        list.add(screen);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return list;
    }

    /**
     * The email is used both as the path segment and as the auth query value. No parameters are
     * sent, and the callback gets only success or failure, never the response.
     */
    public void fetchWhoAmI(WhoAmICallback walkmeCallback, String email) {
        String url = EventTracker.getInstance().getApiClient().getApiUrl() + "private/whoAmI/" + email + "?auth=" + email + "";
        EventTracker.getInstance().getApiClient().get(null, url, true, new ResponseCallback () {

            @Override
            public void onFailure(JSONObject response) {
                walkmeCallback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject response,  Map<String, List<String>> headers) {
                walkmeCallback.onSuccess();
            }
        });
    }

    /**
     * The upload is skipped when either argument is null.
     */
    public void uploadFile(String url, File file) {
        if (url != null && file != null) {
            EventTracker.getInstance().getApiClient().uploadLogs(url, file);
        }
    }

    /**
     * Requests the element and view categories in one call and parses both lists from the same
     * response. No token is passed, so no key field is added.
     */
    public void getSegments(String appId, String auth, SegmentsCallback callback) {
        String url;
        url = EventTracker.getInstance().getApiClient().getApiUrl() + "private/apps/" + appId + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(JSONObject response) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                List<ElementData> elements = parseElements(response);
                List<NamedData> views = parseViews(response);
                callback.onSegmentsLoaded(elements, views);
            }
        };
        promotions = new ArrayList<>();

        String token = null;
        sendRequest(url, token, auth, responseCallback);
    }

    /**
     * Same request as getSegments, but for the goal category only. The result comes from
     * parseGoals.
     */
    public void getGoals(String appId, String auth, GoalsCallback callback) {
        String url;
        url = EventTracker.getInstance().getApiClient().getApiUrl() + "private/apps/" + appId + "/segmentations?qsrc=sdk&categories=[\"goal\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(JSONObject response) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                List<Goal> goals = parseGoals(response);
                callback.onGoals(goals);
            }
        };
        promotions = new ArrayList<>();

        String token = null;
        sendRequest(url, token, auth, responseCallback);
    }

    public void getLabels(String token, String auth, LabelsCallback callback) {
        String url;
        url = EventTracker.getInstance().getApiClient().getContentUrl() + "protected/campaignlabels";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(JSONObject response) {
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getLabels httpCallCompletedWithOk");
                parseLabels(response);
                callback.onLabels(labels);
            }
        };

        // This reset happens before the request, so the callback hands back the fresh list that
        // parseLabels filled.
        labels = new ArrayList<>();
        sendRequest(url, token, auth, responseCallback);
    }

    public void getLanguages(String token, String auth, LanguagesCallback callback) {
        String url;
        url = EventTracker.getInstance().getApiClient().getContentUrl() + "protected/languages";

        ResponseCallback responseCallback = new ResponseCallback() {


            @Override
            public void onFailure(JSONObject response) {
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getLanguages httpCallCompletedWithOk");
                parseLanguages(response);
                callback.onLanguages(languages);
            }
        };

        languages = new HashMap<>();
        sendRequest(url, token, auth, responseCallback);
    }

    /**
     * The campaign id is optional. For example, "abc" requests protected/promotions/abc, and null
     * requests protected/promotions.
     */
    public void getPromotions(String campaignId, String token, String auth, PromotionsCallback callback) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(EventTracker.getInstance().getApiClient().getContentUrl()).append("protected/promotions");
        if (campaignId != null) {
            urlBuilder.append("/").append(campaignId);
        }
        String url = urlBuilder.toString();

        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onFailure(JSONObject response) {
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                parseCampaigns(response);
                callback.onPromotions(promotions);
            }
        };
        promotions = new ArrayList<>();

        sendRequest(url, token, auth, responseCallback);
    }

    public void sendCaptureResult(String url, JSONObject data, CaptureCallback callback) {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("sendCaptureResult FAILED");
                // The error is passed as null, so callers cannot read a message on failure.
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("sendCaptureResult Success");
                callback.onResult(response);
            }
        };
        EventTracker.getInstance().getApiClient().post(data,url, responseCallback);
    }

    /**
     * On failure the message comes from data.msg. If data is missing, the exception is swallowed
     * and the default message stays. A null url falls back to the API base plus "auth".
     */
    public void getPowerModeLogin(JSONObject data, CaptureCallback callback, String url) {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("getPowerModeLogin FAILED");
                String message = "connection failed please try again";
                try {
                    message = response.optJSONObject("data").optString("msg");
                } catch (Exception ignored) {}
                callback.onError(new Error(message));
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("getPowerModeLogin Success");
                callback.onResult(response);
            }
        };

        String tmpUrl = EventTracker.getInstance().getApiClient().getApiUrl() + "auth";

        url = url == null ? tmpUrl : url;

        EventTracker.getInstance().getApiClient().post(data, url,true, responseCallback);
    }

    /**
     * The enabled flag is read as a string and parsed. Only "true", in any letter case, gives
     * true; a missing or other value gives false.
     */
    public List<Goal> parseGoals(JSONObject response) {
        List<Goal> list = new LinkedList<>();
        try {
            JSONObject json = response.optJSONArray("data").optJSONObject(0);
            JSONArray jsonArray = json.optJSONArray("goals");
            if (jsonArray != null) {
                if ((jsonArray.length() != 0)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Goal screen = new Goal();
                        screen.setId(jsonArray.optJSONObject(i).optString("id"));
                        screen.setName(jsonArray.optJSONObject(i).optString("name"));
                        screen.setType(jsonArray.optJSONObject(i).optString("type"));
                        boolean enabled = Boolean.parseBoolean(jsonArray.optJSONObject(i).optString("enabled"));
                        screen.setEnabled(enabled);
                        list.add(screen);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return list;
    }

    /**
     * A successful HTTP response whose status field is 101 is sent to onError with the message
     * "101" instead of to onResult.
     */
    public void sendReCaptureResult(String url, JSONObject data, CaptureCallback callback) {
        EventTracker.getInstance().getApiClient().post(data, url, new ResponseCallback() {

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("sendReCaptureResult FAILED");
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("sendReCaptureResult Success");
                if (response != null) {
                    int status = response.optInt("status");
                    if (status == 101) {
                        callback.onError(new Error("101"));
                        return;
                    }
                }
                callback.onResult(response);
            }
        });
    }

    /**
     * segUrl must not be null; it is dereferenced before any check. Every occurrence of
     * "segmentations" is replaced, so for example .../apps/7/segmentations becomes
     * .../apps/7/promotions.
     */
    public void sendPromotionResult(String segUrl, JSONObject data, CaptureCallback callback) {
        String url = segUrl.replace("segmentations", "promotions");

        EventTracker.getInstance().getApiClient().post(data, url, new ResponseCallback() {

            @Override
            public void onFailure(JSONObject response) {
                Logger.logError("sendCaptureResult FAILED");
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("sendCaptureResult Success");
                callback.onResult(response);
            }
        });
    }
}
