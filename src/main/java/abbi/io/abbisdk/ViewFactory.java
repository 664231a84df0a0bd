/*
 * Builds the view for a widget group, choosing the layout from its group type. It can produce a
 * carousel wrapped in a RelativeLayout with a tabbed pager, a scrolling list, an onboarding list
 * with optional progress text and bar, item or survey containers, or by default a RelativeLayout
 * holding every child. Children are built recursively through
 * PromotionViewFactory.createViewForElement, each receiving its container's layout params after
 * applyBackgroundStyle has set them. List types hand their children to a ProgressListAdapter on a
 * DividerRecyclerView instead of building them up front. Only createView catches failures broadly;
 * it logs them and returns null, so most exceptions thrown in a helper end there too.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ViewFactory {
    /**
     * element must be a WidgetGroup, and a "carousel" group must also be a CarouselElement; a
     * failed cast is logged and returns null.
     */
    public static View createView(Context context, WMPromotionObject promotionObject, Widget element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener) {
        try {
            WidgetGroup widgetGroup = (WidgetGroup) element;
            ElementProperties properties = ViewStyleParser.parseViewStyle(widgetGroup.getStyle());
            // A null group type is switched as the empty string and lands in the default container
            // branch.
            switch (widgetGroup.getGroupType() != null ? widgetGroup.getGroupType() : "") {
                case "carousel": {

                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    PromotionViewFactory.applyBackgroundStyle(relativeLayout, layoutParams, properties);
                    CarouselElement carousel = (CarouselElement) widgetGroup;
                    // The pager is added to the wrapper before its adapter is set; the adapter
                    // receives the wrapper's layout params, which applyBackgroundStyle set just
                    // above, and the promotion's direction.
                    TabbedViewPager pager = new TabbedViewPager(context, promotionObject.getDirection(), carousel, ctaListener);
                    relativeLayout.addView(pager);
                    pager.setAdapter(new PromotionPagerAdapter(context, carousel.getWidgets(), promotionObject, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), ctaListener, promotionObject.getDirection()));
                    return relativeLayout;
                }
                case "list": {
                    return createList(context, promotionObject, widgetGroup, layoutParams, ctaListener, properties);
                }
                case "onboarding-list": {
                    return createOnboardingList(context, promotionObject, widgetGroup, layoutParams, ctaListener, properties);
                }
                // Header, list item and onboarding item groups are all built the same way by
                // createListItems.
                case "list-header":
                case "list-item":
                case "onboarding-list-item":
                    return createListItems(context, promotionObject, widgetGroup, layoutParams, ctaListener, properties);
                case "survey-item":
                    return createSurveyItems(context, promotionObject, widgetGroup, layoutParams, ctaListener, properties);
                default: {
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    PromotionViewFactory.applyBackgroundStyle(relativeLayout, layoutParams, properties);
                    List<Widget> widgets = widgetGroup.getWidgets();
                    // A group with no child list still yields an empty styled container.
                    if (widgets != null) {
                        for (Widget widget : widgets) {
                            relativeLayout.addView(PromotionViewFactory.createViewForElement(context, promotionObject, widget, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), false, ctaListener));
                        }
                    }
                    return relativeLayout;
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
            return null;
        }
    }

    /**
     * Stacks optional progress text and a horizontal progress bar at the top of a RelativeLayout,
     * with the item list placed below them. Both optional views, possibly null, are handed to
     * ProgressListAdapter along with the group style.
     */
    private static View createOnboardingList(Context context, WMPromotionObject promotionObject, WidgetGroup element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener, ElementProperties properties) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        PromotionViewFactory.applyBackgroundStyle(relativeLayout, layoutParams, properties);
        relativeLayout.setLayoutParams((RelativeLayout.LayoutParams) relativeLayout.getLayoutParams());
        boolean showText = false;
        boolean showProgressBar = false;
        int progressBarOffset = 0;
        try {
            // A missing "progressBar" object, or a null style caught below, leaves text and bar
            // hidden and the offset at 0; optBoolean and optInt return false and 0 for absent
            // keys.
            JSONObject progressBarObject = element.getStyle().optJSONObject("progressBar");
            if (progressBarObject != null) {
                showProgressBar = progressBarObject.optBoolean("show");
                showText = progressBarObject.optBoolean("showText");
                progressBarOffset = progressBarObject.optInt("bar_offset");
            }
        } catch (Exception e) {
            Logger.logError("failed to get progress Bar params " + e.getMessage());
        }
        TextView textView = null;
        if (showText) {
            textView = new TextView(context);
            // Fixed resource ids let the list below anchor to these views through RelativeLayout
            // rules.
            textView.setId(R.id.abbi_walk_onBoarding_text);
            relativeLayout.addView(textView);
        }
        ProgressBar progressBar = null;
        if (showProgressBar) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            relativeLayout.addView(progressBar);
        }
        // The list is placed below the progress bar when there is one, otherwise below the text,
        // otherwise at the top; for example with bar_offset 12 and a visible bar, the list starts
        // 12 pixels below the bar.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = progressBarOffset;
        if (progressBar != null) {
            layoutParams1.addRule(RelativeLayout.BELOW, progressBar.getId());
        } else if (textView != null) {
            layoutParams1.addRule(RelativeLayout.BELOW, textView.getId());
        }
        DividerRecyclerView progressRecyclerView = new DividerRecyclerView(context);
        // Divider and scrollbar setup is best effort: any Throwable is logged and the list is
        // still built without it.
        try {
            progressRecyclerView.setDivider(properties.getDivider());
            progressRecyclerView.setVerticalScrollBarEnabled(true);
            // For "rtl" promotions the scrollbar moves to the left edge; any other direction keeps
            // it on the right.
            progressRecyclerView.setVerticalScrollbarPosition(promotionObject.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
        } catch (Throwable t) {
            Logger.logError(t.getMessage());

        }
        PromotionViewFactory.applyBackgroundStyle(progressRecyclerView, layoutParams, properties);
        // The adapter reads the recycler's layout params as set by applyBackgroundStyle, before
        // they are replaced by the positioning params below.
        progressRecyclerView.setAdapter(new ProgressListAdapter(context, element.getWidgets(), promotionObject, (RelativeLayout.LayoutParams) progressRecyclerView.getLayoutParams(), ctaListener, textView, progressBar, element.getStyle()));
        progressRecyclerView.setLayoutParams(layoutParams1);
        relativeLayout.addView(progressRecyclerView);
        return relativeLayout;
    }

    /**
     * Same recycler setup as the onboarding list, but the recycler is returned directly, with null
     * text and bar handed to the adapter.
     */
    private static View createList(Context context, WMPromotionObject promotionObject, WidgetGroup element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener, ElementProperties properties) {
        DividerRecyclerView progressRecyclerView = new DividerRecyclerView(context);
        try {
            progressRecyclerView.setDivider(properties.getDivider());
            progressRecyclerView.setVerticalScrollBarEnabled(true);
            progressRecyclerView.setVerticalScrollbarPosition(promotionObject.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
        } catch (Throwable t) {
            Logger.logError(t.getMessage());

        }
        PromotionViewFactory.applyBackgroundStyle(progressRecyclerView, layoutParams, properties);
        progressRecyclerView.setAdapter(new ProgressListAdapter(context, element.getWidgets(), promotionObject, (RelativeLayout.LayoutParams) progressRecyclerView.getLayoutParams(), ctaListener, null, null, element.getStyle()));
        return progressRecyclerView;
    }

    private static View createListItems(Context context, WMPromotionObject promotionObject, WidgetGroup element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener, ElementProperties properties) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        PromotionViewFactory.applyBackgroundStyle(relativeLayout, layoutParams, properties);
        // The item container's margins are zeroed after styling, overriding any margin the style
        // gave it.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        relativeLayoutParams.setMargins(0, 0, 0, 0);
        relativeLayout.setLayoutParams(relativeLayoutParams);
        List<Widget> widgets = element.getWidgets();
        if (widgets != null) {
            for (Widget widget : widgets) {
                // Each child's own style is parsed and applied to its built view, measured against
                // the container's params rather than the group's.
                ElementProperties properties2 = ViewStyleParser.parseViewStyle(widget.getStyle());
                View view = PromotionViewFactory.createViewForElement(context, promotionObject, widget, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), false, ctaListener);
                PromotionViewFactory.applyBackgroundStyle(view, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), properties2);
                relativeLayout.addView(view);
            }
        }
        return relativeLayout;
    }

    private static View createSurveyItems(Context context, WMPromotionObject promotionObject, WidgetGroup element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener, ElementProperties properties) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        PromotionViewFactory.applyBackgroundStyle(relativeLayout, layoutParams, properties);
        List<Widget> widgets = element.getWidgets();
        if (widgets != null) {
            for (Widget widget : widgets) {
                // Input children take the survey group's CTA id before they are built, so any form
                // field made from them carries the group's id; this overwrites the id on the
                // widget object itself.
                if (widget instanceof InputWidget) {
                    widget.setCtaId(element.getCtaId());
                }
                relativeLayout.addView(PromotionViewFactory.createViewForElement(context, promotionObject, widget, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), false, ctaListener));
            }
        }
        return relativeLayout;
    }
}
