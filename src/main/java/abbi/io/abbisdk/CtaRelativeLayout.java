/*
 * Clickable RelativeLayout that acts as a CTA button. A tap is passed to the CtaListener together
 * with this view, and so is an accessibility click on devices above API level 24. The caller sets
 * its CTA text, id and promotion id as plain values, and setIsEnabled both toggles the view and
 * dims it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

public class CtaRelativeLayout extends RelativeLayout implements CtaButton, CtaHost {
    private long ctaId;
    private long promotionId;
    private String cta;
    private CtaListener ctaListener;
    private boolean accessibilityEnabled;

    public CtaRelativeLayout(Context context){
        super(context);
        setupClickListener();
    }

    private void setupClickListener(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ctaListener!=null) {
                    ctaListener.onCtaClicked(CtaRelativeLayout.this);
                }
            }
        });

    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);
        // Fires only when the host app enabled accessibility handling, a listener exists, the
        // event is a view click and SDK_INT is above N (24). It then returns true; in every other
        // case it returns false even though super already ran.
        if(accessibilityEnabled && ctaListener!=null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && Build.VERSION.SDK_INT> Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(CtaRelativeLayout.this);
            return true;
        }
        return false;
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
    public void setIsEnabled(boolean enable) {
        setEnabled(enable);
        // The disabled state shows at 40% opacity, and setEnabled(false) also stops the click
        // listener from being called.
        setAlpha(enable ? 1f : 0.4f);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
