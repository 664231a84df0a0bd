/*
 * Shows a spotlight tooltip anchored to the promotion's target view. The constructor polls the
 * target's screen position on a timer thread; once it is stable, work is posted to the main
 * thread. That work applies the step's components, which build the tooltip and mask styling, picks
 * the animation and applies the target frame. Building the tooltip takes several steps: choose a
 * starting gravity from the room above the target, merge the widget style with the canvas style,
 * then create it on the UI thread. Later element callbacks and onPreDraw move or hide the existing
 * tooltip. Touch handling closes the promotion when the target is tapped.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TooltipSpotlightView extends PromotionView implements Tooltip.OnDismissListener, Tooltip.OnStepListener {

    /**
     * Null until showTooltip has run on the UI thread; the update helpers do nothing while it is
     * null.
     */
    private Tooltip.DirectionalView tooltip;
    /**
     * Starts at TOP; setInitialGravity may switch it to BOTTOM, and a non-empty gravity from
     * barStyle overrides both.
     */
    private Tooltip.Gravity gravity = Tooltip.Gravity.TOP;
    /**
     * Number of consecutive timer ticks in which the target's screen location did not change.
     */
    private int stableFrameCount = 0;
    private Timer positionTimer;
    private AnimationStyle animationRect;
    /**
     * The promotion must be a StepsPromotion, since it is cast without a check here and in several
     * methods below.
     */
    public TooltipSpotlightView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject object, CtaButtonView.CtaListener ctaListener) {
        super(context, layoutParams, object, ctaListener);
        setBackgroundColor(Color.TRANSPARENT);
        final StepsPromotion stepsPromotion = (StepsPromotion) promotion;

        if (EventManager.getInstance().getAppData().isAccessibilityEnabled()) {
            // When accessibility is enabled, a click reported through the target's accessibility
            // events closes the promotion, like a direct tap.
            targetView.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED){
                        onClosed();
                    }
                }
            });
        }
        // Polls the target's on-screen location; once it stays unchanged for a few ticks, the components are applied and polling stops
        this.positionTimer = new Timer();
        this.positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the timer's background thread, first after 100 ms and then every 100
                    // ms.
                    int newLocation[] = new int[2];
                    TooltipSpotlightView.this.targetView.getLocationOnScreen(newLocation);
                    TooltipSpotlightView.this.stableFrameCount = (newLocation[0] == TooltipSpotlightView.this.location[0] && newLocation[1] == TooltipSpotlightView.this.location[1]) ? TooltipSpotlightView.this.stableFrameCount + 1 : 0;
                    TooltipSpotlightView.this.location[0] = newLocation[0];
                    TooltipSpotlightView.this.location[1] = newLocation[1];
                    // A count above 3 needs four consecutive ticks with the same location, so the
                    // target must stay put for at least about 400 ms.
                    if (TooltipSpotlightView.this.stableFrameCount > 3) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                TooltipSpotlightView.this.applyComponents();
                                TooltipSpotlightView.this.animationRect = TooltipSpotlightView.this.promotionConfig.getAnimation() != null ? TooltipSpotlightView.this.promotionConfig.getAnimation() : stepsPromotion.getAnimation();
                                // The target rect is applied after applyComponents so it can reach
                                // a tooltip that has already been created.
                                TooltipSpotlightView.this.applyTargetRect(promotionEvent != null ? promotionEvent.getFrame() : null);
                            }
                        });
                        // Polling stops as soon as the work is posted; the posted work then runs
                        // later on the main thread.
                        TooltipSpotlightView.this.stopPositionTimer();
                    }
                } catch (Exception e) {
                    Logger.logError(e.toString());
                    // On any error polling stops and the components are never applied.
                    TooltipSpotlightView.this.stopPositionTimer();
                }
            }
        }, 100, 100);

        // A translation Z of 1 draws this view above siblings at the default elevation.
        ViewCompat.setTranslationZ(this, 1);
    }

    private void showTooltipStep(PromotionStep2 promotionStep2, int index) {
        if (this.barStyle != null) {
            // Tooltip steps always hide the back cover.
            this.barStyle.setShowBackCover("false");
        }

        ComponentData componentData = promotionStep2.getCanvas().get(index);
        boolean customBalloonEnabled = EventManager.getInstance().getAppData().isCustomBalloonEnabled();
        Widget componentProperty = null;

        NonClickableLayout customBalloon;
        // With a custom balloon, the container is created and the first widget of type "text"
        // supplies the style; if none exists, componentProperty stays null.
        if (customBalloonEnabled) {
            customBalloon = createContainer(getContext(), true);
            Iterator<Widget> iterator = componentData.getWidgets().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                Widget next = iterator.next();
                if (next.getType().equals("text")) {
                    componentProperty = next;
                    break;
                }
            }
        } else {
            componentProperty = componentData.getWidgets().get(0);
            customBalloon = null;
        }
        // Runs before showContent, which may replace the gravity with an explicit value from
        // barStyle.
        this.setInitialGravity();
        this.showContent(componentData.getStyle(), componentProperty, customBalloon);


    }

    /**
     * Float edges are truncated to int; for example, a left edge of 10.7 becomes 10.
     */
    private void applyTargetRect(RectF rectF) {
        if (rectF == null) {
            return;
        }
        if (this.tooltip != null) {
            this.tooltip.setTargetRect(new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        }
    }

    private void setTooltipVisibility(Boolean bool) {
        Tooltip.DirectionalView directionalView = this.tooltip;
        if (directionalView != null) {
            directionalView.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showContent(JSONObject style, Widget componentProperty, NonClickableLayout balloon) {
        String text;
        Typeface typeface;
        boolean hasCustomBalloon = balloon != null;
        if (hasCustomBalloon) {
            // With a custom balloon the text is left null because the balloon layout carries the
            // content.
            text = null;
        } else {
            text = componentProperty.getText();
        }
        // The created view is used here only to read its typeface.
        View createViewForElement = PromotionViewFactory.createViewForElement(EventManager.getInstance().getCurrentActivity(), this.promotion, componentProperty, new RelativeLayout.LayoutParams(-2, -2), true, null);
        Typeface typeface2 = null;
        if (createViewForElement instanceof TextView) {
            typeface = ((TextView) createViewForElement).getTypeface();
        } else {
            typeface = null;
        }
        if (typeface != null) {
            typeface2 = typeface;
        }
        try {

            // Widget style is primary and the canvas style is the fallback; when componentProperty
            // is null both parse the canvas style.
            ElementProperties parseViewStyle = ViewStyleParser.parseViewStyle(componentProperty != null ? componentProperty.getStyle() : style);
            ElementProperties parseViewStyle2 = ViewStyleParser.parseViewStyle(style);
            int insets = parseViewStyle.getPaddingTop();
            if (insets == 0 && parseViewStyle2.getPaddingTop() != 0) {
                insets = parseViewStyle2.getPaddingTop();
                // The 60 cap applies only to padding taken from the canvas style; for example, a
                // widget padding of 0 and a canvas padding of 80 give 60.
                if (insets > 60) {
                    insets = 60;
                }
            }
            int padding = insets;
            double fontSize = parseViewStyle.getFontSize();
            if (fontSize == 0.0d && parseViewStyle2.getFontSize() != 0.0d) {
                fontSize = parseViewStyle2.getFontSize();
            }
            double textSize = fontSize;
            Integer resolvedShadowColor = parseViewStyle.getResolvedShadowColor();
            if (resolvedShadowColor == null && parseViewStyle2.getResolvedShadowColor() != null) {
                resolvedShadowColor = parseViewStyle2.getResolvedShadowColor();
            }
            Integer bgcolor = resolvedShadowColor;
            String horizontalAlig = parseViewStyle.getHorizontalAlign();
            if (horizontalAlig == null && parseViewStyle2.getHorizontalAlign() != null) {
                horizontalAlig = parseViewStyle2.getHorizontalAlign();
            }
            String align = horizontalAlig;

            String label = this.barStyle.getGravity();
            if (!TextUtils.isEmpty(label)) {
                // An unknown gravity name makes valueOf throw; the catch below logs it and the
                // tooltip is not shown.
                this.gravity = Tooltip.Gravity.valueOf(label.toUpperCase(Locale.ROOT));
            }

            this.showTooltip(hasCustomBalloon, text, padding, bgcolor, textSize, align, balloon, typeface2, barStyle.getOffsetX());
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private void showTooltip(final boolean hasCustomBalloon, final String text, final int padding, final Integer shadowColor, final double textSize, final String alignment, final NonClickableLayout balloon, final Typeface typeface, final Integer count) {
        // Without a current activity nothing is shown and tooltip stays null.
        if (EventManager.getInstance().getCurrentActivity() != null) {
            EventManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Rect rect;

                    final StepsPromotion stepsPromotion = (StepsPromotion) TooltipSpotlightView.this.promotion;

                    View targetView = TooltipSpotlightView.this.targetView != null ? TooltipSpotlightView.this.targetView : stepsPromotion.getTargetInfo().getTargetView();

                    // A WebView target is passed as a null view, so the tooltip is positioned only
                    // by the rect.
                    View view = targetView instanceof WebView ? null : targetView;
                    // For a WebView promotion whose current step is enabled and has a target rect,
                    // that frame is rounded to int edges; otherwise the rect comes from the target
                    // view.
                    if (!TooltipSpotlightView.this.isWebView || !stepsPromotion.isCurrentStepEnabled() || stepsPromotion.getStepSettings().getTargetRect() == null) {
                        rect = view != null ? ViewUtils.getRect(targetView) : null;
                    } else {
                        RectF bounds = stepsPromotion.getStepSettings().getTargetRect().getFrame();
                        rect = new Rect();
                        bounds.round(rect);
                    }

                    // On tablet layouts the rect is the target's global visible rect moved into
                    // the app bar's window coordinates. The view is then dropped, so the tooltip
                    // uses the rect alone.
                    if (rect != null && ViewUtils.isTabletLayout()) {
                        targetView.getGlobalVisibleRect(rect);
                        Activity activity = EventManager.getInstance().getCurrentActivity();
                        boolean hasAppBar = ViewUtils.hasDefaultActionBar(activity);
                        int appBarId = ViewUtils.resolveId(activity, hasAppBar);
                        ViewGroup abView = (ViewGroup) ViewUtils.getDecorView().findViewById(appBarId);
                        if (abView == null) {
                            // Falls back to the current activity's own decor view when the shared
                            // decor view has no view with that id.
                            abView = (ViewGroup) activity.getWindow().getDecorView().findViewById(appBarId);
                        }
                        int[] loc = ViewLocationUtils.getWindowLocation(abView);
                        rect.left -= loc[0];
                        rect.right -= loc[0];
                        rect.top -= loc[1];
                        rect.bottom -= loc[1];
                        view = null;
                    }

                    TooltipSpotlightView.this.tooltip = Tooltip.show(EventManager.getInstance().getCurrentActivity(), new Tooltip.Builder(101).setContent(hasCustomBalloon ? balloon : null, true).setTarget(view, TooltipSpotlightView.this.gravity, count).setTargetRect(rect).setOptions(new Tooltip.Options().setFlags(true, true), 0).setCancelable(false).setPromotion(stepsPromotion).setText(text).setTypeface(typeface).setPadding(padding).setTextSize(textSize).setAlignment(alignment).setShadowColor(shadowColor).setAnimationDuration(300).setTouchable(true).setTheme(stepsPromotion.getTargetInfo()).setHideDuration(400).setOnStepListener(TooltipSpotlightView.this).setOnDismissListener(TooltipSpotlightView.this).build());

                    TooltipSpotlightView tooltipSpotlightView = TooltipSpotlightView.this;
                    // The step's config animation wins; the promotion-wide animation is used only
                    // when the config has none.
                    tooltipSpotlightView.animationRect = tooltipSpotlightView.promotionConfig.getAnimation();
                    if (TooltipSpotlightView.this.animationRect == null) {
                        tooltipSpotlightView = TooltipSpotlightView.this;
                        tooltipSpotlightView.animationRect = stepsPromotion.getAnimation();
                    }
                    TooltipSpotlightView.this.tooltip.setStepListener(TooltipSpotlightView.this, TooltipSpotlightView.this.animationRect);
                }
            });
        }
    }

    private void applyComponents() {
        try {
            List<Component> components = this.promotionConfig.getComponents();

            // An exception in any component is logged and the remaining components are skipped.
            for (Component stepComponent : components) {
                int index = stepComponent.getCanvasIndex();
                ComponentData componentData = this.promotionConfig.getCanvas().get(index);
                // The style is parsed for every component, though only the mask case uses it.
                ElementProperties parseViewStyle = ViewStyleParser.parseViewStyle(componentData.getStyle());
                switch (stepComponent.getType()) {
                    case COMPONENT_TYPE_TOOLTIP:
                        this.showTooltipStep(this.promotionConfig, index);
                        break;
                    case COMPONENT_TYPE_MASK:
                        this.applyStyle(parseViewStyle);
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Only ever switches gravity to BOTTOM, and only when there is too little room above the
     * target; otherwise it leaves the current gravity unchanged.
     */
    private void setInitialGravity() {
        final StepsPromotion stepsPromotion = (StepsPromotion) this.promotion;
        int[] targetLocation = stepsPromotion.getTargetLocation();
        // Falls back to 177 when no tooltip exists yet or it reports no positive minimum distance.
        int minDistance = (this.tooltip == null || this.tooltip.getMinDistance() <= 0) ? 177 : this.tooltip.getMinDistance();
        boolean isOverlayShown = stepsPromotion.isOverlayShown();
        if (isOverlayShown) {
            int[] containerLocation = stepsPromotion.getContainerLocation();
            // With an overlay, TOP is kept only when the container's top is at or above the target
            // and at least minDistance away from it.
            if (Math.abs(containerLocation[1] - targetLocation[1]) >= minDistance && containerLocation[1] - targetLocation[1] <= 0) {
                return;
            }
        } else {
            Activity currentActivity = EventManager.getInstance().getCurrentActivity();
            // Without a default action bar the current gravity is kept.
            if (!ViewUtils.hasDefaultActionBar(currentActivity)) {
                return;
            }
            ViewGroup contentView = ViewUtils.getContentView(currentActivity);
            int height = contentView != null ? contentView.getHeight() : 0;
            if (height == 0) {
                try {
                    height = ((AppCompatActivity) currentActivity).getSupportActionBar().getHeight();
                } catch (Throwable throwable) {
                    Logger.logError("setInitialTooltipGravity: Type cast exception: " + throwable);
                }
            }
            // Last fallback is 56 dp converted to pixels.
            if (height == 0) {
                height = ViewUtils.dpToPx(currentActivity, 56.0d);
            }
            // Example: target y 200 and height 56 give 144, which is below 177, so gravity becomes
            // BOTTOM.
            if (targetLocation[1] - height >= minDistance) {
                return;
            }
        }
        this.gravity = Tooltip.Gravity.BOTTOM;
    }

    private void stopPositionTimer() {
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            // Clearing the field makes later calls do nothing.
            this.positionTimer = null;
        }
    }

    @Override
    public void onFrameChanged(ElementInfo elementInfo) {
        super.onFrameChanged(elementInfo);
        applyTargetRect(elementInfo.getFrame());
    }

    @Override
    public void onDismiss(boolean reportTouchOutside, boolean isStepChanged) {
        // Any dismissal, whatever its flags, stops all campaigns.
        CampaignController.getInstance().stopAll();
    }

    @Override
    protected boolean handleTouchDown(View view, MotionEvent event) {
        // A touch inside the target closes the promotion and returns false, except for an EditText
        // target with an input field, which opens the keyboard and returns true.
        if (isTouchInside(event)) {
            if (targetView instanceof EditText && hasInputField) {
                Logger.logDebug("Clicked on spotlight target-view, but target is EditText so stopped.");
                showKeyboard(view);
                return true;
            }
            onClosed();
            return false;
        } else {
            // Outside the target, returns true only when the view has a background.
            if (!hasBackground) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onElementClicked(ElementInfo elementInfo) {
        super.onElementClicked(elementInfo);
        // Only when the promotion event is not presented does a click on the element stop tracking
        // it and close the promotion.
        if (!promotionEvent.isPresented()) {
            JsBridgeController.getInstance().untrackElement(elementInfo.getKey(), this);
            onClosed();
        }
    }

    @Override
    public void setupEditText(View view) {

    }

    @Override
    public void onVisibilityChanged(ElementInfo elementInfo) {
        super.onVisibilityChanged(elementInfo);
        // A null element or any state other than VISIBLE hides the tooltip with INVISIBLE.
        setTooltipVisibility(elementInfo != null && elementInfo.getVisibleState() == View.VISIBLE);
    }

    @Override
    public void onFocusOut(ElementInfo elementInfo) {
        super.onFocusOut(elementInfo);
    }

    @Override
    public void onElementEditorAction(ElementInfo elementInfo) {
        super.onElementEditorAction(elementInfo);
        // Closing on the editor action needs a presented event and a valid element; otherwise the
        // view is only marked ready.
        if (promotionEvent.isPresented() && promotionConfig.getElement().isValid()) {
            submitted = true;
            onClosed();
        } else {
            isReady = true;
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // A swipe goes through the same path as a touch down on the target.
        handleTouchDown(targetView, event);
    }

    @Override
    public void reportEvent() {

    }

    @Override
    public void onHide() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (this.targetView != null) {
                View view = this.targetView;
                // Only WebView targets are tracked here, since their element frame comes from the
                // page rather than from a view.
                if (view instanceof WebView) {
                    int[] currentLocation = new int[2];
                    view.getLocationOnScreen(currentLocation);
                    if (!Arrays.equals(location, currentLocation)) {
                        RectF targetRect = promotionEvent.getFrame();
                        // The frame is shifted by the vertical change only; for example, a move
                        // from y 300 to y 250 offsets it by -50.
                        targetRect.offset(0, currentLocation[1] - location[1]);
                        applyTargetRect(targetRect);
                        location = Arrays.copyOf(currentLocation, 2);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // Returns true in every case, including after an exception, so drawing always proceeds.
        return true;
    }
}
