/*
 * Keeps the SDK's server base URLs in static fields shared by every instance, and lets setup code
 * switch them to QA or STAGING hosts, to hosts from a server JSON, to a self-hosted root or
 * through a proxy. Each GET, POST or PUT builds an HttpRequest, runs it on a new thread, and
 * forwards its results to the caller's ResponseCallback. Once useSelfHosted has run, it overrides
 * the stats, content and API getters, while getDefaultApiUrl and getAppUrl keep returning the
 * non-self-hosted values. integrateSdk and uploadLogs send files through MultipartUploader.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient {

    /**
     * These start on the production hosts; setEnvironment, updateServers and useSelfHosted
     * overwrite them, and because they are static a change reaches every HttpClient instance.
     */
    private static String environment = "PRODUCTION";
    private static String statsUrl = "https://stats.sdk-host.example/api/";
    private static String apiUrl = "https://rtapi.sdk-host.example/api/";
    private static String appUrl = "https://dtapi.sdk-host.example/api/";
    private static String assetsUrl = "https://assets.sdk-host.example/sdk/";
    private static String sdkAssetsUrl = "https://assets.sdk-host.example/sdk/";
    /**
     * Stays null until useSelfHosted runs; getStatsUrl, getContentUrl, getApiUrl and isSelfHosted
     * switch on whether it is null.
     */
    private static String selfHostedApiUrl;
    /**
     * Null until useProxyGateway runs; it is read when each request is built, so a change only
     * affects requests started afterwards.
     */
    private static String proxyUrl;

    public static void setEnvironment(String env) {
        HttpClient.environment = env;
        Log.d("GUIDESDK", "*** WORKING WITH "+env+" !! ***");
        // Only "QA" and "STAGING" rewrite the URLs; any other name, such as "PRODUCTION", just
        // records the name and leaves the current URLs as they are.
        switch (env) {
            case "QA":
            case "STAGING":
                // The ENV placeholder becomes the lowercased name, so "QA" puts a "qa-" prefix on
                // each host.
                statsUrl = "https://ENV-stats.sdk-host.example/api/".replace("ENV", env.toLowerCase());
                apiUrl   = "https://ENV-rtapi.sdk-host.example/api/".replace("ENV", env.toLowerCase());
                appUrl = "https://ENV-dtapi.sdk-host.example/api/".replace("ENV", env.toLowerCase());
                assetsUrl = "https://ENV-assets.sdk-host.example/sdk/".replace("ENV", env.toLowerCase());
                sdkAssetsUrl = "https://ENV-assets.sdk-host.example/sdk/".replace("ENV", env.toLowerCase());
                break;
        }

    }

    /**
     * optString returns an empty string for a missing key, so an absent or empty entry leaves that
     * URL unchanged; values are bare host names, and the scheme and path are added here.
     */
    public static void updateServers(JSONObject servers) {
        String statsServer = servers.optString("stats_server");
        if (!TextUtils.isEmpty(statsServer))
            HttpClient.statsUrl = "https://" + statsServer + "/api/";

        String apiServer = servers.optString("api_server");
        if (!TextUtils.isEmpty(apiServer))
            HttpClient.apiUrl = "https://" + apiServer + "/api/";

        String appServer = servers.optString("app_server");
        if (!TextUtils.isEmpty(appServer))
            HttpClient.appUrl = "https://" + appServer + "/api/";

        // A single "assets" host sets both assetsUrl and sdkAssetsUrl; calling this after
        // useSelfHosted would replace the self-hosted assetsUrl.
        String assetsUrl = servers.optString("assets");
        if (!TextUtils.isEmpty(assetsUrl)) {
            HttpClient.assetsUrl = "https://" + assetsUrl + "/sdk/";
            HttpClient.sdkAssetsUrl = "https://" + assetsUrl + "/sdk/";
        }
    }


    /**
     * Sets selfHostedApiUrl and assetsUrl but not sdkAssetsUrl; for a root R, it yields "R/api/"
     * and "R/sdk/" whether or not R already ends with a slash.
     */
    public static void useSelfHosted(String selfHostedUrl) {
        environment = "SELF-HOSTED";
        // If self url doesn't end with a slash, add it
        if (!selfHostedUrl.endsWith("/")) selfHostedUrl += "/";
        selfHostedApiUrl = selfHostedUrl + "api/";
        assetsUrl = selfHostedUrl + "sdk/";
        Logger.logDebug("Started with SELF-HOSTED url: " + selfHostedApiUrl +
                " and Assets url: " + assetsUrl);
    }

    public static String getAssetsUrl() {
        return HttpClient.assetsUrl;
    }

    public static void useProxyGateway(String proxy) {
        HttpClient.proxyUrl = proxy;
        Logger.logDebug("Started with PROXY-GATEWAY url: " + HttpClient.proxyUrl);
    }

    public static String getSdkAssetsUrl() {
        return HttpClient.sdkAssetsUrl;
    }

    public static String getEnvironment() {
        return HttpClient.environment;
    }

    public String getProxyUrl() {
        return HttpClient.proxyUrl;
    }
    /**
     * Convenience overload that always sends with useRemote false.
     */
    public void post(Object params, String url, ResponseCallback callback) {
        this.post(params, url, false, callback);
    }


    /**
     * A malformed URL throws here, is caught and logged, and the callback is then never called.
     */
    public void post(Object params, String url, boolean useRemote, ResponseCallback callback) {
        try {
            URL destUrl = new URL(url);
            Thread task = new Thread(new HttpRequest(destUrl, proxyUrl, params,
                    HttpRequest.RequestMethod.POST, useRemote, new ResponseCallback() {
                @Override
                public void onResult(JSONObject json) {
                    callback.onResult(json);
                }

                @Override
                public void onResultWithHeaders(JSONObject json, Map<String, List<String>> headers) {
                    callback.onResultWithHeaders(json, headers);
                }
            } ));
            task.start();
        } catch (Exception ex) {
            Logger.printException(ex);
            Logger.logError("==ERR Failed do post http" + ex.getLocalizedMessage());
        }
    }

    /**
     * Sends a POST with no params and with useRemote false.
     */
    public void post(String url, ResponseCallback callback) {
        this.post(null, url, false, callback);
    }

    /**
     * Uploads the file on a new thread as form field "userfile" named "logs.txt"; the finally
     * block deletes the file whether or not the upload succeeds, so callers must not reuse it.
     */
    public void uploadLogs(final String url, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logDebug("=== GUIDE SEND LOGS " + url);
                    String charset = "UTF-8";

                    MultipartUploader multipart = new MultipartUploader(url, charset);
                    multipart.addFile("userfile", file, "logs.txt");
                    // Execute
                    multipart.readResponse();

                    // The success Toast is posted to the main looper because Android UI calls must
                    // run on the main thread, not on this worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(ABBI.getContext(), "Logs file was sent successfully",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception ex) {
                    // On failure, the error is only logged and no Toast is shown.
                    Logger.logError("Failed to upload log file: " +
                            ex.getLocalizedMessage());
                } finally {
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Works like post, but sends PUT with a JSONObject body and useRemote always false.
     */
    public void put(JSONObject params, String url, ResponseCallback callback) {
        try {
            URL destUrl = new URL(url);
            Thread task = new Thread(new HttpRequest(destUrl, proxyUrl,  params,
                    HttpRequest.RequestMethod.PUT, false, new ResponseCallback() {
                @Override
                public void onResult(JSONObject json) {
                    callback.onResult(json);
                }

                @Override
                public void onResultWithHeaders(JSONObject json, Map<String, List<String>> headers) {
                    callback.onResultWithHeaders(json, headers);
                }
            } ));
            task.start();
        } catch (Exception ex) {
            Logger.printException(ex);
            Logger.logDebug("==ERR Failed do post http" + ex.getLocalizedMessage());
        }
    }

    /**
     * Works like post, but sends GET; the params are handed to HttpRequest as they are.
     */
    public void get(JSONObject params, String url, boolean useRemote, ResponseCallback callback) {
        try {
            URL destUrl = new URL(url);
            Thread task = new Thread(new HttpRequest(destUrl, proxyUrl, params,
                    HttpRequest.RequestMethod.GET, useRemote, new ResponseCallback() {
                @Override
                public void onResult(JSONObject json) {
                    callback.onResult(json);
                }

                @Override
                public void onResultWithHeaders(JSONObject json, Map<String, List<String>> headers) {
                    callback.onResultWithHeaders(json, headers);
                }
            } ));
            task.start();
        } catch (Exception ex) {
            Logger.printException(ex);
            Logger.logError("==ERR Failed do get http" + ex.getLocalizedMessage());
        }
    }

    /**
     * When set, the self-hosted API root replaces the stats host.
     */
    public String getStatsUrl() {
        return (HttpClient.selfHostedApiUrl == null) ? statsUrl : HttpClient.selfHostedApiUrl;
    }

    /**
     * Runs the upload on the calling thread, because no thread is started here.
     */
    public boolean integrateSdk(String url) {
        Application app = ABBI.getApp();
        try {
            // The font names are wrapped as {"app": ...}, Base64-encoded without line breaks and
            // appended as "&fonts=", so the url is expected to already carry a query string; if
            // encoding fails, the url is sent without fonts.
            JSONObject fonts = new JSONObject();
            fonts.put("app", SdkInfo.getInstance().getFontNames());
            // Encode the json object as base64
            String encodeFonts = Base64.encodeToString(fonts.toString().getBytes("UTF-8"),Base64.NO_WRAP);
            url += "&fonts=" + encodeFonts;
        }catch (Exception e) {
            Logger.logError("Err doIntegrateSDK :"+e.getLocalizedMessage());
        }

        OutputStream outStream = null;
        FileOutputStream fileOutputStream = null;
        // getApplicationIcon is called on the app returned by ABBI.getApp, so that app must be
        // available before this runs.
        Drawable icon = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());

        Bitmap bitmap = ViewUtils.drawableToBitmap(icon);
        try {
            Logger.logDebug("=== GUIDE App Integrating START");
            Logger.logDebug("=== GUIDE UPLOAD ICON " + url);
            // A null suffix gives the temp name a ".tmp" ending after the "icon.jpg" prefix.
            File outputFile = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());
            fileOutputStream = new FileOutputStream(outputFile);

            outStream = new BufferedOutputStream(fileOutputStream);
            // If the icon gives no bitmap, an empty file is still uploaded.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
            }
            // The flush pushes the buffered JPEG bytes into the file before MultipartUploader
            // reads it.
            outStream.flush();
            String charset = "UTF-8";
            MultipartUploader multipart = new MultipartUploader(url, charset);
            multipart.addFile("userfile", outputFile, "screenshot.png");

            // Execute
            multipart.readResponse();
            Logger.logDebug("=== GUIDE App Integrating Done");

            return true;
        } catch (Exception e) {
            // Worked cases: a message of "400" returns true, "500" returns false, and a null
            // message returns true, because Integer.parseInt(null) throws NumberFormatException.
            String errCode = e.getMessage();
            Logger.logError("Failed to integrate: " + e.getLocalizedMessage());
            // The error message carries the HTTP status code; a non-numeric one counts as success
            try {
                return Integer.parseInt(errCode) == 400;
            } catch (NumberFormatException nfe) {
                return true;
            }
        } finally {
            // A close failure is only logged, and it does not change the value already chosen by
            // the try or catch block.
            try {
                if(fileOutputStream !=null){
                    fileOutputStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Logger.logError("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
        }
    }


    public String getAppUrl() {
        return appUrl;
    }

    /**
     * Base of the power-mode content API ("protected/..."): the design-time server, or the self-hosted one.
     */
    public String getContentUrl() {
        return (HttpClient.selfHostedApiUrl == null) ? appUrl : HttpClient.selfHostedApiUrl;
    }
    /**
     * Prefers the self-hosted root; getDefaultApiUrl ignores it.
     */
    public String getApiUrl() {
        return (HttpClient.selfHostedApiUrl == null) ? apiUrl : HttpClient.selfHostedApiUrl;
    }

    public String getDefaultApiUrl(){
        return apiUrl;
    }

    /**
     * True only after useSelfHosted has run, since nothing here resets selfHostedApiUrl to null.
     */
    public boolean isSelfHosted(){
        return (HttpClient.selfHostedApiUrl != null);
    }
}
