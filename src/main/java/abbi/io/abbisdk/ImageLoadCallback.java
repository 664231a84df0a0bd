package abbi.io.abbisdk;

import android.graphics.Bitmap;

/**
 * Receives an image the SDK loaded (from its asset cache or the server) for a given image path.
 */
public interface ImageLoadCallback {
    /**
     * Gets the bitmap loaded for the image path that was asked for.
     */
    void onImageLoaded(Bitmap bitmap);
}
