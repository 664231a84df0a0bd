/*
 * Reads fields of the current Salesforce user's record through the Salesforce mobile SDK, which is
 * reached only by reflection. isAvailable reports the source ready once the SDK's client manager
 * returns a rest client. doFetch then builds a query from fetchParams limited to the current
 * user's id and sends it synchronously on a new background thread. It delivers the first returned
 * record, or a failure. Every reflective helper logs its exception and returns null or an empty
 * string instead of throwing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceFetcher extends DataFetcher {

    public SalesforceFetcher(String[] fetchparams, FetchCallback callback) {
        super(fetchparams, callback);
    }

    /**
     * Id is always selected first, and empty fields and any casing of "id" are skipped to avoid
     * selecting it twice; for example {"Name", "id", "", "Email"} gives "SELECT ID, Name, Email
     * FROM User WHERE id='<current user id>'".
     */
    private String buildQuery(final String[] fields){
        String result = "SELECT ID";
        for(String field : fields){
            if(TextUtils.isEmpty(field) || field.equalsIgnoreCase("id")){
                continue;
            }
            result += ", " + field;
        }

        final String userId = getUserId();
        result += " FROM User WHERE id='" + userId + "'";
        return result;
    }

    // The Salesforce SDK is accessed via reflection so it stays an optional dependency
    private Object getSdkManager(){
        Object result = null;
        try {
            final Class<?> sdkManagerClass = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            result = sdkManagerClass.getMethod("getInstance").invoke(null);
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        return result;
    }

    private String getUserId(){
        String result = null;
        try {
            final Object sdkManager = getSdkManager();
            // Walks manager, then user account manager, then current user, then id; a null at any
            // step throws inside the try, so the method returns null.
            final Object uam = sdkManager.getClass().getMethod("getUserAccountManager").invoke(sdkManager);
            final Object user = uam.getClass().getMethod("getCurrentUser").invoke(uam);
            result = (String) user.getClass().getMethod("getUserId").invoke(user);
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        return result;
    }

    private String getApiVersion(){
        String result = "";
        try {
            final Class<?> c = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
            // The version lookup needs a Context, supplied by the activity EventManager reports as
            // current; if it fails, the version is an empty string.
            result = (String) c.getMethod("getVersionNumber", Context.class).invoke(null, EventManager.getInstance().getCurrentActivity());

        }catch (Exception e){
            Logger.logError(e.getMessage());
        }
        return result;
    }

    private Object createRequest(final String query){
        Object result = null;
        try {
            final String version = getApiVersion();
            final Class<?> restRequestClass = Class.forName("com.salesforce.androidsdk.rest.RestRequest");
            // Calls the static factory with the API version first and the query second.
            result = restRequestClass.getMethod("getRequestForQuery", String.class, String.class).invoke(null, version, query);
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }
        return result;
    }

    private Object getRestClient(){
        Object result = null;
        try {
            final Object sdkManager = getSdkManager();
            final Object cm = sdkManager.getClass().getMethod("getClientManager").invoke(sdkManager);
            // Whatever this returns, null or a client, is what isAvailable and doFetch rely on.
            result = cm.getClass().getMethod("peekRestClient").invoke(cm);
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }
        return result;
    }

    @Override
    protected boolean isAvailable() {
        boolean result = false;
        Object restClient = null;
        try {
            restClient = getRestClient();
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        // Availability depends only on a non-null rest client.
        if(restClient != null){
            result = true;
        }
        return result;
    }

    @Override
    public void doFetch() {
        final String query = buildQuery(fetchParams);

        // A fresh thread per fetch keeps the blocking sendSync call off the caller's thread.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        final Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    final Object request = createRequest(query);
                    final Object restClient = getRestClient();
                    // sendSync is looked up using the request's runtime class; a null request or
                    // response throws here and ends in the catch below.
                    final Object response = restClient.getClass().getMethod("sendSync", request.getClass()).invoke(restClient, request);
                    final JSONObject jsonObject = (JSONObject) response.getClass().getMethod("asJSONObject").invoke(response);

                    final JSONArray records = jsonObject.optJSONArray("records");
                    // Only the first record is used; a missing or empty records array counts as
                    // failure.
                    if(records != null && records.length() > 0) {
                        final JSONObject result = records.getJSONObject(0);
                        // Callbacks run on this background thread, not on the main thread.
                        deliverResult(result);
                    }else{
                        deliverFailure();
                    }

                }catch (Exception ex){
                    Logger.logError(ex.getMessage());
                    deliverFailure();
                }finally {
                    // Quitting in finally ends this fetch's thread after both success and failure.
                    handlerThread.quit();
                }
            }
        });
    }
}
