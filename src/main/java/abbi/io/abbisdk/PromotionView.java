/*
 * Shows the overlay for one step of a steps promotion, tied to the step's target view, and decides
 * when the step ends by watching that target and the user's input. The constructor reads the
 * target and the current step from the promotion. It hooks the target's attach state and pre-draw,
 * and registers with the touch dispatcher, the keyboard watcher and, for web targets, the JS
 * bridge. Detach, hide and visibility callbacks end the step through reportEvent-style logic, and
 * input events such as enter, keyboard close or focus loss end it through onClosed. release undoes
 * these hooks and restores the EditText listeners that were saved earlier.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PromotionView extends BasePromotionView implements EdgeSwipeDetector.SwipeListener, TouchEventDispatcher.TouchListener, KeyboardWatcher.KeyboardToggleListener,
        WMJsBridgeInterface.ElementListener, View.OnTouchListener,ViewTreeObserver.OnPreDrawListener, android.widget.TextView.OnEditorActionListener{

    /**
     * Target of the current step; null when the step has none. release clears it, after which the
     * hit tests and hide reporting treat the step as target-less.
     */
    protected View targetView;
    /**
     * True when the current step's element is an input type; this gates the keyboard,
     * editor-action and focus-loss handling.
     */
    protected boolean hasInputField = false;
    /**
     * Set when a keyboard action submits the input, so a later focus loss or keyboard close does
     * not close the step a second time.
     */
    protected boolean submitted;
    protected WMPromotionObject promotion;
    protected SpotlightDrawable overlay;
    /**
     * Starts true, turns false once the keyboard is seen opening, and is reset after a
     * close-on-keyboard or a non-submitting editor action; onKeyboardToggled closes only while it
     * is false.
     */
    protected boolean isReady = true;
    protected int[] location;
    /**
     * Element info tracked through the JS bridge; it is only assigned for WebView targets, and its
     * key is used to untrack.
     */
    protected ElementInfo promotionEvent;
    protected EdgeSwipeDetector gestureHandler = null;
    protected boolean isWebView = false;
    protected PromotionStep2 promotionConfig;
    protected CtaButtonView.CtaListener actionListener;
    protected ElementProperties barStyle;
    protected WeakReference<PromotionContainer> containerRef;
    /**
     * The EditText's listeners from before this view replaced them, held weakly; release puts them
     * back, and onEditorAction forwards to the editor one.
     */
    private WeakReference<TextView.OnEditorActionListener> originalEditorListener;
    private WeakReference<View.OnFocusChangeListener> originalFocusListener;
    private View.OnAttachStateChangeListener attachListener;
    protected boolean hasBackground;
    /**
     * When true, touch hit tests use event-local coordinates instead of raw screen coordinates.
     */
    protected boolean useLocalCoords;

    public PromotionView(Context context, RelativeLayout.LayoutParams lp, WMPromotionObject _promotion, CtaButtonView.CtaListener _actionListener) {
        super(context, lp);
        actionListener = _actionListener;
        promotion = _promotion;
        // The promotion must be a StepsPromotion; any other type makes this cast throw.
        StepsPromotion stepsConfig = (StepsPromotion) _promotion;
        targetView = stepsConfig.getTargetInfo().getTargetView();
        useLocalCoords = ViewUtils.useLocalCoordinates();
        if (targetView != null) {
            location = ViewLocationUtils.getScreenLocation(targetView);
            // Only detach matters: losing the target from its window ends the step through
            // reportAfterDetach.
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    reportAfterDetach(v);
                }
            };
            targetView.addOnAttachStateChangeListener(attachListener);
            // onPreDraw always returns true, so this registration never holds back the target's
            // drawing.
            targetView.getViewTreeObserver().addOnPreDrawListener(this);

            isWebView = targetView instanceof WebView;
            if (isWebView) {
                promotionEvent = stepsConfig.getStepSettings().getElementInfo();
                // Web targets get callbacks from the JS bridge (visibility, focus out) for this
                // element instead of native view events.
                JsBridgeController.getInstance().trackElement(promotionEvent, PromotionView.this);
            }
        }
        TouchEventDispatcher.getInstance().addListener(this);
        setOnTouchListener(this);

        barStyle = null;
        promotionConfig = stepsConfig.getCurrentStep();

        if (promotionConfig != null) {
            barStyle = ViewStyleParser.parseViewStyle(promotionConfig.getActiveComponentJson());
            hasInputField = promotionConfig.getElement().isInputType();
            // An animation already set by the base class wins; otherwise the step's animation is
            // used, and then the promotion's.
            if (animation == null) {
                animation = promotionConfig.getAnimation();
                if (animation == null) {
                    animation = stepsConfig.getAnimation();
                }
            }
        }

        // An explicit promotion flag decides; when it is null, the app-level setting is used
        // instead.
        boolean focusRequested = _promotion.getIsRequestAccessibilityFocus() != null ? (_promotion.getIsRequestAccessibilityFocus() != false) : EventManager.getInstance().getAppData().isFocusRequested();


        try {
            // input steps of a walkthrough keep the focus on their input field
            if (EventManager.getInstance().getAppData().isAccessibilityEnabled()&&focusRequested && SdkManager.getInstance().checkAccessibility().equals("enabled")&&((_promotion.isCurrentStepWT()?(StepsPromotion)_promotion:null)==null||!hasInputField )
            ) {
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    // Assertive live region is only applied on versions above KITKAT.
                    if( Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){
                        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                    }

               sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);


            }
        }catch (Exception ex){
            Logger.logError(("can't requestfocus in accessibility"+ex.getMessage()));
        }

        // Walkthrough bars get a position: a requested "top" in any case gives "top", any other
        // requested value gives "bottom", and with neither a request nor a position the default is
        // "bottom".
        if (_promotion.isCurrentStepWT() && null!= barStyle) {
            if(!TextUtils.isEmpty(barStyle.getRequestedPosition())) {
                if(barStyle.getRequestedPosition().equalsIgnoreCase("top"))
                    barStyle.setPosition("top");
                else
                    barStyle.setPosition("bottom");
            }else if(TextUtils.isEmpty(barStyle.getPosition())) {
                barStyle.setPosition("bottom");
            }
        }
            // Native input steps and web input elements both listen for keyboard toggles; only
            // native inputs get their EditText rewired.
            if (hasInputField || (promotionEvent != null && promotionEvent.isInput())) {
            KeyboardWatcher.addListener(new WeakReference<Activity>(EventManager.getInstance().getCurrentActivity()), this);
            if (hasInputField) setupEditText(targetView);
        }

        // Swipe steps build a detector that onTouchDispatched feeds with forwarded touches.
        if (promotionConfig != null && promotionConfig.getElement().isSwipe()) {
            gestureHandler = new EdgeSwipeDetector(promotionConfig.getElement().getSwipeSensitivity(),
                    promotionConfig.getElement().getSwipeDirection(), targetView, this);
        }
    }

    /**
     * Takes over an EditText target: optional autofocus with the soft keyboard shown, then this
     * view as editor listener, plus a focus listener that closes the step on focus loss when the
     * step asks for it and nothing was submitted. Views that are not EditText are left alone, and
     * any exception is swallowed.
     */
    protected void setupEditText(View view) {
        try {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                boolean hasAutofocus = promotion instanceof StepsPromotion && promotionConfig.getElement().isInputAutoFocus();
                if (hasAutofocus) {
                    editText.requestFocus();
                    Activity currentActivity = editText.getContext() instanceof Activity ? (Activity) editText.getContext() : EventManager.getInstance().getCurrentActivity();
                    currentActivity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                    InputMethodManager imm = (InputMethodManager) ABBI.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }

                // The current listeners are captured before being replaced, so that release can
                // restore them.
                originalEditorListener = new WeakReference<>(ViewUtils.getOnEditorActionListener(editText));
                originalFocusListener = new WeakReference<>(ViewUtils.getOnFocusChangeListener(editText));
                editText.setOnEditorActionListener(this);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && hasInputField && promotionConfig.getElement().triggersOnFocusLostFlag() && !submitted) {
                            onClosed();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the step once its target is gone or hidden: a skippable walkthrough step fires its own
     * CTA as if clicked, otherwise closeListener closes the promotion. Exceptions are swallowed.
     */
    protected void reportEvent() {
        try {
            if (promotion != null && promotion.isCurrentStepWT() && promotionConfig.getElement().isSkippable())
            {
                Element element = promotionConfig.getElement();
                actionListener.onCtaClicked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
            } else if (closeListener != null) {
                closeListener.onClose();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Builds the container with the bar style and the CTA listener, adding a close button only
     * when the style asks for one.
     */
    protected PromotionContainer createContainer(Context context, boolean isQuestion) {
        PromotionContainer placeholder = new PromotionContainer(context, promotion, barStyle, isQuestion, layoutParams, actionListener);
        if(barStyle!=null&& barStyle.hasCloseButton()) {
            TransformedImageView imageView = PromotionViewFactory.createCloseButton(promotion, actionListener);
            placeholder.addView(imageView);
        }
        return placeholder;
    }

    /**
     * Untracks the JS bridge element when the current step is enabled and drops this view's touch
     * listener, then reports the step's CTA to actionListener as a click.
     */
    protected void onClosed() {
        try {
            StepsPromotion steps = (StepsPromotion) promotion;
            if (steps != null && steps.isCurrentStepEnabled()) {
                JsBridgeController.getInstance().untrackElement(promotionEvent.getKey(), this);
            }
            setOnTouchListener(null);
        } catch (Exception ex) {

        }
        if (actionListener != null) {
            Element element = promotionConfig.getElement();
            actionListener.onCtaClicked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
        }
    }

    /**
     * Returning false leaves ACTION_DOWN events unconsumed.
     */
    protected boolean handleTouchDown(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onElementClicked(ElementInfo info) {

    }

    /**
     * Touches forwarded by the dispatcher reach the swipe detector only on swipe steps that built
     * one.
     */
    @Override
    public void onTouchDispatched(MotionEvent event) {
        try {
            if (promotionConfig.getElement().isSwipe()) {
                if (gestureHandler != null) {
                    gestureHandler.onMotionEvent(event);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Falls back to the promotion's target when targetView is null. A target that is not an
     * EditText fails the cast, and the exception is swallowed silently. A forced show is used
     * where ViewUtils reports that the device needs it.
     */
    protected void showKeyboard(View view) {
        try {
            StepsPromotion steps = (StepsPromotion) promotion;
            EditText editText = (EditText) (targetView == null ? steps.getTargetInfo().getTargetView() : targetView);
            editText.requestFocus();
            editText.setOnEditorActionListener(this);
            Activity activity = ViewUtils.getActivity(editText);
            if (activity != null) {
                activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }
            ((InputMethodManager) ABBI.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .showSoftInput(editText, ViewUtils.requiresForcedKeyboard(view.getContext()) ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onFrameChanged(ElementInfo info) {

    }

    /**
     * A web element reported GONE is untracked, and the step ends exactly as in reportEvent.
     */
    @Override
    public void onVisibilityChanged(ElementInfo info) {
        if (info != null && info.getVisibleState() == View.GONE) {
            JsBridgeController.getInstance().untrackElement(info.getKey(), this);
            if (promotion != null && promotion.isCurrentStepWT() && promotionConfig.getElement().isSkippable()) {
                Element element = promotionConfig.getElement();
                actionListener.onCtaClicked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
            } else if (closeListener != null) {
                closeListener.onClose();
            }
        }
    }

    /**
     * Posted to the main looper, so it may be called from any thread. The colour is the default
     * overlay colour, or the style's colour with its parsed opacity; a parse failure keeps the
     * default.
     */
    protected void applyStyle(final ElementProperties style) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int color = UiConstants.overlayColor;
                if (style != null && style.getBackgroundColor() != null) {
                    try {
                        float opacity = Float.parseFloat(style.getBackgroundOpacity());
                        color = ViewUtils.applyAlpha(style.getBackgroundColor(), opacity);
                    } catch (Exception ex) {
                    }
                }
                PromotionView.this.setBackgroundColor(color);

                if (style != null && style.shouldShowBackCover()) {
                    overlay = new SpotlightDrawable(((StepsPromotion) promotion).getTargetInfo(), style);
                    ViewUtils.applyOverlay(PromotionView.this, overlay);
                    // A colour value of 0 (fully transparent) counts as no background.
                    hasBackground = color == 0 ? false: true;
                }
            }
        });
    }

    /**
     * Only skippable steps react. The step is marked skipped and its CTA fired when the target is
     * missing, its window is GONE or this view is detached. Otherwise the element is searched for
     * again in the current activity, and the step is skipped only when a binding comes back
     * without a view; a null binding skips nothing.
     */
    @Override
    public void onStateChanged(boolean isValid) {
        Element element = promotionConfig.getElement();
        if (element != null && element.isSkippable()) {
            if (targetView == null || targetView.getWindowVisibility() == View.GONE || getParent() == null) {
                promotionConfig.getPromotionEventsData().setSkipped(true);
                actionListener.onCtaClicked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
            } else {
                ElementBinding binding = ViewLocator.findView(EventManager.getInstance().getCurrentActivity(), element.getElementData(), false, false);
                if (binding != null && binding.getView() == null) {
                    promotionConfig.getPromotionEventsData().setSkipped(true);
                    actionListener.onCtaClicked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
                }
            }
        }
    }

    @Override
    public void onHidden() {
        // The step is reported only when a target exists, so target-less steps just hide.
        super.onHidden();
        if (targetView != null) {
            reportEvent();
        }
    }

    protected void reportAfterDetach(final View v) {
        if (v != null) {
            // reportEvent runs 50 ms later through the detached view's message queue rather than
            // inside the detach callback.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportEvent();
                }
            }, 50);
        }
    }

    /**
     * Trace: the keyboard opens, so isReady becomes false; it then closes on an unsubmitted input
     * step flagged for keyboard close, so onClosed runs and isReady returns to true. A close
     * without a prior open does nothing, because isReady starts true.
     */
    @Override
    public void onKeyboardToggled(boolean isOpen) {
        if (!isReady && !isOpen && !submitted && hasInputField && promotionConfig.getElement().triggersOnKeyboardCloseFlag()) {
            onClosed();
            isReady = true;
        }
        if (isOpen) isReady = false;
    }

    @Override
    public void release() {
        // The base release runs first. Later steps unregister from each source; only Errors are
        // caught here.
        super.release();
        try {
            TouchEventDispatcher.getInstance().removeListener(this);
            gestureHandler = null;
            if (isWebView) {
                JsBridgeController.getInstance().untrackElement(promotionEvent.getKey(), PromotionView.this);
            }
            promotionEvent = null;
            if (targetView != null) {
                targetView.getViewTreeObserver().removeOnPreDrawListener(this);
                targetView.removeOnAttachStateChangeListener(attachListener);
            }
            attachListener = null;
            KeyboardWatcher.removeListener(this);
            if (hasInputField && targetView instanceof EditText) {
                EditText editText = (EditText) targetView;
                // The weak references may already be cleared, in which case null is set as the
                // listener.
                editText.setOnEditorActionListener(originalEditorListener != null ? originalEditorListener.get() : null);
                editText.setOnFocusChangeListener(originalFocusListener != null ? originalFocusListener.get() : null);
            }
            targetView = null;
        } catch (Error ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Web input elements losing focus close the step when flagged and not yet submitted.
     */
    @Override
    public void onFocusOut(ElementInfo info) {
        if (promotionEvent.isInput() && promotionConfig.getElement().triggersOnFocusLostFlag() && !submitted) {
            onClosed();
        }
    }
    /**
     * Web targets are tested against the frame reported for the element, native ones against the
     * global visible rect. For example, a rect of (0,100)-(200,150) contains a touch at (50,120).
     * Errors give false.
     */
    protected boolean isTouchInside(MotionEvent event) {
        try {
            if (targetView == null) return false;
            int x = (int) (useLocalCoords ? event.getX() : event.getRawX()),
                    y = (int) (useLocalCoords ? event.getY() : event.getRawY());
            boolean inside = false;
            if (targetView instanceof WebView) {
                RectF rect = ((StepsPromotion) promotion).getStepSettings().getElementInfo().getFrame();
                if (rect != null) {
                    inside = rect.contains(x, y);
                }
            } else {
                Rect viewRect = new Rect();
                targetView.getGlobalVisibleRect(viewRect);
                inside = viewRect.contains(x, y);
            }
            return inside;
        } catch (Exception err) {
            return false;
        }
    }

    @Override
    public void onElementEditorAction(ElementInfo info) {

    }

    /**
     * On a flagged input step, any editor action counts as a submit; the keyboard is hidden
     * explicitly for done, next, go or search only when a forced keyboard is needed. Otherwise
     * isReady resets so a following keyboard close doesn't close the step.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            if (hasInputField && promotionConfig.getElement().triggersOnKeyboardEnterFlag()) {
                if (ViewUtils.requiresForcedKeyboard(v.getContext()) && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    KeyboardWatcher.hideKeyboard(v);
                }
                submitted = true;
                onClosed();
            } else {
                isReady = true;
            }
        } catch (Exception e) {
        }

        // The saved listener is always called as well, so app behaviour on enter is kept.
        if (originalEditorListener != null && originalEditorListener.get() != null) {
            try {
                originalEditorListener.get().onEditorAction(v, actionId, event);
            } catch (Exception ex) {
                Logger.logError("failed to call onEditorAction " + ex.getMessage());
            }
        }
        // Returning false lets the default IME action handling go on.
        return false;
    }
    @Override
    public boolean onPreDraw() {
        return true;
    }
    /**
     * On swipe steps, touches outside the target are consumed and touches inside pass through;
     * other steps only hand ACTION_DOWN to handleTouchDown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (promotionConfig.getElement().isSwipe()) {
                return !isTouchInside(event);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTouchDown(v, event);
        }
        return false;
    }
    @Override
    public void onSwipe(MotionEvent event) {
    }
}
