/*
 * Wraps a named HandlerThread and its Handler so Runnables run in order on one background thread;
 * post starts a replacement thread if the current one has died.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread {

    private final String name;
    private HandlerThread thread;
    private Handler handler;

    public WorkerThread(String name) {
        this.name = name;
        startThread();
    }

    private void startThread() {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void stopThread() {
        // quitSafely, available from API 18, still runs messages already due; quit drops all
        // pending ones.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    public void post(Runnable r) {
        if (!thread.isAlive()) {
            Logger.logWarn("HandlerThread of '%s' was dead. recreating.", name);
            startThread();
        }
        handler.post(r);
    }

}
