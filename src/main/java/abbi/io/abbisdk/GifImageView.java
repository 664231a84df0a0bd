/*
 * Downloads an animated GIF from a URL in the background and plays it: a worker thread decodes
 * frames and posts each one to the main thread, where it is shown. Frames are rounded and bordered
 * when the element style asks for it. Detaching from the window stops playback at the end of the
 * current pass and drops queued frame posts. Clicks pass the view itself to the CTA listener; the
 * CTA id, CTA string and promotion id are plain fields set by the caller.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class GifImageView extends androidx.appcompat.widget.AppCompatImageView implements CtaButton {
    private long ctaId;
    private String cta;
    private CtaListener ctaListener = null;
    private long promotionId;
    private GifDecoder decoder;
    /**
     * Volatile because the main thread clears it on detach while the worker thread reads it.
     */
    private volatile boolean playing = false;
    /**
     * Written by the worker thread and read by frameUpdater on the main thread.
     */
    private Bitmap frame;
    private ElementProperties style;
    private Handler handler;

    public GifImageView(Context context, AttributeSet attrs, ElementProperties elementProperties, String contentUrl) {
        super(context, attrs, 0);
        this.style = elementProperties;
        this.handler = new Handler(Looper.getMainLooper());
        // The download starts before any setters run; the click handler reads ctaListener only at
        // click time, so setting it later still works.
        new ImageDownloadTask(this).execute(contentUrl);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(GifImageView.this);
                }
            }
        });
    }

    private void startAnimation(InputStream inputStream){
        decoder = new GifDecoder();
        decoder.read(inputStream, -1);
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass advances through n frames, optionally rounds each, posts it and sleeps
                // for that frame's delay. With a loop count of 0, count stays 0 and passes repeat
                // while playing; with 2, count goes 1, 2, 3, so three passes run.
                int n = decoder.getFrameCount();
                int ntimes = decoder.getLoopCount();
                int count = 0;
                do {
                    for (int i = 0; i < n; i++) {
                        decoder.advance();
                        frame = decoder.getNextFrame();
                        if(style!=null && (style.getBorderRadius()>0 || style.getBorderWidth()>0)) {
                            frame = PromotionViewFactory.roundBitmapWithBorder(frame, style);
                        }
                        int delay = decoder.getDelay(i);
                        // View updates must happen on the main thread, so the frame is shown via
                        // the handler.
                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(delay);
                        } catch (
                                InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A loop count of 0 means the animation repeats forever
                    if (ntimes != 0) {
                        count++;
                    }
                } while (playing && (count <= ntimes));
            }
        }).start();

    }

    @Override
    protected void onDetachedFromWindow() {
        playing = false;
        // playing is checked only after a full pass, so the worker can keep posting frames until
        // its current pass ends.
        handler.removeCallbacks(frameUpdater);
        super.onDetachedFromWindow();
    }

    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Skips frames that are missing or already recycled.
            if(frame!=null && !frame.isRecycled()) {
                GifImageView.this.setImageBitmap(frame);
            }
        }
    };

    static class ImageDownloadTask extends AsyncTask {
        /**
         * Weak so a pending download does not keep a detached view alive.
         */
        private WeakReference<GifImageView> imageRef;

        ImageDownloadTask(GifImageView gifImageView){
            imageRef = new WeakReference<>(gifImageView);
        }

        /**
         * Runs on the task's background thread; startAnimation reads the whole stream here before
         * starting the player thread. I/O failures are only logged, and the result is always null.
         */
        protected Void downloadImage(Object... objects) {
            try {
                String urlDisplay = objects[0].toString();
                URL url = new URL(urlDisplay);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                // If the view has already been collected, the stream is left unread.
                if(imageRef.get()!=null) {
                    imageRef.get().startAnimation(inputStream);
                }
            } catch (IOException e) {
                Logger.logError("Failed to retrieve image from S3");
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadImage(objects);
        }
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
