/*
 * Makes the whole of a SpannableString one clickable, non-underlined span that reports clicks to a
 * CtaListener as this CTA. The span reads the listener field only when clicked, so the listener
 * can be set after construction, and a click with no listener does nothing.
 */
package abbi.io.abbisdk;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Wrapper class for any span item in TextView spannables
 */
public class ClickableSpanCta implements CtaButton {
    private String cta;
    private long promotionId;
    private long ctaId;
    private CtaListener ctaListener;

    public ClickableSpanCta(SpannableString spannable){
        applyClickableSpan(spannable);
    }

    private void applyClickableSpan(SpannableString spannable) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if(ctaListener!=null){
                    ctaListener.onCtaClicked(ClickableSpanCta.this);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the rest of the base link styling but removes its underline.
                ds.setUnderlineText(false);
            }
        };
        // The span covers index 0 to the length, so a 5-character string is spanned over 0..5.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        spannable.setSpan(clickableSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId(){
        return ctaId;
    }
}
