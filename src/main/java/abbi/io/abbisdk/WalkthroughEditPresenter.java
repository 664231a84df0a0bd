/*
 * Runs a walkthrough in edit mode and reacts to its step callbacks. The constructor registers the
 * promotion and starts the walkthrough at a given step through CampaignController, with this
 * object as the step listener. The resulting callbacks update the bubble state and count step
 * changes. They also show dialogs for pending or unfound steps, and put a spotlight over the next
 * step's target when its automation is paused. The edits themselves happen in other screens. The
 * edit menu, or an EditingPanel for SWT walkthroughs, routes to recapture or insert-step screens,
 * to the save screen, or to preview after a discard. `missCount`, `popup` and `overlay` are shared
 * across these callbacks.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class WalkthroughEditPresenter
        extends BaseCampaign
        implements StepPlayer.StepListener, Lifecycle, EditingPanel.EditListener {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private StepsPromotion step = null;
    /**
     * Counts onStepChanged calls since the last bindStep or onStepReady. Reaching 20 is treated as
     * the step not being found.
     */
    private int missCount = 0;

    /**
     * Cached CampaignController singleton. Its last promotion is read as the walkthrough being
     * edited.
     */
    private CampaignController manager = CampaignController.getInstance();
    /**
     * Spotlight added in onStepFinished. hideOverlay removes it and sets it back to null.
     */
    private SpotlightView     overlay = null;
    /**
     * Optional panel, created only for SWT walkthroughs. When it exists, onStart shows it instead
     * of the edit menu.
     */
    private ActionRow         popup;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public WalkthroughEditPresenter(PowerModeSession session) {
        super(session);
    }

    public WalkthroughEditPresenter(PowerModeSession session,
                                    StepsPromotion   step,
                                    int              currentStep,
                                    boolean          waitForRefresh) {
        this(session);

        this.step = step;

        // The panel exists only for SWT steps. With `waitForRefresh`, it opens with `currentStep`
        // already selected.
        if (step.isSWT() && this.step != null) {
            popup = new EditingPanel(EventManager.getInstance().getCurrentActivity(), this.step, this);
            if (waitForRefresh) {
                ((EditingPanel) popup).selectStep(currentStep, 0);
            }
        }

        // The promotion is registered before the walkthrough starts, so the play callbacks fired
        // by bindStep find it ready.
        registerPromotion(step);
        bindStep(step, currentStep);
    }

    private void bindStep(StepsPromotion step, int index) {
        // Resets the miss counter, then starts playback at `index` and adds this object as a step
        // listener.
        missCount = 0;
        CampaignController.getInstance().startWalkthroughAt(step, index);
        CampaignController.getInstance().addStepListener(this);
    }

    private void registerPromotion(WMPromotionObject element) {
        // The set starts with the promotion's own id. The dynamic promotions collectors receive it
        // only when that store exists.
        Set<Long> wmIds = new HashSet<>();
        wmIds.add(element.getPromotionId());

        if (PromotionManager.getInstance().getDynamicPromotions() != null) {
            PromotionManager.getInstance().getDynamicPromotions().collectAssets(element, wmIds);
            PromotionManager.getInstance().getDynamicPromotions().collectActionLinks(element, wmIds);
        }
    }

    // -------------------------------------------------------------------------
    // Dialogs
    // -------------------------------------------------------------------------

    private void showEditMenu(Context ctx) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);
            int stepPosition = 0;

            // Without a last promotion the position stays 0.
            if (manager.getLastPromotion() != null) {
                StepsPromotion currentWt = (StepsPromotion) manager.getLastPromotion();
                stepPosition = currentWt.getCurrentStepId();
            }

            String[] options = {
                    "Recapture step",       // 0
                    "Add step before",      // 1
                    "Add step after",       // 2
                    "Save all edits",       // 3
                    "Discard all edits"     // 4
            };

            // When the current step is not WT, "Recapture step" is dropped. The list then shows
            // four entries starting at "Add step before".
            final String[] finalOptions = manager.getLastPromotion().isCurrentStepWT()
                    ? options
                    : Arrays.copyOfRange(options, 1, options.length);

            final int finalStepPosition = stepPosition;
            builder.setItems(finalOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int viewWhich) {
                    int which = viewWhich;
                    int appendAt = finalStepPosition;

                    // Without the "Recapture step" entry the list starts at index 1
                    if (manager.getLastPromotion() == null
                            || !manager.getLastPromotion().isCurrentStepWT()) {
                        // Shifts the tapped index back into the full list. For example, with the
                        // trimmed list, tapping index 1 ("Add step after") becomes 2, and its
                        // capture inserts at position + 1.
                        which += 1;
                    }

                    switch (which) {
                        case 0:
                            Logger.logDebug("Recapture step");
                            sendPmAction("recapture_step");
                            navigateTo(new StepCaptureScreen(
                                    sdk, step, finalStepPosition, appendAt, 1));
                            break;

                        case 1:
                            Logger.logDebug("Add step before");
                            sendPmAction("add_step_before");
                            navigateTo(new StepCaptureScreen(
                                    sdk, step, finalStepPosition, appendAt, 2));
                            break;

                        case 2:
                            Logger.logDebug("Add step after");
                            sendPmAction("add_step_after");
                            navigateTo(new StepCaptureScreen(
                                    sdk, step, finalStepPosition, appendAt + 1, 3));
                            break;

                        case 3:
                            Logger.logDebug("Save all edits");
                            saveEdits();
                            dismissAllCampaigns();
                            break;

                        case 4:
                            Logger.logDebug("Discard all edits");
                            dismissAllCampaigns();
                            showUnsavedEditsDialog();
                            break;
                    }

                    // Whatever the choice, the dialog closes, campaigns are cleared, and any
                    // spotlight is removed. This happens after the chosen action has already
                    // started its navigation or dialog.
                    dialog.dismiss();
                    dismissAllCampaigns();
                    hideOverlay();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("action", "cancel_pm_menu");
                        params.put("origin", "edit");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
                    } catch (Exception jex) {
                        Logger.logError(jex.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            // The dialog is shown through a main-looper post, so showEditMenu works when called
            // from a step callback. Its subtitle comes from describeStep.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showStyledDialog(builder, "Edit", describeStep(step));
                }
            });

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    private void sendPmAction(String action) {
        try {
            JSONObject params = new JSONObject();
            params.put("action", action);
            // Promotion details, including the current step index and how many steps were edited,
            // are only added when a walkthrough is bound. Otherwise only the action is sent.
            if (step != null) {
                params.put("promotion_id",          step.getPromotionId());
                params.put("promotion_type",         step.getCls().getTypeName());
                params.put("promotion_revision_id",  step.getPromotionRevisionId());
                params.put("step_idx",               step.getCurrentStepId());
                params.put("num_of_edits",           step.countEditedSteps());
            }
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    private String describeStep(WMPromotionObject wmPromotion) {
        // Produces a quoted name and a 1-based position. For example, name "Intro" at step id 2 of
        // 5 gives "\"Intro\" (3/5) ". For anything that is not a walkthrough, only the opening
        // quote is returned.
        StringBuilder label = new StringBuilder();
        label.append("\"");

        try {
            if (wmPromotion.isWalkthrough()) {
                StepsPromotion wtPromotion = (StepsPromotion) wmPromotion;
                label.append(wmPromotion.getName());
                label.append("\"");
                label.append(" (");
                label.append(wtPromotion.getCurrentStepId() + 1);
                label.append("/");
                label.append(wtPromotion.getStepCount());
                label.append(") ");
            }
        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }

        return label.toString();
    }

    // this presenter is the power mode screen now shown
    private boolean isPresenting() {
        return isReady();
    }

    private void hideOverlay() {
        // Setting the field to null makes a second call do nothing.
        if (overlay != null) {
            ViewUtils.removeOverlay(overlay);
            overlay = null;
        }
    }

    private void saveEdits() {
        // The event is sent before navigating. A failure to build the save screen is only logged.
        sendPmAction("save_edits");
        try {
            navigateTo(new PmSaveScreen(sdk, step.getName(), step.getPromotionId(), step));
        } catch (Exception ex) {
            Logger.logError("Failed to save edits: %s", ex.getMessage());
        }
    }

    private void openEditMenu() {
        showEditMenu(EventManager.getInstance().getCurrentActivity());
    }

    private void showPendingCaptureDialog() {
        Activity ctx = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);
        builder.setTitle("This Step is Pending Capture");

        // Assumes the last promotion is a walkthrough. The message is only added when there is a
        // current step.
        PromotionStep2 pendingStep =
                ((StepsPromotion) manager.getLastPromotion()).getCurrentStep();

        if (pendingStep != null) {
            builder.setMessage(
                    "Capture an element for the step with text <<"
                            + pendingStep.getElement().getLabel() + ">>");
        }

        final int stepId = ((StepsPromotion) manager.getLastPromotion()).getCurrentStepId();

        builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Capture for a pending step uses the current step id both as the position and as
                // the insert index, with the same trailing 1 as recapture.
                navigateTo(new StepCaptureScreen(
                        sdk, step, stepId, stepId, 1));
                dismissAllCampaigns();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        showStyledDialog(builder);
    }

    private void showStepNotFoundDialog() {
        final Context ctx = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);
        // The title shows the 1-based step number, so step id 4 appears as "Can't Find Step - 5".
        builder.setTitle("Can't Find Step - "
                + (((StepsPromotion) manager.getLastPromotion()).getCurrentStepId() + 1));

        PromotionStep2 currentStep =
                ((StepsPromotion) manager.getLastPromotion()).getCurrentStep();

        if (currentStep != null) {
            builder.setMessage(
                    "Screen: " + currentStep.getFilterView()
                            + "\nText: " + currentStep.getElement().getLabel());
        }

        builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the edit menu with the same context this dialog was built with.
                showEditMenu(ctx);
            }
        });

        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        showStyledDialog(builder);
    }

    private void showUnsavedEditsDialog() {
        Activity ctx = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");

        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveEdits();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discarding sends its event and then goes back to preview of the unsaved
                // walkthrough.
                sendPmAction("discard_edits");
                navigateTo(new PromotionPreviewController(sdk, step));
                dialog.dismiss();
            }
        });

        // Shown through a main-looper post, because the edit panel callbacks may call this from
        // off the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void register() {
        super.register();
        if (getCampaigns() != null) {
            sdk.getOverlay().addListener(this);
            Activity current = EventManager.getInstance().getCurrentActivity();

            // Bubble state is skipped on the promotions list screen and when no walkthrough is
            // bound.
            if (step != null && !(current instanceof WMPromotionsActivity)) {
                WMPromotionObject lastWm = CampaignController.getInstance().getLastPromotion();

                StepEntry stepSeed = lastWm.isWalkthrough()
                        ? new StepEntry(((StepsPromotion) lastWm), false, true, false)
                        : null;

                StepEntry activeEntry = stepSeed;
                // When the panel exists, it highlights the current step by uuid and the bubble
                // gets a null entry instead of the step seed.
                if (popup != null && popup instanceof EditingPanel) {
                    ((EditingPanel) popup).selectStep(step.getCurrentStep().getStepUuid());
                    activeEntry = null;
                }

                // While the panel is visible, the default bubble is shown instead of the
                // walkthrough bubble.
                boolean menuVisible = popup != null && popup.isShown();

                if (menuVisible) {
                    publishEvent(BubbleStateFactory.createDefault());
                } else {
                    publishEvent(BubbleStateFactory.createSwtWalkthrough(activeEntry));
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    @Override
    public void onPlayStart(StepsPromotion promotion) { }

    @Override
    public void onStepChanged(StepsPromotion promotion, PromotionStep2 promotionStep) {
        // Every step change increments the counter, and only bindStep or onStepReady reset it.
        // Changes are counted even while this presenter is not the screen being shown.
        ++missCount;

        if (isPresenting()) {
            // Wait and data steps always toggle on and never trigger the not-found path.
            if (promotionStep.isWaitStep() || promotionStep.isDataStep()) {
                publishEvent(BubbleStateFactory.createToggle(true));
            } else {
                // Step type 6 shows the pending capture dialog. The miss check below still runs
                // for it.
                if (promotionStep.getStepType() == 6) {
                    showPendingCaptureDialog();
                }

                // With 19 changes since the last reset, the toggle turns on. The 20th change turns
                // it off and shows the not-found dialog once. Changes 21 and later do nothing
                // until a reset.
                if (missCount >= 20) {
                    if (missCount == 20) {
                        publishEvent(BubbleStateFactory.createToggle(false));
                        showStepNotFoundDialog();
                    }
                } else {
                    publishEvent(BubbleStateFactory.createToggle(true));
                }
            }
        }
    }

    @Override
    public void onStepFinished(StepsPromotion promotion,
                               PromotionStep2 previousStep,
                               PromotionStep2 nextStep,
                               ElementBinding binding) {
        // The toggle turns off at every step end. A spotlight is only built when the next step's
        // automation is paused.
        publishEvent(BubbleStateFactory.createToggle(false));

        try {
            if (nextStep.hasAutomation() && nextStep.isAutomationPaused()) {
                Activity currentActivity = EventManager.getInstance().getCurrentActivity();
                final Rect hole = new Rect();
                ViewGroup canvas;

                // An active binding takes the hole from its controller's captured frame. Otherwise
                // the hole is the bound view's visible rectangle on screen.
                if (binding.isActive()) {
                    binding.getController().getCaptureContext().getElementInfo().getFrame().round(hole);
                } else {
                    binding.getView().getGlobalVisibleRect(hole);
                }

                boolean hasOverlay = ViewUtils.hasOverlayRoot();

                // With an overlay root, the hole is shifted into the host view's coordinates, and
                // the spotlight is sized to the host. For example, a host at window (0, 100) turns
                // a hole top of 300 into 200.
                if (hasOverlay) {
                    canvas = (ViewGroup) ViewUtils.getOverlayRoot();
                    View hostRoot = ViewUtils.findHostView(binding.getView());
                    int[] hostXy = new int[2];
                    hostRoot.getLocationInWindow(hostXy);
                    hole.left   -= hostXy[0];
                    hole.right  -= hostXy[0];
                    hole.top    -= hostXy[1];
                    hole.bottom -= hostXy[1];

                    overlay = new SpotlightView(
                            currentActivity, hole, hostRoot.getWidth(), hostRoot.getHeight(),
                            null, true);
                    overlay.setLayoutParams(
                            new RelativeLayout.LayoutParams(hostRoot.getWidth(), hostRoot.getHeight()));
                } else {
                    canvas = (ViewGroup) ViewUtils.getContentRoot(currentActivity);
                    overlay = new SpotlightView(
                            currentActivity, hole, canvas.getWidth(), canvas.getHeight(),
                            null, true);
                }

                // The spotlight is added before its touch listener is set. Any exception in this
                // block is logged and may leave a spotlight with no listener.
                canvas.addView(overlay);

                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Raw screen coordinates are always checked. Local coordinates are also
                        // accepted with an overlay root, since the hole was shifted into host
                        // coordinates there.
                        boolean tappedHole = hole.contains((int) event.getRawX(), (int) event.getRawY())
                                || (hasOverlay && hole.contains((int) event.getX(), (int) event.getY()));

                        if (tappedHole) {
                            hideOverlay();
                            CampaignController.getInstance().restartWalkthrough();
                            // A tap inside the hole removes the spotlight, restarts the
                            // walkthrough and returns false so the touch is not consumed. Touches
                            // elsewhere are consumed.
                            return false;
                        }
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void onStepMessage(StepsPromotion promotion, String message) {
        try {
            // Post-step actions only run while the walkthrough has no edited steps. A non-empty
            // message is handled as a start link. An empty one restarts the last promotion.
            if (promotion.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(message)) {
                    CampaignController.getInstance().handleSafeStartLink(message, promotion);
                } else {
                    CampaignController.getInstance().startWalkthrough((StepsPromotion) manager.getLastPromotion());
                }
            }
        } catch (Exception ex) {
            Logger.logError("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onItemSelected(Integer index) {
        // Clears campaigns and the spotlight, then replays from the chosen step and marks it in
        // the panel.
        dismissAllCampaigns();
        hideOverlay();
        bindStep(step, index);

        if (popup != null && popup instanceof EditingPanel) {
            ((EditingPanel) popup).selectStep(index);
        }
    }

    @Override
    public void onBroadcast(String action, Bundle data) {
        super.onBroadcast(action, data);
        switch (action) {
            // After a configuration change, the SWT panel is rebuilt with the current activity and
            // the current step reselected.
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {
                    if (step != null && step.getCls() == PromotionKinds.PromotionKind.SWT) {
                        popup = new EditingPanel(EventManager.getInstance().getCurrentActivity(), step, this);
                        ((EditingPanel) popup).selectStep(step.getCurrentStep().getStepUuid());
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
                break;

            case "walkme.sdk.IS_APP_FOREGROUND":
                // The default of true means a broadcast without the flag is treated as foreground
                // and leaves the panel visible.
                if (!data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
                    if (popup != null && popup.isShown()) {
                        popup.hide();
                    }
                }
                break;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // The spotlight is removed on unregister, so it does not outlive this presenter.
        hideOverlay();
    }

    @Override
    public void onPlayEnd(StepsPromotion promotion) { }

    @Override
    public void onItemActivated(Integer index) {
        dismissAllCampaigns();
        hideOverlay();
        // Activating a panel item opens recapture for that index, using it as both the position
        // and the insert index.
        navigateTo(new StepCaptureScreen(
                sdk, step, index, index, 1));
    }

    @Override
    public void onStart() {
        // A panel, when present, replaces the edit menu and sets the default bubble before it is
        // shown.
        if (popup != null) {
            publishEvent(BubbleStateFactory.createDefault());
            popup.show();
        } else {
            openEditMenu();
        }
    }

    @Override
    public void onStepReady(StepsPromotion promotion) {
        // A step that became ready resets the miss counter, so the not-found dialog can fire again
        // on a later step.
        missCount = 0;
        StepEntry entry = new StepEntry(promotion, false, true, false);
        StepEntry nextEntry = entry;

        // As in register, the panel takes over step selection, and the bubble gets a null entry.
        if (popup != null && popup instanceof EditingPanel) {
            ((EditingPanel) popup).selectStep(promotion.getCurrentStep().getStepUuid());
            nextEntry = null;
        }

        boolean menuVisible = popup != null && popup.isShown();

        if (menuVisible) {
            publishEvent(BubbleStateFactory.createDefault());
        } else {
            publishEvent(BubbleStateFactory.createSwtWalkthrough(nextEntry));
        }
    }

    @Override
    public void onStop() {
        // Does nothing unless the last promotion is a walkthrough. Otherwise it reports the
        // current step, then gives the bubble an entry positioned at the current miss count.
        WMPromotionObject seg = CampaignController.getInstance().getLastPromotion();
        if (seg == null || !seg.isWalkthrough()) {
            return;
        }

        StepsPromotion activeWt = (StepsPromotion) seg;

        try {
            JSONObject params = new JSONObject();
            params.put("action",                "wt_step_info");
            params.put("promotion_id",          seg.getPromotionId());
            params.put("promotion_revision_id", seg.getPromotionRevisionId());
            params.put("step_type",             activeWt.getCurrentStep().getStepType());
            params.put("step_idx",              activeWt.getCurrentStepId());
            params.put("origin",                "edit");
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        StepEntry entry = new StepEntry(activeWt, true, false, false);
        entry.setPosition(missCount);

        boolean menuVisible = popup != null && popup.isShown();

        if (menuVisible) {
            publishEvent(BubbleStateFactory.createDefault());
        } else {
            publishEvent(BubbleStateFactory.createSwtWalkthrough(entry));
        }
    }

    @Override
    public void onDiscardEdits() {
        // Clears campaigns before asking whether to save, then removes the spotlight.
        dismissAllCampaigns();
        showUnsavedEditsDialog();
        hideOverlay();
    }

    @Override
    public void onSaveEdits() {
        // Saving starts navigation to the save screen first, then clears campaigns and the
        // spotlight.
        saveEdits();
        dismissAllCampaigns();
        hideOverlay();
    }

    @Override
    public void onDismissed() {
        // A null entry tells the bubble that no step is selected once the panel closes.
        publishEvent(BubbleStateFactory.createSwtWalkthrough(null));
    }

    @Override
    public boolean hasActiveCampaign() {
        // A visible panel is hidden by this query itself and counts as an active campaign.
        // Otherwise the base class decides.
        if (popup != null && popup.isShown()) {
            popup.hide();
            return true;
        }
        return super.hasActiveCampaign();
    }
}
