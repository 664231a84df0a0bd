package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The button widget ("btn") of a campaign, with its call to action and an optional icon.
 */
public class CtaButtonView extends AppCompatButton implements CtaButton, CtaHost, ImageLoadCallback {
    private long ctaId;
    private long promotionId;
    private String cta;
    private CtaListener ctaListener;
    private IconStyle style;

    public CtaButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The listener is read at click time. Clicks before setCtaListener, or after it is set to
        // null, do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(CtaButtonView.this);
                }
            }
        });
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

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setStyle(IconStyle style) {
        this.style = style;
    }

    @Override
    public void setIsEnabled(boolean enable) {
        setEnabled(enable);
        // A disabled button stays on screen, drawn at 40% opacity.
        setAlpha(enable ? 1f : 0.4f);
    }

    /**
     * Shows the loaded icon beside the text, on the side the icon style names.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap) {
        // A failed load leaves the button's current drawables as they are.
        if (bitmap == null) {
            return;
        }
        // Posted so the drawable is set on the view's thread, whichever thread delivered the
        // bitmap.
        post(new Runnable() {
            @Override
            public void run() {
                Drawable icon = new BitmapDrawable(getResources(), bitmap);
                // With no style the icon goes on the left, and so does any position name not
                // listed below.
                String position = style != null ? style.getPosition() : "left";
                switch (position) {
                    case "right":
                        // This call sets all four sides, so the button shows one icon at a time
                        // and a new icon replaces the old one.
                        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                        break;
                    case "top":
                        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                        break;
                    case "bottom":
                        setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
                        break;
                    default:
                        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                        break;
                }
            }
        });
    }
}
