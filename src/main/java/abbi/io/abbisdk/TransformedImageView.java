/*
 * Image view that acts as a CTA button. Taps, and accessibility click events on devices above API
 * level 24, are passed to the CtaListener with this view. Bitmaps set on it first get rounded
 * corners and a border when the element style asks for them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class TransformedImageView extends androidx.appcompat.widget.AppCompatImageView implements CtaButton {
    private long ctaId;
    private CtaListener ctaListener;
    private long promotionId;
    private String cta;
    private boolean accessibilityEnabled;
    private ElementProperties style;

    public TransformedImageView(Context context, ElementProperties elementProperties) {
        super(context);
        style = elementProperties;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ctaListener!=null){
                    ctaListener.onCtaClicked(TransformedImageView.this);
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

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // Runs after super has filled the event. It triggers the listener only when the app turned
        // accessibility handling on, a listener exists and the event is a view click; it leaves
        // the event itself unchanged.
        if(accessibilityEnabled && ctaListener!=null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && Build.VERSION.SDK_INT> Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(TransformedImageView.this);
        }
    }

    public void setAppAccessibilityEnabled(boolean accessibilityEnabled) {
        this.accessibilityEnabled = accessibilityEnabled;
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

    @Override
    public void setImageBitmap(Bitmap bitmap){
        // A null bitmap, a null style, or a style with zero border width and zero radius passes
        // through unchanged. Otherwise, for example with radius 8 and width 0, the result of
        // roundBitmapWithBorder is displayed instead.
        if(bitmap!=null && style!=null && (style.getBorderWidth()>0 || style.getBorderRadius()>0)){
            bitmap = PromotionViewFactory.roundBitmapWithBorder(bitmap, style);
        }
        super.setImageBitmap(bitmap);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
