/*
 * Loads bitmaps by URL through three layers: an in-memory LRU cache, a file in a cache folder
 * named after a hash of the URL, and an HTTP download that writes that file. A memory hit is
 * delivered at once; a miss is posted to a worker, which tries the disk and then the network.
 * Results are handed to the callback on the main thread, and a failed load still calls it, with
 * null. initCache empties memory and deletes the cached files whenever the stored app and SDK
 * version key has changed.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's image cache: images (icons, campaign images) by their URL, kept in memory and in the app's
 * cache folder, fetched from the server when missing. A load with no target only warms the cache.
 */
public class ElementRegistry {

    private static final String cacheDirName = "abbi_images";
    private static ElementRegistry instance;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * Disk reads, downloads and decoding are posted here, off the caller's thread.
     */
    private final WorkerThread worker = new WorkerThread("ElementRegistry");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private File cacheDir;

    private ElementRegistry() {
        // The budget is in KB: one sixteenth of the maximum heap. For example, a 256 MB heap gives
        // 262144 / 16 = 16384 KB. sizeOf also counts KB, so the units match.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division, so a bitmap under 1 KB counts as 0 toward the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ElementRegistry getInstance() {
        if (instance == null) {
            instance = new ElementRegistry();
        }
        return instance;
    }

    /**
     * Opens the cache folder; images cached by an older app or SDK version are dropped.
     */
    public synchronized void initCache() {
        memoryCache.evictAll();
        cacheDir = new File(ABBI.getApp().getCacheDir(), cacheDirName);
        // The key has the form "appVersion;sdkVersion". A change in either value deletes every
        // cached file on the next initCache.
        String key = SdkManager.getInstance().getAppVersion() + ";" + SdkManager.getInstance().getSdkVersion();
        String store = PromoStore.appPackageName + ".assets.cache";
        if (!key.equals(PromoStore.getInstance().getValue(store, "cache_key"))) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            PromoStore.getInstance().putValue(store, "cache_key", key);
        }
        // Creates the folder again after the deletions, or creates it on first use.
        cacheDir.mkdirs();
    }

    public void loadImage(String url, ImageView target) {
        // The ImageView is held weakly, so a pending load does not keep it or its activity in
        // memory. If it has been collected, the result is dropped.
        final WeakReference<ImageView> targetRef = new WeakReference<>(target);
        // A null target gives a null callback, so the load only fills the memory and disk caches.
        load(url, target == null ? null : new ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                ImageView view = targetRef.get();
                if (view != null && bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void loadImage(String url, ImageLoadCallback callback) {
        load(url, callback);
    }

    private void load(final String url, final ImageLoadCallback callback) {
        if (url == null) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            deliver(callback, cached);
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Disk is tried before the network. Only non-null bitmaps enter the memory cache,
                // but null is still delivered so the callback learns of the failure.
                Bitmap bitmap = readFromDisk(url);
                if (bitmap == null) {
                    bitmap = download(url);
                }
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
                deliver(callback, bitmap);
            }
        });
    }

    private void deliver(final ImageLoadCallback callback, final Bitmap bitmap) {
        if (callback == null) {
            return;
        }
        // On the main thread the callback runs at once, inside the caller's call. From the worker
        // it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onImageLoaded(bitmap);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onImageLoaded(bitmap);
                }
            });
        }
    }

    private File cacheFile(String url) {
        // Created lazily when initCache has not run, in which case no version check is done.
        if (cacheDir == null) {
            cacheDir = new File(ABBI.getApp().getCacheDir(), cacheDirName);
            cacheDir.mkdirs();
        }
        // The same URL always maps to the same file name, so a later load finds the downloaded
        // file.
        return new File(cacheDir, StringEncoder.hash(url) + ".img");
    }

    private Bitmap readFromDisk(String url) {
        File file = cacheFile(url);
        // decodeFile returns null for a file it cannot decode, which leads load to download the
        // image again.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Any status other than 200 returns null, and no file is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logError("image %s: http %d", url, conn.getResponseCode());
                return null;
            }
            File file = cacheFile(url);
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            // Decoded from the file just written, so memory and disk hold the same image.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Logger.logError("Couldn't load image %s: %s", url, e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early null returns and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
