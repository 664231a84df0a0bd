package abbi.io.abbisdk;

import android.graphics.Bitmap;

/**
 * Keeps the bitmap an image load delivered, for views that draw it later
 * (toolbar icons, tracker buttons, filter icons).
 */
public class BitmapHolder implements ImageLoadCallback {

    private Bitmap bitmap;

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
