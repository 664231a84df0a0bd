/*
 * Frames a campaign. The constructor picks the step to show, parses its active component style and
 * animation, and, when asked, builds a PromotionContainer with an optional close button. It passes
 * itself as the listener of what it builds. Every call-to-action, tab and option callback is
 * forwarded to the listener it was given, or dropped when that listener is null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * A campaign shown in a frame (popup, survey): its calls to action go to the listener. The frame is built
 * here unless the subclass builds its own.
 */
public class FramedPromotionView extends BasePromotionView implements CtaButton.CtaListener {
    protected WMPromotionObject promotionObject;
    protected CtaButton.CtaListener listener;
    protected PromotionContainer container;
    /**
     * Null when there is no step or the step has no active component JSON.
     */
    protected ElementProperties style;

    public FramedPromotionView(Context context, RelativeLayout.LayoutParams lp, WMPromotionObject promotion, CtaButton.CtaListener listener, boolean buildContainer) {
        super(context, lp);
        this.promotionObject = promotion;
        this.listener = listener;
        // A StepsPromotion shows its current step, and a PromotionStep2 is its own step. Any other
        // promotion leaves style and the inherited animation unset.
        PromotionStep2 step = promotion instanceof StepsPromotion ? ((StepsPromotion) promotion).getCurrentStep()
                : promotion instanceof PromotionStep2 ? (PromotionStep2) promotion : null;
        if (step != null) {
            JSONObject styleJson = step.getActiveComponentJson();
            style = styleJson != null ? ViewStyleParser.parseViewStyle(styleJson) : null;
            animation = step.getAnimation();
        }
        // With buildContainer false, container stays null and nothing is added here.
        if (buildContainer) {
            container = new PromotionContainer(context, promotion, style, false, lp, this);
            // The close button is added only when the style asks for one and the factory returns a
            // view.
            if (style != null && style.hasCloseButton()) {
                TransformedImageView closeButton = PromotionViewFactory.createCloseButton(promotion, this);
                if (closeButton != null) {
                    container.addView(closeButton);
                }
            }
            addView(container);
        }
    }

    @Override
    public void onCtaClicked(CtaButton button) {
        if (listener != null) listener.onCtaClicked(button);
    }

    @Override
    public void onCtaClicked(long ctaId, String cta, long promotionId) {
        if (listener != null) listener.onCtaClicked(ctaId, cta, promotionId);
    }

    @Override
    public void onTabChanged(int currentPage, int previousPage, int pageViews) {
        if (listener != null) listener.onTabChanged(currentPage, previousPage, pageViews);
    }

    @Override
    public void onTabSelected(int currentPage, int previousPage, int pageViews) {
        if (listener != null) listener.onTabSelected(currentPage, previousPage, pageViews);
    }

    @Override
    public void onOptionSelected(int index, Integer value, int total) {
        if (listener != null) listener.onOptionSelected(index, value, total);
    }

    @Override
    public void onOptionDeselected(int index, Integer value, int total) {
        if (listener != null) listener.onOptionDeselected(index, value, total);
    }
}
