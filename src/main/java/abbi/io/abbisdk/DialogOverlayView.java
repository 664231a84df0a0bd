/*
 * Builds and animates a panel that slides down from the top of the current activity to show
 * details of one walkthrough step, with a dimmed full-screen background that is added to the
 * activity separately. The constructor builds the whole view tree once and parks it 300dp above
 * the screen. bind fills the text fields from a StepEntry, and for wait steps it starts a
 * repeating 500 ms countdown through timerHandler. show attaches the background and animates both
 * views in, while dismiss (from the close button, a background tap or a caller) animates them out.
 * hide drops the background at once. Both closing paths go through resetState, which stops the
 * countdown and reports the closed state to the EditStateListener.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.List;

/**
 * Overlay view displayed while editing a walkthrough step.
 *
 * <p>This view slides down from the top of the screen and shows info about the step
 * currently being edited.
 */
public class DialogOverlayView extends RelativeLayout {

    /**
     * Listens to show/hide events from the edit view.
     */
    public interface EditStateListener {
        /**
         * Receives true at the start of show, before any animation runs, and false from
         * resetState, which runs on both dismiss and hide.
         */
        void onEditVisibilityChanged(boolean shown);
    }

    private TextView stepTitle;
    private TextView typeBadge;

    private TextView titleValue;
    private TextView screenLabel;

    private TextView valueView;
    private TextView stepTextLabel;

    private TextView stepTextView;

    private GradientDrawable badgeBackground;
    private RelativeLayout backgroundLayout;
    private LinearLayout mainLayout;
    private ImageButton closeButton;

    /**
     * Set by show and cleared only by resetState; isShowing returns it and hide uses it as a
     * guard.
     */
    private boolean isOpen = false;
    private Context context;
    private EditStateListener listener;

    /**
     * Counts 500 ms ticks rather than whole seconds. bind seeds it from the step position and
     * tickRunnable adds one per tick.
     */
    private int elapsedSeconds = 0;
    /**
     * Only created for wait steps in bind, and set back to null by resetState, so it is null
     * whenever no countdown is running.
     */
    Handler timerHandler;
    /**
     * Each run advances the tick count, redraws the countdown in valueView and reposts itself. It
     * keeps running until resetState removes it from timerHandler.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                elapsedSeconds++;
                valueView.setText(formatTime(elapsedSeconds));
                // Self-reposting is what makes the countdown repeat; without it the value would
                // change only once.
                timerHandler.postDelayed(this, 500);

            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    };

    /**
     * The context field is assigned before setMainLayout because the build helpers read the field,
     * not the parameter. The listener is stored after the build, so no callback can fire during
     * construction.
     */
    public DialogOverlayView(Context context, EditStateListener listener) {
        super(context);
        this.context = context;
        setMainLayout(context);
        this.listener = listener;
    }

    /**
     * Formats a countdown timer value as M:SS.
     */
    private String formatTime(int timerValue) {
        // A budget of 600 ticks at 500 ms each is five minutes. For example, timerValue 100 gives
        // (600 - 100) / 2 = 250 seconds, which is shown as "4:10".
        int totalTicks = 600;
        int remaining = (totalTicks - timerValue) / 2;
        // Past 600 ticks the difference goes negative, so the display holds at "0:00" instead of
        // showing a negative time.
        if (remaining < 0) remaining = 0;
        int min = remaining / 60;
        int sec = remaining % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * Prefers the target's display name. Otherwise it returns the first non-empty "text" widget
     * inside the canvas of the first tooltip or promotion component that has one. Any exception,
     * such as a bad canvas index or a null target, is logged and yields an empty string.
     */
    private String getStepText(StepEntry step) {
        try {
            if (!TextUtils.isEmpty(step.getTarget().getDisplayName())) {
                return step.getTarget().getDisplayName();
            }
            List<Component> components = step.getTarget().getComponents();
            for (Component component : components) {
                // Only tooltip and promotion components are searched; all other component types
                // are skipped.
                if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                    int componentIndex = component.getCanvasIndex();
                    // The component's canvas index selects which canvas entry holds its widgets,
                    // so an index outside the canvas list throws and ends in the empty-string
                    // fallback.
                    List<Widget> componentProperties = step.getTarget().getCanvas().get(componentIndex).getWidgets();
                    for (Widget property : componentProperties) {
                        if (property.getType().equals("text")) {
                            if (!TextUtils.isEmpty(property.getText())) {
                                return property.getText();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return "";
    }

    private void animateHide() {
        try {
            // Resetting first stops the countdown and tells the listener that the panel is closed
            // before the 300 ms animation even starts.
            resetState();

            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 1f, 0f);

            alphaAnimation.setDuration(300);

            // Moves the panel up by its own measured height, so its bottom edge ends at the top of
            // the parent. This differs from the -300dp start offset used in setMainLayout.
            ObjectAnimator slideUp = ObjectAnimator.ofFloat(this, "translationY", -mainLayout.getHeight());
            slideUp.setDuration(300);

            // Together
            final AnimatorSet set = new AnimatorSet();
            set.play(slideUp).with(alphaAnimation);

            // Set Listener
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.logDebug("onAnimationEnd close edit");
                    // The background is detached only after the fade finishes, so the fade stays
                    // visible. This view is set to GONE rather than removed.
                    ViewUtils.removeFromParent(backgroundLayout);
                    DialogOverlayView.this.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            set.start();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            // If building the animation fails, only the background is detached; the panel keeps
            // its current position and visibility.
            ViewUtils.removeFromParent(backgroundLayout);
        }
    }

    /**
     * Creates the grey top section holding the "Step N" title and the state badge. setMainLayout
     * later appends the walk-thru block to this section.
     */
    private LinearLayout buildHeader() {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setBackgroundColor(Color.parseColor(UiConstants.lightOverlayColor));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(headerLayout, ViewUtils.dpToPx(20), ViewUtils.dpToPx(25), ViewUtils.dpToPx(20), ViewUtils.dpToPx(10));
        LinearLayout.LayoutParams lpHeader = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(lpHeader);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpTopRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        topRow.setLayoutParams(lpTopRow);

        stepTitle = new TextView(context);
        stepTitle.setTextColor(Color.BLACK);
        stepTitle.setTextSize(24f);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Giving the title weight 1 lets it take the leftover width, which pushes the badge to the
        // right end of the row.
        lpTitle.weight = 1f;
        stepTitle.setLayoutParams(lpTitle);
        topRow.addView(stepTitle);

        // Kept as a field so that bind can recolour the same drawable for each badge state and
        // reapply it.
        badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(10f);
        badgeBackground.setColor(Color.parseColor(UiConstants.alertPinkColor));
        LinearLayout.LayoutParams lpBadge = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpBadge.gravity = Gravity.CENTER;

        typeBadge = new TextView(context);
        ViewUtils.setBackgroundCompat(typeBadge, badgeBackground);
        typeBadge.setLayoutParams(lpBadge);
        typeBadge.setTextColor(Color.WHITE);
        typeBadge.setGravity(Gravity.CENTER);
        typeBadge.setTextSize(15f);
        typeBadge.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(5), ViewUtils.dpToPx(10), ViewUtils.dpToPx(5));
        typeBadge.setClickable(false);
        typeBadge.setFocusableInTouchMode(false);
        typeBadge.setFocusable(false);
        typeBadge.setTypeface(null, Typeface.BOLD);
        topRow.addView(typeBadge);

        headerLayout.addView(topRow);

        return headerLayout;
    }

    /**
     * The returned vertical container also receives the divider and the screen row in
     * setMainLayout, so it groups everything below the header's top row.
     */
    private LinearLayout buildWalkThruRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpRow.topMargin = ViewUtils.dpToPx(23);
        row.setLayoutParams(lpRow);

        LinearLayout walkThruRow = new LinearLayout(context);
        walkThruRow.setOrientation(LinearLayout.HORIZONTAL);
        walkThruRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView walkMeText = new TextView(context);
        walkMeText.setText("Walk-Thru:");
        walkMeText.setTextColor(Color.parseColor(UiConstants.mediumGrayColor));
        walkMeText.setTextSize(15f);
        LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpLabel.weight = 1f;
        walkMeText.setLayoutParams(lpLabel);
        walkThruRow.addView(walkMeText);

        titleValue = new TextView(context);
        titleValue.setTextColor(Color.BLACK);
        titleValue.setTextSize(15f);
        LinearLayout.LayoutParams lpValue1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleValue.setLayoutParams(lpValue1);
        walkThruRow.addView(titleValue);

        row.addView(walkThruRow);
        return row;
    }

    private RelativeLayout buildDivider() {
        RelativeLayout line = new RelativeLayout(context);
        line.setBackgroundColor(Color.parseColor(UiConstants.lightGrayColor));
        // A 3dp tall grey bar placed 10dp below the walk-thru row.
        RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(3));
        lpLine.topMargin = ViewUtils.dpToPx(10);
        line.setLayoutParams(lpLine);
        return line;
    }

    /**
     * valueView in this row holds the target's filter view for normal steps, or the countdown text
     * for wait steps.
     */
    private LinearLayout buildScreenRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpRow.bottomMargin = ViewUtils.dpToPx(18);
        lpRow.topMargin = ViewUtils.dpToPx(7);
        row.setLayoutParams(lpRow);

        screenLabel = new TextView(context);
        screenLabel.setText("Screen:");
        screenLabel.setTextColor(Color.parseColor(UiConstants.mediumGrayColor));
        screenLabel.setTextSize(15f);
        LinearLayout.LayoutParams lpLabel1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpLabel1.weight = 1f;
        screenLabel.setLayoutParams(lpLabel1);
        row.addView(screenLabel);

        valueView = new TextView(context);
        valueView.setTextColor(Color.BLACK);
        valueView.setTextSize(15f);
        LinearLayout.LayoutParams lpValue2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueView.setLayoutParams(lpValue2);
        row.addView(valueView);

        return row;
    }

    private LinearLayout buildStepTextRow() {
        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setBackgroundColor(Color.WHITE);
        bottomRow.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(bottomRow, ViewUtils.dpToPx(20), ViewUtils.dpToPx(10), ViewUtils.dpToPx(20), ViewUtils.dpToPx(10));
        // Elevation lets the white step-text block cast a shadow over whatever lies below the
        // panel.
        ViewCompat.setElevation(bottomRow, ViewUtils.dpToPx(7));
        LinearLayout.LayoutParams lpBottomRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomRow.setLayoutParams(lpBottomRow);

        stepTextLabel = new TextView(context);
        stepTextLabel.setText("Step text:");
        stepTextLabel.setTextColor(Color.BLACK);
        stepTextLabel.setTextSize(15f);
        LinearLayout.LayoutParams lpLabel2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpLabel2.bottomMargin = ViewUtils.dpToPx(10);
        stepTextLabel.setLayoutParams(lpLabel2);
        bottomRow.addView(stepTextLabel);

        stepTextView = new TextView(context);
        stepTextView.setTextColor(Color.BLACK);
        stepTextView.setTextSize(18f);
        LinearLayout.LayoutParams lpStepText = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stepTextView.setLayoutParams(lpStepText);
        bottomRow.addView(stepTextView);

        return bottomRow;
    }

    private void buildCloseButton() {
        // Round close button overlapping the bottom edge of the panel
        closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams rlpCloseButton = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(47), ViewUtils.dpToPx(47));
        // The BELOW rule together with a negative 22dp top margin places the 47dp button about
        // halfway over the panel's bottom edge, 22dp in from the right. The rule only resolves
        // because mainLayout carries that id and is a sibling within this layout.
        rlpCloseButton.setMargins(0, -ViewUtils.dpToPx(22), ViewUtils.dpToPx(22), 0);
        rlpCloseButton.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlpCloseButton.addRule(BELOW, R.id.abbi_walk_power_mode_square_layout);
        closeButton.setLayoutParams(rlpCloseButton);
        closeButton.setBackground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setElevation(ViewUtils.dpToPx(10));
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);

        // The 40dp circle is drawn as the background of a 47dp button; the icon is loaded on top
        // of it.
        int radius = ViewUtils.dpToPx(40);
        circle.setSize(radius, radius);
        circle.setColor(Color.parseColor(UiConstants.charcoalColor));
    
        ViewUtils.setBackgroundCompat(closeButton, circle);

        // Load the close image
        ElementRegistry.getInstance().loadImage(ImagePaths.closeIcon, closeButton);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogOverlayView.this.dismiss();
            }
        });
    }

    /**
     * The dim layer is not added to this view. show attaches it to the current activity, and
     * animateHide, hide and the show failure path detach it again.
     */
    private void buildBackground() {

        backgroundLayout = new RelativeLayout(context);
        backgroundLayout.setBackgroundColor(Color.parseColor(UiConstants.dimColor));
        RelativeLayout.LayoutParams rlpBackground = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(rlpBackground);
        // It starts invisible; show makes it visible at alpha 0 just before fading it in.
        backgroundLayout.setVisibility(INVISIBLE);
        // Being clickable makes the layer consume taps meant for the screen below, and each tap
        // dismisses the panel.
        backgroundLayout.setClickable(true);
        backgroundLayout.setFocusable(true);
        backgroundLayout.setId(R.id.abbi_walk_power_mode_edit_background_layout);
        // A translation Z of 4 raises the layer above siblings with lower Z in the activity's view
        // tree.
        ViewCompat.setTranslationZ(backgroundLayout, 4);

        backgroundLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("click on background in edit");
                DialogOverlayView.this.dismiss();
            }
        });
    }

    // Build the main layout and all its child layouts
    private void setMainLayout(Context context) {
        // The close button's BELOW rule refers to this id, so it must be set before the button's
        // layout is resolved.
        mainLayout = new LinearLayout(context);
        mainLayout.setId(R.id.abbi_walk_power_mode_square_layout);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(lpMain);
        ViewCompat.setElevation(mainLayout, ViewUtils.dpToPx(10));

        // Resulting nesting: mainLayout holds the header and then the step-text block. The header
        // holds the top row and the walk-thru container, which holds the walk-thru row, the
        // divider and the screen row in that order.
        LinearLayout headerLayout = buildHeader();
        LinearLayout aboveDivider = buildWalkThruRow();

        RelativeLayout line = buildDivider();
        aboveDivider.addView(line);
        headerLayout.addView(aboveDivider);

        LinearLayout belowDivider = buildScreenRow();
        aboveDivider.addView(belowDivider);

        mainLayout.addView(headerLayout);

        LinearLayout bottomRow = buildStepTextRow();
        mainLayout.addView(bottomRow);

        buildCloseButton();

        buildBackground();

        // Add the panel and the close button to this view
        addView(mainLayout);
        addView(closeButton);

        // Set starting point hidden
        this.setTranslationY(-ViewUtils.dpToPx(300));
    }

    public void dismiss() {
        animateHide();
    }

    /**
     * Fills every field for one step. Any exception is logged and leaves the remaining fields as
     * they were, because everything runs in one try block.
     */
    public void bind(StepEntry stepEntry) {
        try {
            titleValue.setText(stepEntry.getName());
            // For linked, connect-to-campaign and safe-start triggers, the title gets the linked
            // promotion's name appended. A failed lookup keeps the plain step name that was
            // already set.
            if (stepEntry.getPromotionEvents() == PromotionStep.TriggerType.LINKED_PROMOTION || stepEntry.getPromotionEvents() == PromotionStep.TriggerType.CONNECT_TO_CAMPAIGN || stepEntry.getPromotionEvents() == PromotionStep.TriggerType.SAFE_START){

                try {
                    // The step's events-time value serves as the key for the promotion lookup.
                    String campaignName = PromotionManager.getInstance().getPromotion(stepEntry.getEventsTime()).getName();
                    String fullName = stepEntry.getName() + " " + "(linked from" + " " + campaignName + ")";

                    titleValue.setText(fullName);
                }catch (Exception e){
                    Logger.logError(e.getMessage());
                }
            }

            // Wait steps reuse the screen row as a countdown and show the target's display name as
            // the text to wait for.
            if (stepEntry.getTarget().isWaitStep()) {
                screenLabel.setText("Wait for time out:");
                stepTextLabel.setText("Wait for:");
                // The step position becomes the starting tick count. For example, a position of 0
                // starts the display at 5:00.
                elapsedSeconds = stepEntry.getPosition();
                valueView.setText(formatTime(elapsedSeconds));
                stepTextView.setText(stepEntry.getTarget().getDisplayName());
                // A new Handler is bound to the looper of the thread calling bind, and the first
                // tick follows 500 ms later.
                timerHandler = new Handler();
                timerHandler.postDelayed(tickRunnable, 500);
            } else {
                screenLabel.setText("Screen:");
                // The label says "Step name:" when a display name exists, which matches
                // getStepText returning that name first.
                stepTextLabel.setText(!TextUtils.isEmpty(stepEntry.getTarget().getDisplayName()) ? "Step name:" : "Step text:");
                String stepText = getStepText(stepEntry);
                stepTextView.setText(stepText);
                valueView.setText(stepEntry.getTarget().getFilterView());
            }

            // The step count is zero-based, so a count of 0 shows as "Step 1".
            String stepCount = "Step " + (stepEntry.getStepCount() + 1) ;
            stepTitle.setText(stepCount);

            String badgeText = null;
            // State 0 hides the badge, 1 shows "Modified Step" in alert pink, and 2 or 3 show "New
            // Step" in pink. Any other value leaves badgeText null, so the badge keeps whatever
            // text and visibility it had before.
            switch (stepEntry.getTarget().getState()) {
                case 0:
                    // INVISIBLE rather than GONE keeps the badge's space, so the title width stays
                    // the same across steps.
                    typeBadge.setVisibility(INVISIBLE);
                    break;
                case 1:
                    badgeText = " Modified Step ";
                    badgeBackground.setColor(Color.parseColor(UiConstants.alertPinkColor));
                    ViewUtils.setBackgroundCompat(typeBadge, badgeBackground);
                    break;
                case 2:
                case 3:
                    badgeText = " New Step ";
                    badgeBackground.setColor(Color.parseColor(UiConstants.pinkColor));
                    ViewUtils.setBackgroundCompat(typeBadge, badgeBackground);
                    break;
            }
            if (badgeText != null) {
                typeBadge.setText(badgeText);
                typeBadge.setVisibility(VISIBLE);
            }
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Hides the edit dialog immediately without the slide-up animation.
     */
    public void hide() {
        // Does nothing unless the panel is open and the background was built, so calling it twice
        // does not notify the listener twice.
        if (!isOpen || backgroundLayout == null) {
            return;
        }
        resetState();
        // Unlike dismiss, no animation plays. This view keeps its translation and visibility; only
        // the background is detached.
        ViewUtils.removeFromParent(backgroundLayout);
    }

    public void show() {
        // Set before the try block, so the panel counts as open even when the animation setup
        // below fails.
        isOpen = true;
        if (listener != null) {
            listener.onEditVisibilityChanged(true);
        }
        try {
            final ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 0, 1);
            alphaAnimation.setDuration(300);

            // Slides to the top offset that ViewUtils computes for the current activity, not to
            // zero.
            ObjectAnimator slideDown = ObjectAnimator.ofFloat(this, "translationY", ViewUtils.getTopOffset(EventManager.getInstance().getCurrentActivity()));
            slideDown.setDuration(300);

            // Together
            final AnimatorSet set = new AnimatorSet();
            set.play(slideDown).with(alphaAnimation);

            // Set Listener
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.logDebug("onAnimationStart open edit");
                    // The panel may be GONE from a previous animateHide, so it is made visible as
                    // the slide starts.
                    DialogOverlayView.this.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            // The background has to be attached to the activity before its alpha animation can
            // show anything.
            ViewUtils.addToActivity(EventManager.getInstance().getCurrentActivity(), backgroundLayout, true);

            // Alpha is zeroed before it becomes visible, so there is no single frame of full
            // dimming before the fade starts.
            backgroundLayout.setAlpha(0);
            backgroundLayout.setVisibility(VISIBLE);

            set.start();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            ViewUtils.removeFromParent(backgroundLayout);
        }
    }

    /**
     * Returns the flag from show and resetState, which changes at the start of an animation, not
     * when the animation ends.
     */
    public boolean isShowing() {
        return isOpen;
    }

    /**
     * Stops the timer handler and notifies the listener that the panel is closing.
     */
    private void resetState() {
        // Shared by animateHide and hide. It clears the open flag, cancels any pending tick and
        // reports false to the listener, in that order.
        isOpen = false;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(tickRunnable);
            timerHandler = null;
        }
        if (listener != null) {
            listener.onEditVisibilityChanged(false);
        }
    }


}
