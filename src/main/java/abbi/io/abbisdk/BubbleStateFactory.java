package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory class for creating different BubbleStyler implementations.
 *
 * Provides pre-configured styling strategies for various bubble states
 * including walkthrough navigation, precise capture, and default display modes.
 */
public class BubbleStateFactory {

    private static int maxTextLength = 50;

    /**
     * Base implementation of BubbleStyler that hides every component by default.
     *
     * Provides common functionality like background creation and default visibility
     * management. Specific styling strategies extend this base to override only relevant methods.
     */
    static class BaseBubbleState implements BubbleStyler {
        private BaseBubbleState() {
        }

        protected GradientDrawable createBackground(String color) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(color));
            return bg;
        }

        @Override
        public void applyBubbles(BubbleLayout layout) {
            // Default: hide main bubble
            layout.getMainBubbleView().setVisibility(View.GONE);
            layout.getMainBubbleView().setEnabled(true);

            // Default: hide secondary bubble
            layout.getSecondaryBubbleView().setVisibility(View.GONE);

            layout.getEditWtBadge().setVisibility(View.GONE);
            layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            layout.setLayoutTransition(null);
        }

        @Override
        public void applyCaptureButtons(PreciseCaptureOverlay buttons) {
            buttons.setVisibility(View.GONE);
        }

        @Override
        public void applyPrimaryAction(ProgressTrackerView tracker) {
            tracker.setVisibility(View.GONE);
        }

        @Override
        public void applyText(LabelView label) {
            label.setVisibility(View.GONE);
        }

        @Override
        public void applyHint(DialogOverlayView hint) {
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the default bubble styler implementation.
     *
     * Shows the main bubble in its first state and resets the tracker.
     *
     * @return BubbleStyler instance with standard default behavior strategy
     */
    public static BubbleStyler createDefault() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(0);
                GradientDrawable bg = createBackground(UiConstants.primaryColor);
                ViewUtils2.setBackground(mainBubble, bg);
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
                super.applyPrimaryAction(tracker);
                tracker.reset();
            }
        };
    }

    /**
     * Creates a bubble styler for main-bubble-only state.
     *
     * Shows just the main bubble and leaves the tracker untouched.
     *
     * @return BubbleStyler instance for simple main bubble operations
     */
    public static BubbleStyler createMainOnly() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
            }
        };
    }


    /**
     * Creates the pending state bubble styler.
     *
     * Shows just the main bubble and leaves the tracker untouched.
     *
     * @return BubbleStyler instance for simple main bubble operations
     */
    public static BubbleStyler createPending() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                GradientDrawable bg = createBackground(UiConstants.primaryColor);
                ViewUtils2.setBackground(mainBubble, bg);
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
            }
        };
    }


    /**
     * Creates text bubble styler with the main bubble and a label.
     *
     * @param canDisplay whether the main bubble is enabled
     * @param textToDisplay the text content to display (truncated to maxTextLength chars)
     * @param isHidden whether the label is shown without highlighting
     * @return BubbleStyler instance for simple text display operations
     */
    public static BubbleStyler createTextState(boolean canDisplay, String textToDisplay, boolean isHidden) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                BubbleStateView mainBubble = layout.getMainBubbleView();
                StateBubbleView secondaryBubble = layout.getSecondaryBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);


                if(ViewUtils2.isCompactMode()) {
                    mainBubble.setMainBubbleState(2);
                    GradientDrawable bg = createBackground(UiConstants.dangerColor);
                    ViewUtils2.setBackground(mainBubble, bg);

                    secondaryBubble.setVisibility(View.GONE);
                }else {
                    mainBubble.setMainBubbleState(6);
                    GradientDrawable bg = createBackground(canDisplay ? UiConstants.dangerColor : UiConstants.grayColor);
                    ViewUtils2.setBackground(mainBubble, bg);
                    mainBubble.setEnabled(canDisplay);
                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(2);
                    LayoutTransition lt = new LayoutTransition();
                    layout.setLayoutTransition(lt);
                }
            }

            @Override
            public void applyText(LabelView label) {
                label.setVisibility(View.VISIBLE);
                label.setHighlighted(!isHidden);
                String txt =  textToDisplay.length() > maxTextLength ? textToDisplay.substring(0, maxTextLength) : textToDisplay;
                label.setText(txt);
            }

            @Override
            public void applyCaptureButtons(PreciseCaptureOverlay buttons) {
                if(ViewUtils2.isCompactMode()) {
                    buttons.setVisibility(View.GONE);
                }else{
                    buttons.setVisibility(View.VISIBLE);
                    if (!canDisplay) {
                        buttons.recenter();
                    }
                }
            }
        };
    }

    /**
     * Creates badge bubble styler for notification display.
     *
     * Displays the main bubble with an optional "!" badge indicator.
     *
     * @param showBadge whether to display the badge indicator
     * @param canDisplay selects the main bubble state
     * @return BubbleStyler instance for badge display operations
     */
    public static BubbleStyler createBadge(boolean showBadge, boolean canDisplay) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                GradientDrawable bg = createBackground(UiConstants.successColor);
                ViewUtils2.setBackground(mainBubble, bg);
                TextView badge = layout.getEditWtBadge();
                if (canDisplay){
                    mainBubble.setMainBubbleState(1);
                }else{
                    mainBubble.setMainBubbleState(8);
                }
                if(showBadge) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setTextColor(Color.parseColor(UiConstants.goldColor));
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setText("!");
                    GradientDrawable backBadge = new GradientDrawable();
                    backBadge.setCornerRadius(100);
                    backBadge.setColor(Color.parseColor(UiConstants.blackGrayColor));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        badge.setBackground(backBadge);
                    }
                }else {
                    badge.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Creates precise capture bubble styler.
     *
     * Secondary bubble is shown when expandSecondary is set, otherwise hidden.
     *
     * @param canDisplay whether the main bubble is enabled
     * @param expandSecondary whether the secondary bubble should be shown
     * @param textToDisplay text content to display in the label
     * @param captureState the capture state for button display
     * @param isHidden whether the label is shown without highlighting
     * @return BubbleStyler instance with precise capture styling
     */
    public static BubbleStyler createPreciseCapture(boolean canDisplay, boolean expandSecondary,
                                                    String textToDisplay, int captureState, boolean isHidden) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                BubbleStateView mainBubble = layout.getMainBubbleView();
                StateBubbleView secondaryBubble = layout.getSecondaryBubbleView();
                mainBubble.setVisibility(View.VISIBLE);

                if(ViewUtils2.isCompactMode() && !ViewUtils2.isExpandedMode()) {
                    mainBubble.setMainBubbleState(3);
                    GradientDrawable bg = createBackground(UiConstants.dangerColor);
                    ViewUtils2.setBackground(mainBubble, bg);

                    secondaryBubble.setVisibility(View.GONE);
                    layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                }else{
                    mainBubble.setMainBubbleState(3);
                    mainBubble.setEnabled(canDisplay);
                    GradientDrawable bg = createBackground(canDisplay ? UiConstants.dangerColor : UiConstants.grayColor);
                    ViewUtils2.setBackground(mainBubble, bg);

                    if(expandSecondary) {
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(2);
                    } else {
                        secondaryBubble.setVisibility(View.GONE);
                    }


                    // Attach transition and ensure it animates property changes (width/height)
                    LayoutTransition layoutTransition = new LayoutTransition();
                    layout.setLayoutTransition(layoutTransition);

                    // Set capture button state
                    layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(captureState);

                    if(captureState == 8
                            || captureState == 10){
                        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                }
            }

            @Override
            public void applyText(LabelView label) {
                label.setHighlighted(!isHidden);
                label.setVisibility(View.VISIBLE);
                String txt =  textToDisplay.length() > maxTextLength ? textToDisplay.substring(0, maxTextLength) : textToDisplay;
                label.setText(txt);
            }

            @Override
            public void applyCaptureButtons(PreciseCaptureOverlay buttons) {
                if(ViewUtils2.isCompactMode()) {
                    buttons.setVisibility(View.GONE);
                }else {
                    if (captureState == 8
                            || captureState == 10) {
                        buttons.setVisibility(View.GONE);
                        buttons.recenter();
                    } else {
                        buttons.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Creates toggled bubble styler.
     *
     * Shows the main bubble and toggles or hides the tracker.
     *
     * @param canDisplay whether the tracker is toggled instead of hidden
     * @return BubbleStyler instance for toggle-based display operations
     */
    public static BubbleStyler createToggle(boolean canDisplay) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                layout.getMainBubbleView().setVisibility(View.VISIBLE);

            }

            @Override
            public void applyHint(DialogOverlayView hint) {

            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
                if(canDisplay){
                    tracker.toggleHidden();
                } else {
                    tracker.hide();
                }
            }
        };
    }

    /**
     * Creates a styler that hides all bubble components.
     *
     * @return BubbleStyler instance with the base behavior
     */
    public static BubbleStyler createSimple() {
        return new BaseBubbleState();
    }

    /**
     * Creates the loading state bubble styler.
     *
     * @return BubbleStyler instance main bubble operations
     */
    public static BubbleStyler createLoading() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(5);
                GradientDrawable bg = createBackground(UiConstants.successColor);
                ViewUtils2.setBackground(mainBubble, bg);
            }
        };
    }

    /**
     * Creates solid color state bubble styler with rose background.
     *
     * @return BubbleStyler instance for solid color display operations
     */
    public static BubbleStyler createSolid() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                GradientDrawable bg = createBackground(UiConstants.mutedRoseColor);
                ViewUtils2.setBackground(mainBubble, bg);
            }
        };
    }


    /**
     * Creates main bubble state bubble styler with success color background.
     *
     * @return BubbleStyler instance for main bubble display operations
     */
    public static BubbleStyler createMainActive() {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
                GradientDrawable bg = createBackground(UiConstants.successColor);
                ViewUtils2.setBackground(mainBubble, bg);
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
                super.applyPrimaryAction(tracker);
            }
        };
    }

    /**
     * Creates walkthrough mode bubble styler with step tracking and hint display.
     * <p>
     * The secondary bubble, tracker and hint are only shown for non-SWT steps.
     *
     * @param step current step data for tracker display
     * @return BubbleStyler instance for walkthrough mode operations
     */
    public static BubbleStyler createWalkthrough(StepEntry step) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(4);
                GradientDrawable bg = createBackground(UiConstants.successColor);
                ViewUtils2.setBackground(mainBubble, bg);

                WMPromotionObject promotion = CampaignController.getInstance().getLastPromotion();
                if(promotion != null && promotion.isWalkthrough() && step != null && step.isSkippable() && step.getType() != PromotionKinds.PromotionKind.SWT) {
                    StateBubbleView secondaryBubble = layout.getSecondaryBubbleView();
                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(3);
                }
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
                super.applyPrimaryAction(tracker);
                if (step != null) {
                    if(step.getType() == PromotionKinds.PromotionKind.SWT){
                        tracker.setVisibility(View.INVISIBLE);
                    }else {
                        tracker.setVisibility(View.VISIBLE);
                        if (step.isOptional()) {
                            tracker.reset();
                        }
                        tracker.setData(step);
                    }
                }
            }

            @Override
            public void applyHint(DialogOverlayView hint) {
                super.applyHint(hint);
                if(step != null){
                    if(step.isRepeatable() && step.getType() != PromotionKinds.PromotionKind.SWT) {
                        hint.bind(step);
                        hint.show();
                    } else {
                        hint.hide();
                    }
                }
            }
        };
    }

    /**
     * Creates walkthrough editing bubble styler with rose color scheme.
     * <p>
     * For non-SWT walkthroughs outside the promotions screen it shows the secondary bubble
     * and a badge with the count of edited steps.
     *
     * @param step current step data
     * @return BubbleStyler instance for SWT mode operations
     */
    public static BubbleStyler createSwtWalkthrough(StepEntry step) {
        return new BaseBubbleState() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleStateView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(7);
                GradientDrawable bg = createBackground(UiConstants.mutedRoseColor);
                ViewUtils2.setBackground(mainBubble, bg);

                Activity currentActivity = EventManager.getInstance().getCurrentActivity();
                TextView editBadge = layout.getEditWtBadge();
                if(currentActivity instanceof WMPromotionsActivity ) {
                    editBadge.setVisibility(View.GONE);
                } else{
                    WMPromotionObject promotion = CampaignController.getInstance().getLastPromotion();
                    if(promotion != null && promotion.isWalkthrough() && promotion.getCls() != PromotionKinds.PromotionKind.SWT) {
                        StateBubbleView secondaryBubble = layout.getSecondaryBubbleView();
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(4);
                        int countActions = ((StepsPromotion) promotion).countEditedSteps();
                        if(countActions > 0) {
                            // Create circular background for badge text
                            GradientDrawable numberBg = new GradientDrawable();
                            numberBg.setCornerRadius(100);  // Large radius for circle
                            numberBg.setColor(Color.WHITE);

                            // configure text
                            editBadge.setTextColor(Color.parseColor(UiConstants.mutedRoseColor));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                editBadge.setBackground(numberBg);
                            }
                            editBadge.setVisibility(View.VISIBLE);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    editBadge.setText(String.valueOf(countActions));
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void applyPrimaryAction(ProgressTrackerView tracker) {
                super.applyPrimaryAction(tracker);
                WMPromotionObject promotion = CampaignController.getInstance().getLastPromotion();
                if (promotion != null && promotion.isWalkthrough() && promotion.getCls() != PromotionKinds.PromotionKind.SWT && step != null) {
                    tracker.setVisibility(View.VISIBLE);
                    tracker.setData(step);
                }
            }

            @Override
            public void applyHint(DialogOverlayView hint) {
                super.applyHint(hint);
                if (step != null) {
                    if (step.isRepeatable()) {
                        hint.bind(step);
                        hint.show();
                    } else {
                        hint.hide();
                    }
                }
            }
        };
    }

}
