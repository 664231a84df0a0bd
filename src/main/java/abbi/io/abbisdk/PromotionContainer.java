package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * The frame of a campaign (popup, survey, balloon): its style's background and position, and a view for
 * each widget of the campaign's content. Only a question (a survey, a balloon) lets its fields take the focus.
 */
public class PromotionContainer extends NonClickableLayout {

    public PromotionContainer(Context context, WMPromotionObject promotion, ElementProperties style, boolean isQuestion, RelativeLayout.LayoutParams layoutParams, CtaButton.CtaListener listener) {
        super(context, promotion);
        setDescendantFocusability(isQuestion ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (style != null) {
            PromotionViewFactory.applyBackgroundStyle(this, layoutParams, style);
        } else {
            setLayoutParams(layoutParams);
        }
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) getLayoutParams();
        List<Widget> widgets = getWidgets(promotion);
        if (widgets != null) {
            for (Widget widget : widgets) {
                View view = PromotionViewFactory.createViewForElement(context, promotion, widget, contentParams, false, listener);
                if (view != null) {
                    addView(view);
                }
            }
        }
    }

    /**
     * The widgets of the campaign's promotion component or, for a balloon, of its active component.
     */
    private static List<Widget> getWidgets(WMPromotionObject promotion) {
        PromotionStep2 step = null;
        if (promotion instanceof StepsPromotion) {
            step = ((StepsPromotion) promotion).getCurrentStep();
        } else if (promotion instanceof PromotionStep2) {
            step = (PromotionStep2) promotion;
        }
        if (step == null) {
            return null;
        }
        List<Widget> widgets = step.getPromotionWidgets();
        if (widgets == null) {
            for (Component component : step.getComponents()) {
                if (component.isActive() && step.getCanvas().get(component.getCanvasIndex()) != null) {
                    return step.getCanvas().get(component.getCanvasIndex()).getWidgets();
                }
            }
        }
        return widgets;
    }
}
