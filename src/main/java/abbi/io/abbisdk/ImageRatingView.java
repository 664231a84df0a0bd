/*
 * Lays out a horizontal row of tappable images that acts as a rating control, each image tagged
 * with its integer score and loaded through ElementRegistry from ImagePaths patterns. A tap stores
 * the tag as the current value, forwards it to the registered listener and reloads every image so
 * that only the tapped one uses the fill pattern. Style 2 builds just two images, tagged 2 and 4;
 * getValue halves and setValue doubles, so callers see 1 and 2 while the tags stay even. The value
 * -1 means nothing is selected.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class ImageRatingView extends LinearLayout implements RatingWidget, View.OnClickListener {

    /**
     * Rating bar style passed to the constructor; only style 2 changes behaviour.
     */
    private int mode = 0;
    /**
     * Tag of the selected image, kept in tag units, or -1 before any selection.
     */
    private int value = -1;

    private RatingBar.OnRatingBarChangeListener listener;

    public ImageRatingView(final Context context, int ratingBarStyle) {
        super(context);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        int pointCount = 5;
        int startCount = 1;
        int startPoint = 1;
        mode = ratingBarStyle;

        // Style 2 loops over 2 and 4 with step 2, giving two images whose content descriptions are
        // 1 and 2.
        if (ratingBarStyle == 2) {
            startCount = 2;
            pointCount = 4;
            startPoint = 2;
            this.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        for (int i = startCount; i <= pointCount; i += startPoint) {
            final ImageView starImageView = new ImageView(context);
            starImageView.setContentDescription(Integer.toString(i / startPoint));

            final String path = String.format(ImagePaths.ratePattern, i);

            ElementRegistry.getInstance().loadImage(path, starImageView);

            LayoutParams starImageViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            starImageViewParams.weight = 1f;
            starImageViewParams.setMargins(5, 5, 5, 5);

            // Style 2 replaces the equal-weight params, so each image keeps its natural width with
            // 16dp side margins.
            if (mode == 2) {
                starImageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                starImageViewParams.setMargins(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0);
            }

            starImageView.setTag(i);

            starImageView.setOnClickListener(this);

            this.addView(starImageView, starImageViewParams);

            final String clickPath = String.format(ImagePaths.rateFillPattern, i);
            // Also requests the fill image with no target view, before any tap.
            ElementRegistry.getInstance().loadImage(clickPath, (ImageView) null);
        }
    }

    private void setSelectedImage(int selectedValue) {

        for (int i = 0; i < this.getChildCount(); i++) {
            final ImageView imageView = (ImageView) this.getChildAt(i);
            int value = (int) imageView.getTag();

            // Only the exact match gets the fill image; lower scores keep the base image.
            String path = String.format(value == selectedValue ? ImagePaths.rateFillPattern : ImagePaths.ratePattern, value);
            ElementRegistry.getInstance().loadImage(path, imageView);

        }
    }

    @Override
    public int getValue() {

        if (mode == 2 && value != -1) {
            return this.value / 2;
        }

        return this.value;
    }

    @Override
    public void onClick(View view) {

        try {
            value = (int) view.getTag();

            if (listener != null) {
                // The listener gets a null bar and the raw tag, so in style 2 it receives 2 or 4,
                // not the halved value.
                listener.onRatingChanged(null, value, false);
            }

            setSelectedImage(this.value);

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;

        if (mode == 2) {
            // Example: setValue(1) in style 2 stores 2, which matches the first image's tag.
            this.value = value * 2;
        }

        setSelectedImage(this.value);

    }
}
