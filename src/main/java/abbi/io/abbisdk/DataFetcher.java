/*
 * Fetches a JSON result from a data source that may not be ready yet, waiting for it by polling.
 * fetch asks the subclass's isAvailable; when it is true, doFetch runs, and the subclass must
 * finish by calling deliverResult or deliverFailure. While the source is unavailable, fetch
 * reposts itself on the main thread once a second until maxRetries is reached, then stops without
 * notifying the callback.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class DataFetcher {
    protected String[] fetchParams;
    protected FetchCallback callback;
    /**
     * Counts retries over the life of this instance, across every fetch call.
     */
    private int retryCount = 0;
    /**
     * With the one-second delay below, 120 retries means waiting about two minutes.
     */
    private int maxRetries = 120;

    public DataFetcher(String[] fetchparams, FetchCallback callback){
        this.fetchParams = fetchparams;
        this.callback = callback;
    }

    public void fetch(){
        if(isAvailable()){
            doFetch();
        }else{
            // Retry once per second until the source becomes available or the retries run out
            if(retryCount < maxRetries) {
                retryCount++;

                // Posting to the main looper runs each retry on the main thread, whichever thread
                // made the first call.
                final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                }, 1000);
            }
        }
    }

    protected abstract boolean isAvailable();

    protected abstract void doFetch();

    protected void deliverResult(JSONObject jsonObject){
        // A null result is dropped, so neither callback method fires.
        if(callback != null && jsonObject != null){
            callback.onSuccess(jsonObject);
        }
    }
    protected void deliverFailure(){
        if(callback != null){
            callback.onFailure();
        }
    }

    }
