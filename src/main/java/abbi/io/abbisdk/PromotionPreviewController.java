/*
 * Runs an in-app preview of one campaign in power mode and drives the floating bubble, the SWT
 * overlay and the admin dialogs around it. A preview starts in one of three ways: a
 * promotion-chosen broadcast, the refresh path, or the resume constructor. The refresh path runs
 * refreshWithLanguage, then refreshCampaign (which refetches), then the optional AutoSteps dialog,
 * then startPreview, which starts the campaign through CampaignController. Step callbacks from the
 * player (onStepChanged, onStepReady, onStepFinished) update a miss counter and the bubble state
 * through publishEvent, and may add a spotlight over a paused automated step. The promotion field,
 * overlay, startingStep, autoPause and stepFailCount are shared by all these paths, so each menu
 * action reads whatever the last preview left there.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Powermode preview controller
 */
public class PromotionPreviewController extends BaseCampaign implements StepPlayer.StepListener, BroadcastHub.BroadcastListener, Lifecycle, PreviewingView.PreviewingListener {

    /**
     * The campaign under preview. It is null after the bare constructor until a promotion-chosen
     * broadcast fills it, and refreshCampaign replaces it with a freshly fetched copy. Most menus,
     * tracking events and startPreview read it.
     */
    private WMPromotionObject promotion = null;
    /**
     * Campaign controller singleton captured at construction. The recapture, can't-find and
     * pending-capture dialogs and canEditWalkthrough ask it for the last started promotion, which
     * is not necessarily the promotion field.
     */
    private CampaignController promotionManager = CampaignController.getInstance();
    /**
     * Spotlight added by onStepFinished for a paused automated step. dismissHighlight removes it
     * and nulls it; refreshCampaign and unregister call that, so a refresh or teardown never
     * leaves one on screen.
     */
    private SpotlightView highlightView = null;
    /**
     * Overlay for SWT campaigns, built as a PreviewingView. While it is visible, bubble updates
     * publish the default state instead of a walkthrough entry, and hasActiveCampaign hides it
     * before anything else.
     */
    private ActionRow overlay;
    /**
     * Zero-based step to start from; null means the campaign's own initial step. It is set by the
     * Go to Step picker and by onItemSelected, and cleared by onRefreshCampaign when the last
     * started promotion has a different id.
     */
    private Integer startingStep = null;
    /**
     * Set in the AutoSteps dialog and copied by startPreview onto every step that has automation.
     * When true, those steps stay paused, so onStepFinished draws a spotlight for them.
     */
    private boolean autoPause = false;
    /**
     * Language display name to language code, from the last languages fetch; the language dialog
     * looks a code up by the tapped name.
     */
    private HashMap<String, String> languageMap;
    /**
     * Display name and code of the active translation language. register seeds them from app data
     * and the language dialog changes them; refreshWithLanguage fetches translations only when the
     * code is not empty.
     */
    private String selectedLanguage;
    private String languageCode;
    /**
     * Labels of the open preview menu. They are kept as a field so the click handler can turn the
     * tapped index back into its label, since the list changes with multi-language support and
     * edit rights.
     */
    private String[] menuItems;
    /**
     * Counts onStepChanged calls since the last finished step or preview start. The can't-find
     * dialog appears exactly when it reaches 20, and onStop passes the current count as the entry
     * position.
     */
    private int stepFailCount;

    /**
     * Creates a controller with no promotion. loadCampaigns navigates to one of these so it can
     * receive the promotion picked on the campaigns screen.
     */
    public PromotionPreviewController(PowerModeSession sdk) {
        super(sdk);
    }

    /**
     * Create a preview controller for a promotion (campaign root view)
     *
     * @param sdk
     * @param promotion promotion to create a preview for
     */
    public PromotionPreviewController(PowerModeSession sdk, StepsPromotion promotion) {
        this(sdk);
        this.promotion = promotion;
        // The main-active bubble state goes out before refreshCampaign(true), which refetches this
        // promotion and may ask for the AutoSteps mode before the preview starts.
        publishEvent(BubbleStateFactory.createMainActive());
        refreshCampaign(true);

    }

    /**
     * Create a preview controller for a resumed promotion
     *
     * @param sdk
     * @param promotion
     * @param stepIndex The index of the step being resumed
     */
    public PromotionPreviewController(PowerModeSession sdk, StepsPromotion promotion, int stepIndex) {
        this(sdk);
        this.promotion = promotion;
        // For SWT campaigns the overlay is built on the current activity at once. A resumed
        // preview skips the fetch and jumps straight to the given step through resumeStep.
        if (promotion.isSWT()){
            if (this.promotion != null) {
                Activity currentActivity = EventManager.getInstance().getCurrentActivity();
                this.overlay = new PreviewingView(currentActivity, promotion, this);
            }
        }
        // Listeners are registered before the walkthrough resumes, so the promotion's assets and
        // action links are collected before any step plays.
        registerPromotionListeners(promotion);
        resumeStep(promotion, stepIndex);
    }

    @Override
    public void register() {
        // The overlay listener and the walkthrough bubble are set up only when the base class
        // reports campaigns. While the promotions screen is the current activity, no walkthrough
        // bubble is published.
        super.register();
        if (this.getCampaigns() != null) {
            this.sdk.getOverlay().addListener(this);
            Activity currentActivity = EventManager.getInstance().getCurrentActivity();
            if (promotion != null && !(currentActivity instanceof WMPromotionsActivity)) {
                publishEvent(BubbleStateFactory.createWalkthrough(null));
            }
        }
        // The language name and code are reread from app data on every register, so a language
        // picked in an earlier preview gives way to the app's configured one.
        selectedLanguage = EventManager.getInstance().getAppData().getMultiLangName();
        languageCode = EventManager.getInstance().getAppData().getMultiLangUrl();

    }

    @Override
    public void onPlayStart(StepsPromotion stepsPromotion) {

    }

    @Override
    public void onPlayEnd(StepsPromotion stepsPromotion) {

    }

    @Override
    public void onStepChanged(StepsPromotion promo, PromotionStep2 nextStep) {
        // Each step change counts as a miss until onStepFinished resets the count. Example:
        // changes 1 to 19 only toggle the bubble. On the 20th, the bubble is hidden if the overlay
        // is hidden, and the can't-find dialog opens. The 21st and later return early with no
        // dialog and no bubble.
        stepFailCount++; // increment the step fail count

        // The bubble is only touched when the base class reports ready; otherwise the change is
        // just counted.
        if (isReady()) {
            if (!nextStep.isBasicStep()) {
                // step still awaits capture
                if (nextStep.getStepType() == 6) {
                    // The pending-capture dialog is posted to the main thread half a second later.
                    // Returning here skips the miss check, so such steps never open the can't-find
                    // dialog.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingCaptureDialog();
                        }
                    }, 500);
                    return;
                }
                if (stepFailCount >= 20) {
                    if (stepFailCount == 20) {
                        // in case the step fail looping
                        if (overlay == null || !overlay.isShown()) {
                            publishEvent(BubbleStateFactory.createToggle(false));
                        }
                        showCantFindStepDialog();
                    }
                    //don't show bubble icon after 20 retries
                    return;
                }
                // A visible overlay keeps the bubble hidden, both here for non-basic steps and
                // below for basic ones.
                if (overlay != null && overlay.isShown()) {
                    return;
                }
            } else if (overlay != null && overlay.isShown()) {
                return;
            }
            // Reached only while the overlay is hidden, for a basic step or for a non-basic step
            // under 20 misses.
            publishEvent(BubbleStateFactory.createToggle(true));
        }
    }

    @Override
    public void onStepFinished(StepsPromotion promo, PromotionStep2 lastStep, PromotionStep2 nextStep, ElementBinding binding) {
        // A finished step means its element was found, so the miss counter starts over.
        stepFailCount = 0; // reset the step fail count, because a step has been finished

        try {
            // Only a step whose automation is paused gets a spotlight; other steps pass through
            // with no UI change. Any exception during the layout work is logged and swallowed.
            if (nextStep.hasAutomation() && nextStep.isAutomationPaused()) {
                final Activity activity = EventManager.getInstance().getCurrentActivity();
                final Rect bounds = new Rect();
                // When the binding is active, the bounds are taken from the capture context's
                // element frame. Otherwise they are the bound view's visible rectangle in screen
                // coordinates.
                if (binding.isActive()) {
                    binding.getController().getCaptureContext().getElementInfo().getFrame().round(bounds);
                } else {
                    binding.getView().getGlobalVisibleRect(bounds);
                }

                final boolean hasNative = ViewUtils.hasNativeRoot();
                final ViewGroup root;
                if (hasNative) {
                    root = (ViewGroup) ViewUtils.getNativeRoot();
                    View element = ViewUtils.findMatchingView(binding.getView());

                    // we're using a trick to render in the native root view coordinates, by completely relying on it and maintaining its position
                    // for its child by substracting getLocationInWindow from its bounds. This is not good practice, but very convenient
                    int[] location = new int[2];
                    element.getLocationInWindow(location);
                    // Example: a rect spanning x 300 to 500, with the element at window x 100,
                    // becomes 200 to 400. Top and bottom shift by the y offset in the same way.
                    bounds.left -= location[0];
                    bounds.right -= location[0];
                    bounds.top -= location[1];
                    bounds.bottom -= location[1];

                    // With a native root, the spotlight is sized to the matched element. Without
                    // one, it is added to the content root and sized to that root's full width and
                    // height.
                    this.highlightView = new SpotlightView(activity, bounds, element.getWidth(), element.getHeight(), null, true);
                    this.highlightView.setLayoutParams(new RelativeLayout.LayoutParams(element.getWidth(), element.getHeight()));
                } else {
                    root = (ViewGroup) ViewUtils.getContentRoot(activity);
                    this.highlightView = new SpotlightView(activity, bounds, root.getWidth(), root.getHeight(), null, true);
                }

                // Added as the last child, so it draws above the root's other children.
                root.addView(this.highlightView);

                this.highlightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Swallow touches outside the bounds of the highlighted element
                        if (!bounds.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY()) && (!hasNative || !bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY()))) {
                            // A touch counts as inside when its raw screen point is in the bounds,
                            // or, with a native root, when its view-local point is. Both tests use
                            // the same shifted rect. Any other touch is consumed here and goes no
                            // further.
                            return true;
                        }

                        // A touch inside removes the spotlight and restarts the walkthrough.
                        // Returning false lets the same touch reach the views below.
                        dismissHighlight();
                        CampaignController.getInstance().restartWalkthrough();

                        return false;
                    }
                });
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onStepMessage(StepsPromotion promo, String message) {
        try {
            // Links and post actions run only for a plain preview; with any edited steps, nothing
            // happens. A non-empty message is handled as a start link, and an empty one as the
            // promotion's post actions, which needs a WMPromotionObject.
            if (promo.countEditedSteps() == 0) {
                // not preview with edited steps
                if (!TextUtils.isEmpty(message)) {
                    // link handler
                    CampaignController.getInstance().handleSafeStartLink(message, promo);
                } else {
                    // action handler
                    CampaignController.getInstance().handlePostActions((WMPromotionObject) promo);
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to handle post actions: "  + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStepReady(StepsPromotion stepsPromotion) {
        // The entry never offers stop here; its overlay eligibility comes from isOverlayEligible.
        final StepEntry entry = new StepEntry(stepsPromotion, false, isOverlayEligible(stepsPromotion), false);
        if (overlay != null && overlay instanceof PreviewingView) {
            ((PreviewingView) overlay).setStepUuid(stepsPromotion.getCurrentStep().getStepUuid());
        }
        // With no visible overlay, the bubble is first toggled off. The final state is posted to
        // run on a later pass of the main loop, after the toggle.
        if (overlay == null || !overlay.isShown()) {
            publishEvent(BubbleStateFactory.createToggle(false));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                publishEvent(overlay != null && overlay.isShown() ? BubbleStateFactory.createDefault() : BubbleStateFactory.createWalkthrough(entry));
            }
        });
    }

    /**
     * Restarts the host app. The launch intent, with CLEAR_TOP, is set on an alarm 100 ms ahead;
     * then every activity of the task affinity is finished and the process exits. Nothing happens
     * for a null activity, package manager or launch intent, and exceptions are logged.
     */
    public void resetAppForSimulate(Activity activity) {
        if (activity != null) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                if (packageManager != null) {
                    Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT cancels any pending intent already held under the
                        // same request code before this one is created.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        // The alarm has to be set before exit(0), since nothing in this process
                        // runs after it.
                        activity.finishAffinity();
                        Runtime.getRuntime().exit(0);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Error reset app for simulate: " + e.getMessage());
            }
        }
    }

    @Override
    public void onItemSelected(Integer position) {
        // The overlay's pick becomes the starting step, and the refresh then starts the preview
        // there.
        this.startingStep = position;
        refreshWithLanguage();
    }

    @Override
    public void onBroadcast(String topic, Bundle bundle) {
        // The base class handles the broadcast first. Every topic below runs inside one try, so a
        // malformed bundle is logged, not thrown.
        super.onBroadcast(topic, bundle);
        try {
            switch (topic) {
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    final int currentState = bundle.getInt("state");
                    final long[] promotions = bundle.getLongArray("promotions");
                    final long[] goals = bundle.getLongArray("goals");
                    // State 1 previews exactly one chosen promotion, and state 2 simulates with
                    // all chosen promotions and goals. Any other state, or a state-1 choice of
                    // several promotions, does nothing.
                    if (currentState == 1) {
                        if (promotions != null && promotions.length == 1) {
                            // Without dynamic promotions the choice is dropped and no bubble state
                            // changes.
                            if (PromotionManager.getInstance().getDynamicPromotions() == null) {
                                break;
                            }
                            final Runnable currentSelected = new Runnable() {
                                @Override
                                public void run() {
                                    // The lookup by id happens inside the runnable, 500 ms after
                                    // the main-active bubble is published. If the lookup misses,
                                    // the tracking event is still sent and the runnable then
                                    // stops.
                                    PromotionPreviewController.this.promotion = PromotionStore.getInstance().findPromotion(promotions[0]);
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "preview_selected");
                                        if (promotion != null) {
                                            jsonObject.put("promotion_id", promotion.getPromotionId());
                                            jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                                            jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                        }
                                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                                    } catch (Exception e) {
                                        Logger.logError(e.getMessage());
                                    }
                                    if (PromotionPreviewController.this.promotion == null) {
                                        return;
                                    }
                                    // Campaigns with auto steps ask for the AutoSteps mode first,
                                    // with no Cancel option. Others start at once; both paths
                                    // start with stop disabled.
                                    if (PromotionPreviewController.this.promotion.isCampaignHasAutoSteps()) {
                                        showAutoStepsDialog(false);
                                    } else {
                                        startPreview(promotion, false);
                                    }
                                }
                            };
                            publishEvent(BubbleStateFactory.createMainActive());
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(currentSelected, 500);
                        }
                    } else if (currentState == 2) { //simulate
                        final Runnable startSimulate = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("action", "start_simulate");
                                    jsonObject.put("num_of_promotions", promotions.length);
                                    jsonObject.put("num_of_available_promotions", PromotionStore.getInstance().getPromotions().size());
                                    jsonObject.put("num_of_goals", goals.length);
                                    jsonObject.put("num_of_available_goals", PromotionStore.getInstance().getSecondaryItems().size());
                                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                                } catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                }
                                // Each id is followed by a comma; for example, ids 12 and 34
                                // become "12,34,". A null array stores an empty string. Both lists
                                // are saved before the simulate dialog opens.
                                StringBuilder ids = new StringBuilder();
                                if (promotions != null) {
                                    for (long id : promotions) {
                                        ids.append(id).append(",");
                                    }
                                }
                                saveSimulatePromotions(ids.toString());

                                StringBuilder goalsIds = new StringBuilder();
                                if (goals != null) {
                                    for (long id : goals) {
                                        goalsIds.append(id).append(",");
                                    }
                                }
                                saveSimulateGoals(goalsIds.toString());
                                showSimulateDialog();
                            }
                        };

                        Handler handler = new Handler();
                        handler.postDelayed(startSimulate, 500);

                    }
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        final int state = bundle.getInt("state");
                        JSONObject jsonObject = new JSONObject();
                        // State 1 reports a preview screen exit and any other state a simulate
                        // exit. Either way, control passes to the power mode menu.
                        jsonObject.put("action", state == 1 ? "preview_screen_exit" : "simulate_screen_exit");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    navigateTo(new PowerModeMenu(sdk));
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    long promotionId = bundle.getLong("walkme.sdk.PROMOTION_ID");
                    // A zero id is ignored. Unknown or non-walkthrough shoutouts publish a
                    // walkthrough bubble with no entry. Walkthroughs register this controller as
                    // step listener and publish an entry with stop enabled. In both cases a
                    // visible overlay makes the default state win.
                    if (promotionId != 0) {
                        WMPromotionObject shoutoutPromotion = PromotionStore.getInstance().findPromotion(promotionId);
                        StepEntry stepEntry;
                        if (shoutoutPromotion == null || !shoutoutPromotion.isWalkthrough()) {
                            stepEntry = null;
                            if (overlay != null && overlay.isShown()) {
                                publishEvent(BubbleStateFactory.createDefault());
                            } else {
                                publishEvent(BubbleStateFactory.createWalkthrough(stepEntry));
                            }
                        } else {
                            if(overlay != null && (overlay instanceof PreviewingView) && shoutoutPromotion instanceof StepsPromotion)
                                ((PreviewingView)overlay).setStepUuid(((StepsPromotion)shoutoutPromotion).getCurrentStep().getStepUuid());
                            CampaignController.getInstance().addStepListener(this);
                            StepsPromotion stepsPromotion = (StepsPromotion) shoutoutPromotion;
                            stepEntry = new StepEntry(stepsPromotion, false, isOverlayEligible(stepsPromotion), true);
                            if (overlay != null && overlay.isShown()) {
                                publishEvent(BubbleStateFactory.createDefault());
                            } else {
                                publishEvent(BubbleStateFactory.createWalkthrough(stepEntry));
                            }
                        }
                        // A found promotion whose events data reports connected is also handed to
                        // the PreviewingView overlay.
                        if(shoutoutPromotion != null && shoutoutPromotion.getPromotionEventsData().isConnected() && overlay != null && overlay instanceof PreviewingView) ((PreviewingView)overlay).setConnectedPromotion(shoutoutPromotion);
                    }
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND":
                    // A missing flag reads as foreground, so only an explicit false hides the
                    // overlay.
                    if (!bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
                        if (overlay != null && overlay.isShown()) {
                            overlay.hide();
                        }
                    }
                    break;
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    try{

                        // Only an SWT preview that has an overlay re-lays it out on a
                        // configuration change; the indented call below runs after the if, still
                        // inside the try.
                        if (this.overlay == null || this.promotion == null || this.promotion.getCls() != PromotionKinds.PromotionKind.SWT)
                            break;
                            this.overlay.updateLayoutForOrientation();

                    }catch (Exception ex){
                        Logger.logError(ex.getMessage());
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // The base class unregisters first. Then any spotlight is removed and translations are
        // reloaded from the stored TRANSLATION_DATA config, replacing any loaded for a previewed
        // language.
        dismissHighlight();
        if (ConfigStore.getInstance().getString("TRANSLATION_DATA") != null) {
            TranslationManager.getInstance().loadTranslations(ConfigStore.getInstance().getString("TRANSLATION_DATA"));
        }
    }

    @Override
    public void onPreviewAnother() {
        // Called from the overlay; it leads to the same campaigns screen as the menu entry.
        backToCampaigns();
    }

    @Override
    public void onItemActivated(Integer position) {
        // The overlay's edit request goes straight to the edit flow, without the menu's tracking
        // event.
        startEditFlow();
    }

    @Override
    public void onStart() {
        // The promotions screen is left alone. SWT campaigns show the overlay, creating it on the
        // current activity if needed, with the default bubble. Every other kind opens the preview
        // menu.
        Activity root = EventManager.getInstance().getCurrentActivity();
        boolean isWmPromotionActivity = root instanceof WMPromotionsActivity;
        if (isWmPromotionActivity) {
            return;
        }
        if (promotion != null && promotion.getCls() == PromotionKinds.PromotionKind.SWT) {
            publishEvent(BubbleStateFactory.createDefault());
            if (overlay == null) {
                Activity currentActivity = EventManager.getInstance().getCurrentActivity();
                this.overlay = new PreviewingView(currentActivity, promotion, this);
            }
            overlay.show();
        }else{
            showPreviewMenu();
        }
    }

    @Override
    public void onStop() {
        // Reads the last started promotion, not the promotion field. For walkthroughs it reports
        // the current step, then publishes an entry with stop enabled whose position is the
        // current miss count.
        CampaignController promotionManager = CampaignController.getInstance();
        WMPromotionObject promotion = promotionManager.getLastPromotion();
        if (promotion != null && promotion.isWalkthrough()) {
            StepsPromotion stepsPromotion = (StepsPromotion) promotion;
            // WT promotion, swap with a step entry
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "wt_step_info");
                jsonObject.put("promotion_id", promotion.getPromotionId());
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                jsonObject.put("step_type", stepsPromotion.getCurrentStep().getStepType());
                jsonObject.put("step_idx", stepsPromotion.getCurrentStepId());
                jsonObject.put("origin", "preview");
                PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            StepEntry entry = new StepEntry(stepsPromotion, true, isOverlayEligible(stepsPromotion), false);
            entry.setPosition(stepFailCount);
            publishEvent(BubbleStateFactory.createWalkthrough(entry));
        }
    }

    @Override
    public void onRefreshCampaign() {
        //refresh selected promotion
        if (promotion != null && CampaignController.getInstance().getLastPromotion() != null && promotion.getPromotionId() != CampaignController.getInstance().getLastPromotion().getPromotionId()) {
            this.startingStep = null;
        }
        refreshWithLanguage();
    }

    @Override
    public void onStopPreview() {
        stopPreview();
    }

    @Override
    public void onDismissed() {
        if (overlay != null && overlay.isShown()) {
            publishEvent(BubbleStateFactory.createDefault());
        } else {
            publishEvent(BubbleStateFactory.createWalkthrough(null));
        }
    }

    @Override
    public boolean hasActiveCampaign() {
        // A visible overlay is hidden, and the call reports true as if a campaign were active.
        // Otherwise the base class answers.
        if (overlay != null && overlay.isShown()) {
            overlay.hide();
            return true;
        } else {
            return super.hasActiveCampaign();
        }
    }

    @Override
    public void onChangeLanguage() {
        showLanguageDialog();
    }

    /**
     * Sends an open-menu event, then shows the preview menu built from edit rights and language
     * support. Each tap dispatches on the tapped label.
     */
    private void showPreviewMenu() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "open_preview_menu");
            if (promotion != null) {
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                if (promotion.isWalkthrough()) {
                    jsonObject.put("wt_edit_available", canEditWalkthrough());
                }
            }
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        try {
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            boolean isMultiLanguage = EventManager.getInstance().getAppData().isMultiLanguageEnabled();
            if (isMultiLanguage) {
                // There are four variants: with or without edit, and with or without Change
                // Language. The refresh label shows the one-based starting step; for example,
                // startingStep 2 reads "Refresh Campaign (step 3)".
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + ((startingStep != null) ? " (step " + ((startingStep) + 1) + ")" : ""), "Go to Step", "Change Language", "Preview Another Campaign", "Stop Preview"};
            } else {
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + ((startingStep != null) ? " (step " + ((startingStep) + 1) + ")" : ""), "Go to Step", "Preview Another Campaign", "Stop Preview"};
            }
            // Without edit rights, the lists drop both Edit Walk-Thru and Go to Step.
            if (!canEditWalkthrough()) {
                if (EventManager.getInstance().getAppData().isMultiLanguageEnabled()) {
                    menuItems = new String[]{"Refresh Campaign" + ((startingStep != null) ? " (step " + ((startingStep) + 1) + ")" : ""), "Change Language", "Preview Another Campaign", "Stop Preview"};
                } else {
                    menuItems = new String[]{"Refresh Campaign" + ((startingStep != null) ? " (step " + ((startingStep) + 1) + ")" : ""), "Preview Another Campaign", "Stop Preview"};
                }
            }
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The tapped label is matched directly. Only the refresh label varies, so
                        // it is caught in the default branch by its prefix. The dialog is
                        // dismissed after any branch runs.
                        switch (menuItems[which]) {
                            case "Edit Walk-Thru":
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("action", "edit_wt");
                                    if (promotion != null && promotion.isWalkthrough()) {
                                        StepsPromotion stepsPromotion = (StepsPromotion) promotion;
                                        jsonObject.put("promotion_id", stepsPromotion.getPromotionId());
                                        jsonObject.put("promotion_revision_id", stepsPromotion.getPromotionRevisionId());
                                        jsonObject.put("step_idx", stepsPromotion.getCurrentStepId());
                                        jsonObject.put("origin", "preview_menu");
                                    }
                                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                                } catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                }
                                startEditFlow();
                                break;
                            case "Go to Step":
                                showGoToStepDialog();
                                break;
                            case "Preview Another Campaign":
                                Logger.logDebug("showSelectAdminActionDialog - Back to Campaigns");
                                backToCampaigns();
                                break;
                            case "Change Language":
                                Logger.logDebug("Change Language");
                                showLanguageDialog();
                                break;
                            case "Stop Preview":
                                stopPreview();
                                break;
                            default:
                                if (menuItems[which].startsWith("Refresh Campaign")) {
                                    Logger.logDebug("showSelectAdminActionDialog - Refresh campaign");
                                    refreshWithLanguage();
                                }
                                break;
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The message describes the promotion field, for example its quoted name and step
            // position.
            showStyledDialog(builder, "Preview", describePromotion(promotion));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Clears running campaigns and sets the simple bubble before the fetch, which later opens the
     * campaigns screen.
     */
    private void backToCampaigns() {
        dismissAllCampaigns();
        publishEvent(BubbleStateFactory.createSimple());
        loadCampaigns();
    }

    /**
     * Tracks the stop, then dismisses every campaign and hands control to the power mode menu; the
     * overlay and spotlight are left to unregister.
     */
    private void stopPreview() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "stop_preview");
            if (promotion != null) {
                jsonObject.put("promotion_id", promotion.getPromotionId());
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        Logger.logDebug("Stop preview");
        dismissAllCampaigns();
        navigateTo(new PowerModeMenu(sdk));
    }

    private void refreshWithLanguage() {
        try {
            // Translations are fetched only when multi-language is on and a language code is set.
            // Success loads them first. Failure, exceptions and the no-language path go straight
            // on, and each path ends in refreshCampaign(true).
            if (EventManager.getInstance().getAppData().isMultiLanguageEnabled() && !TextUtils.isEmpty(languageCode)) {
                EventTracker.getInstance().getAppLanguages(languageCode, new ResponseCallback() {
                    @Override
                    public void onFailure(JSONObject response) {
                        Logger.logError("Fetching multi language map - httpCallCompletedWithError");
                        refreshCampaign(true);
                    }

                    @Override
                    public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                        Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                        if (response != null) {
                            TranslationManager.getInstance().loadTranslations(response);
                        }
                        refreshCampaign(true);
                    }
                });
            } else {
                refreshCampaign(true);
            }
        } catch (Exception e) {
            Logger.logError("failed to get language anf refresh campaign");
            refreshCampaign(true);
        }
    }

    /**
     * Works only for StepsPromotion. The picker runs from 1 to the step count without wrapping,
     * and FOCUS_BLOCK_DESCENDANTS keeps its text field from taking keyboard input.
     */
    private void showGoToStepDialog() {
        try {
            if (this.promotion instanceof StepsPromotion) {
                final Activity activity = EventManager.getInstance().getCurrentActivity();
                final NumberPicker picker = new NumberPicker(activity);
                picker.setMaxValue(((StepsPromotion)this.promotion).getStepCount());
                picker.setMinValue(1);
                picker.setWrapSelectorWheel(false);
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                tintStepPicker(picker);

                FrameLayout layout = new FrameLayout(activity);
                // The width is parsed from "200px" by ViewUtils, and the picker is centred in the
                // frame.
                layout.addView(picker, new FrameLayout.LayoutParams(ViewUtils.parseDimension("width", "200px", 1), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
                builder.setView(layout);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The picker is one-based and startingStep is zero-based, so choosing
                            // 3 stores 2. refreshCampaign(false) then skips the AutoSteps
                            // question.
                            PromotionPreviewController.this.startingStep = picker.getValue() - 1;
                            refreshCampaign(false);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                showStyledDialog(builder, "Go to Step", null);
            }
        } catch (Exception e) {
            Logger.logError("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    private void showLanguageDialog() {
        try {
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            PromotionApi promotionApi = new PromotionApi();
            // The languages list comes from the API with the session's api and auth keys. Both
            // callbacks post to the main thread before touching dialogs.
            promotionApi.getLanguages(sdk.getStore().getApiKey(), sdk.getStore().getAuthKey(), new PromotionApi.LanguagesCallback() {
                @Override
                public void onError() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Failed to get languages");
                        }
                    });
                }

                @Override
                public void onLanguages(final HashMap<String, String> languages) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            languageMap = languages;
                            // Rows follow the map's key order. The selected language is tinted in
                            // the primary colour so it stands out.
                            final SpannableString[] strings = new SpannableString[languageMap.size()];
                            int index = 0;
                            for (String key : languageMap.keySet()) {
                                strings[index] = new SpannableString(key);
                                if (key.equals(selectedLanguage)) {
                                    strings[index].setSpan(new ForegroundColorSpan(Color.parseColor(UiConstants.primaryColor)), 0, strings[index].length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                index++;
                            }
                            builder.setItems(strings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The tapped name is looked up in languageMap for its
                                        // code. The campaign refreshes only after the translations
                                        // load successfully; a failure just logs and leaves the
                                        // preview as it was.
                                        languageCode = languageMap.get(strings[which].toString());
                                        selectedLanguage = strings[which].toString();
                                        EventTracker.getInstance().getAppLanguages(languageCode, new ResponseCallback() {
                                            @Override
                                            public void onFailure(JSONObject response) {
                                                Logger.logError("Fetching multi language map - httpCallCompletedWithError");
                                            }

                                            @Override
                                            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                                                Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                                                if (response != null) {
                                                    TranslationManager.getInstance().loadTranslations(response);
                                                }
                                                refreshCampaign(false);
                                            }
                                        });
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Logger.logError(e.getMessage());
                                    }
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            showStyledDialog(builder, "Change Language", null);
                        }
                    });

                }
            });
        } catch (Exception e) {
            Logger.logError("");
        }
    }

    /**
     * Stored under the WalkMeUser scope; the Cancel path of the simulate dialog removes this value
     * again, along with the goals list.
     */
    private void saveSimulatePromotions(String ids) {
        PromoStore.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", ids);
    }

    private void saveSimulateGoals(String ids) {
        PromoStore.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", ids);
    }

    private void showSimulateDialog() {
        try {
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builder.setItems(new String[]{"Simulate as new user", "Simulate my past activity"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "simulate_as_new_user");
                                PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                            Logger.logDebug("Simulate as new user");
                            // "Simulate as new user" writes a fresh random device id, prefixed
                            // simulate_, then restarts the app 150 ms later.
                            String newToken = "simulate_" + UUID.randomUUID().toString();
                            PromoStore.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", newToken);
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetAppForSimulate(EventManager.getInstance().getCurrentActivity());
                                }
                            },150);

                            break;
                        case 1:
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "simulate_past_activity");
                                PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                            Logger.logDebug("Simulate my past activity");
                            // "Simulate my past activity" restarts at once without writing a new
                            // device id.
                            resetAppForSimulate(EventManager.getInstance().getCurrentActivity());
                            break;
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "cancel_simulate");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    // Cancelling removes both saved id lists and the stored goal names, then
                    // returns to the power mode menu.
                    PromoStore.getInstance().removeDefault("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    PromoStore.getInstance().removeDefault("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    PromoStore.getInstance().clearGoalNames();
                    dialog.dismiss();
                    navigateTo(new PowerModeMenu(sdk));
                }
            });

            showStyledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * The choice sets autoPause and starts the preview. When cancelable is false there is no
     * Cancel button, so a mode must be picked. The same flag is passed on as isStopEnabled.
     */
    private void showAutoStepsDialog(final boolean cancelable) {
        try {
            final Activity activity = EventManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builder.setItems(new String[]{"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            autoPause = false;
                            break;
                        case 1:
                            autoPause = true;
                            break;
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("action", autoPause ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                        json.put("promotion_id", promotion.getPromotionId());
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    dialog.dismiss();
                    startPreview(promotion, cancelable);
                }
            });
            if (cancelable) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            showStyledDialog(builder, "Choose AutoSteps preview mode", "");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    /**
     * Callers pass the promotion field, so the parameter and this.promotion are the same object
     * here. The SWT check and the step loop read the field.
     */
    private void startPreview(WMPromotionObject promotion, boolean isStopEnabled) {
        boolean started;
        if (this.promotion.getCls() == PromotionKinds.PromotionKind.SWT) {
            try {
                Activity currentActivity = EventManager.getInstance().getCurrentActivity();
                this.overlay = new PreviewingView(currentActivity, promotion, this);

                // A non-null starting step is handed to the new overlay, which begins from it.
                if(null != this.startingStep)
                    ((PreviewingView) this.overlay).setStartingStep(this.startingStep);

            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }
        // A new preview starts with no misses.
        stepFailCount = 0; //reset the step fail count
        //register promotion
        registerPromotionListeners(promotion);

        if (promotion instanceof StepsPromotion) {
            // Every automated step takes the current autoPause choice before the campaign starts.
            for (PromotionStep2 step : ((StepsPromotion) this.promotion).getSteps()) {
                if (step.hasAutomation()) {
                    step.setAutomationPaused(autoPause);
                }
            }
        }

        // SWT walkthroughs start at startingStep, or at their initial step id when it is null.
        // Other walkthroughs with a starting step start there. Everything else goes through
        // startPromotion with its event source; for example, a non-SWT walkthrough with
        // startingStep null uses startPromotion.
        if (promotion instanceof StepsPromotion && promotion.isSWT()) {
            StepsPromotion steps = (StepsPromotion) promotion;
            Integer lastStepId = this.startingStep == null ? steps.getInitialStepId() : this.startingStep;
            started = CampaignController.getInstance().startWalkthroughAt(steps, lastStepId);
        } else if (promotion instanceof StepsPromotion && this.startingStep != null) {
            StepsPromotion steps = (StepsPromotion) promotion;
            started = CampaignController.getInstance().startWalkthroughAt(steps, this.startingStep);
        } else {
            started = CampaignController.getInstance().startPromotion(promotion, promotion.getPromotionEventsData().getSource());
        }

        StepEntry entry = null;

        if (promotion.isWalkthrough()) {
            StepsPromotion stepsPromotion = (StepsPromotion) promotion;

            // If a walkthrough did not start, it is restarted once from the initial step id (SWT)
            // or from step 0.
            if (!started) {
                if (stepsPromotion.isSWT()) {
                    CampaignController.getInstance().startWalkthroughAt(stepsPromotion, stepsPromotion.getInitialStepId());
                } else {
                    CampaignController.getInstance().startWalkthroughAt(stepsPromotion, 0);
                }
            }

            // The entry carries isStopEnabled. The step listener is added only for walkthroughs,
            // after the start call.
            entry = new StepEntry(stepsPromotion, false, isOverlayEligible(stepsPromotion), isStopEnabled);
            CampaignController.getInstance().addStepListener(this);
        }
        // find out if also the overlay is shown
        if (overlay != null && overlay.isShown()) {
            publishEvent(BubbleStateFactory.createDefault());
        } else {
            publishEvent(BubbleStateFactory.createWalkthrough(entry));
        }
    }

    /**
     * Recapture mode 1 uses the same index as both the step and the target. Campaigns are
     * dismissed before the capture screen takes over.
     */
    private void captureStep(int stepId) {
        dismissAllCampaigns();
        navigateTo(new StepCaptureScreen(sdk, (StepsPromotion) this.promotion, stepId, stepId, 1));
    }

    /**
     * With a session, an active walkthrough first shows the published warning, and having no
     * pending edits shows the edit warning. Both warnings lead on to the recapture dialog when
     * confirmed. Otherwise it goes there directly.
     */
    private void startEditFlow() {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        if (this.sdk != null) {
            if (isWalkthroughActive()) {
                showPublishedWarning(activity);
                return;
            } else if (!this.sdk.getStore().hasPendingEdits()) {
                showEditWarning(activity);
                return;
            }
        }
        showRecaptureDialog(activity);
    }

    /**
     * The last started promotion must be a StepsPromotion. The title shows its one-based step, and
     * the message shows the step's screen filter and element label.
     */
    private void showCantFindStepDialog() {
        final Context context = EventManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("Can't Find Step - " + (((StepsPromotion) promotionManager.getLastPromotion()).getCurrentStepId() + 1));

        PromotionStep2 step = ((StepsPromotion) promotionManager.getLastPromotion()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Screen: " + step.getFilterView() + "\nText: " + step.getElement().getLabel());
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "step_cant_be_found");
            if (promotion != null) {
                jsonObject.put("promotion_id", promotion.getPromotionId());
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                jsonObject.put("wt_edit_available", canEditWalkthrough());
            }
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // The edit button appears only with edit rights. It follows the same checks as
        // startEditFlow, with its own tracking origin.
        if (canEditWalkthrough()) {
            builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "edit_wt");
                        if (promotion != null && promotion.isWalkthrough()) {
                            StepsPromotion stepsPromotion = (StepsPromotion) promotion;
                            jsonObject.put("promotion_id", stepsPromotion.getPromotionId());
                            jsonObject.put("promotion_revision_id", stepsPromotion.getPromotionRevisionId());
                            jsonObject.put("step_idx", stepsPromotion.getCurrentStepId());
                            jsonObject.put("origin", "cant_find_step_dialog");
                        }
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    if (sdk != null) {
                        if (isWalkthroughActive()) {
                            showPublishedWarning(context);
                            return;
                        } else if (!sdk.getStore().hasPendingEdits()) {
                            showEditWarning(context);
                            return;
                        }
                    }
                    showRecaptureDialog(context);
                }
            });
        }
        // The empty listener still adds the button; the AlertDialog dismisses itself when the
        // button is pressed.
        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        showStyledDialog(builder);
    }

    private void showErrorDialog(String title) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        builder.setTitle(title);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showStyledDialog(builder);
    }

    /**
     * Opened for a step awaiting capture; reads the current step of the last started promotion,
     * which must be a StepsPromotion.
     */
    private void showPendingCaptureDialog() {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        builder.setTitle("This Step is Pending Capture");

        PromotionStep2 step = ((StepsPromotion) promotionManager.getLastPromotion()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Capture an element for the step with text <<" + step.getElement().getLabel() + ">>");
        }
        if (canEditWalkthrough()) {
            // The step index is read when the dialog is built, so Capture targets that step even
            // if the walkthrough moves on meanwhile.
            final Integer stepId = ((StepsPromotion) promotionManager.getLastPromotion()).getCurrentStepId();
            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Unlike captureStep, this navigates first and dismisses campaigns afterwards.
                    navigateTo(new StepCaptureScreen(sdk, (StepsPromotion) promotion, stepId, stepId, 1));
                    dismissAllCampaigns();
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        showStyledDialog(builder);
    }

    /**
     * Shown when there are no pending edits. "Got it" sets the store's app-in-background flag
     * before moving on to the recapture dialog.
     */
    private void showEditWarning(Context context) {
        final Context theContext = context;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("Edit with Caution!");
        builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    sdk.getStore().setAppInBackground(true);
                    dialog.dismiss();
                    showRecaptureDialog(theContext);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
        // Posted to the main looper so it can be raised from dialog callbacks and other threads
        // alike.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Warn that edits to this published walkthrough reach end users once saved
     *
     * @param context
     */
    private void showPublishedWarning(Context context) {
        final Context theContext = context;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("This Walk-Thru is published.");
        builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        // OK goes on to the recapture dialog; Cancel only closes.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            showRecaptureDialog(theContext);
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }

                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    /**
     * Needs a session. All promotions are fetched (a null id means no filter) and stored. On the
     * main thread the campaigns screen opens with activity_state 1, and a fresh controller without
     * a promotion takes over.
     */
    private void loadCampaigns() {
        if (sdk == null)
            return;
        PromotionApi promotionApi = new PromotionApi();
        promotionApi.getPromotions(null, sdk.getStore().getApiKey(), sdk.getStore().getAuthKey(), new PromotionApi.PromotionsCallback() {
            @Override
            public void onPromotions(final ArrayList<WMPromotionObject> promotions) {
                PromotionStore.getInstance().setPromotions(promotions);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = EventManager.getInstance().getCurrentActivity();
                        Intent intent = new Intent(context, WMPromotionsActivity.class);
                        intent.putExtra("activity_state", 1);
                        context.startActivity(intent);
                        navigateTo(new PromotionPreviewController(sdk));
                    }
                });
            }

            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get campaigns");
                    }
                });
            }
        });

        // Labels are fetched in parallel and stored as tips; a failure is ignored.
        promotionApi.getLabels(sdk.getStore().getApiKey(), sdk.getStore().getAuthKey(), new PromotionApi.LabelsCallback() {
            @Override
            public void onLabels(ArrayList<CampaignLabel> labels) {
                PromotionStore.getInstance().setTips(labels);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Jumps the walkthrough straight to the given step, with no fetch or AutoSteps question.
     */
    private void resumeStep(StepsPromotion promo, int stepId) {
        CampaignController.getInstance().startWalkthroughAt(promo, stepId);
    }

    /**
     * Needs a session, and the promotion field must be set, since its id filters the fetch.
     * Running campaigns and the spotlight are cleared, and a loader shows until the answer
     * arrives.
     */
    private void refreshCampaign(final boolean isAutoStart) {
        if (sdk == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "refresh_campaign");
            if (promotion != null) {
                jsonObject.put("promotion_id", promotion.getPromotionId());
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, jsonObject);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        dismissAllCampaigns();
        dismissHighlight();
        PromotionApi promotionApi = new PromotionApi();
        addLoaderFragment();
        promotionApi.getPromotions(String.valueOf(promotion.getPromotionId()), sdk.getStore().getApiKey(), sdk.getStore().getAuthKey(), new PromotionApi.PromotionsCallback() {
            @Override
            public void onPromotions(ArrayList<WMPromotionObject> promotions) {
                removeLoaderFragment();
                // The copy with the matching id replaces the field and the store entry. If none
                // matches, the old copy is kept and the store is not updated.
                for (WMPromotionObject promotion : promotions) {
                    if (promotion.getPromotionId() == PromotionPreviewController.this.promotion.getPromotionId()) {
                        PromotionStore.getInstance().updatePromotion(promotion);
                        PromotionPreviewController.this.promotion = promotion;
                        break;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop variable is out of scope here, so this reads the field. The
                        // AutoSteps question is asked only on auto-start, and either path starts
                        // with stop enabled.
                        if (promotion.isCampaignHasAutoSteps() && isAutoStart) {
                            showAutoStepsDialog(true);
                        } else {
                            startPreview(promotion, true);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                // The loader is removed on the error path too, before the error dialog.
                removeLoaderFragment();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get campaigns list");
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a last started promotion, which must be a StepsPromotion.
     */
    private void showRecaptureDialog(Context context) {
        // if the last promotion is null we don't want to show this menu
        if (promotionManager.getLastPromotion() == null)
            return;

        // index of the current step
        final int stepIndex = ((StepsPromotion) promotionManager.getLastPromotion()).getCurrentStepId();

        // SWT promotions can only recapture the current step
        if (promotionManager.getLastPromotion().isSWT()) {
            // SWT campaigns skip the menu and recapture the current step directly.
            captureStep(stepIndex);
        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);

            String[] array = {"Recapture step", "Add step before", "Add step after"};
            if (!promotionManager.getLastPromotion().isCurrentStepWT()) {
                // When the current step is not a WT step, "Recapture step" is dropped, leaving
                // "Add step before" and "Add step after".
                array = Arrays.copyOfRange(array, 1, 3);
            }

            final String[] actions = array;

            builder.setItems(actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        int stepOrModeIndex = stepIndex;

                        int mode = 0;
                        if (!promotionManager.getLastPromotion().isCurrentStepWT()) {
                            // Shifts the index back to the full list. Example: in the trimmed
                            // list, index 0 becomes 1, meaning add before, mode 2.
                            which++; // no recapture option
                        }
                        switch (which) {
                            case 0:
                                mode = 1;
                                Logger.logDebug("Recapture step");
                                break;
                            case 1:
                                mode = 2;
                                Logger.logDebug("Add step before");
                                break;
                            case 2:
                                mode = 3;
                                // Add after targets the next index; for example, current step 4
                                // gives target 5 with mode 3.
                                stepOrModeIndex++;
                                Logger.logDebug("Add step after");
                                break;
                        }

                        dialog.dismiss();
                        StepCaptureScreen captureScreen;
                        // An SWT promotion is always captured in mode 1 on its own step, whatever
                        // row was picked.
                        if (promotionManager.getLastPromotion().isSWT()) {
                            captureScreen = new StepCaptureScreen(sdk, (StepsPromotion) promotion, stepIndex, stepIndex, 1);
                        } else {
                            captureScreen = new StepCaptureScreen(sdk, (StepsPromotion) promotion, stepIndex, stepOrModeIndex, mode);
                        }
                        navigateTo(captureScreen);
                        dismissAllCampaigns();
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showStyledDialog(builder, "Edit", describePromotion(promotion));
                }
            });
        }

    }

    /**
     * True only when the given promotion is non-null and not SWT, and the previewed promotion is
     * unset or not SWT. For example, a non-SWT walkthrough inside an SWT preview gets false.
     */
    private boolean isOverlayEligible(StepsPromotion promotion) {

        if (promotion != null && promotion.getCls() != PromotionKinds.PromotionKind.SWT) {
            if (this.promotion == null || this.promotion.getCls() != PromotionKinds.PromotionKind.SWT) {
                return true;
            }
        }

        return false;
    }

    /**
     * Seeds a set with the promotion's own id. When dynamic promotions exist, its assets and
     * action links are collected into that set as well.
     */
    private void registerPromotionListeners(WMPromotionObject promotion) {
        Set<Long> promotionIds = new HashSet<>();
        promotionIds.add(promotion.getPromotionId());
        if(PromotionManager.getInstance().getDynamicPromotions() != null) {
            PromotionManager.getInstance().getDynamicPromotions().collectAssets(promotion, promotionIds);
            PromotionManager.getInstance().getDynamicPromotions().collectActionLinks(promotion, promotionIds);
        }
    }

    /**
     * Example: name Tour at current step id 1 of 5 gives "Tour" (2/5) with a trailing space.
     * Non-walkthroughs give just the quoted name, and a failure while reading steps keeps what was
     * built so far.
     */
    private String describePromotion(WMPromotionObject selected) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        sb.append(selected.getName());
        sb.append("\"");
        try {
            if (selected.isWalkthrough()) {
                StepsPromotion promotion = (StepsPromotion) selected;
                sb.append(" (");
                sb.append(promotion.getCurrentStepId() + 1);
                sb.append("/");
                sb.append(promotion.getStepCount());
                sb.append(") ");
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Safe to call repeatedly; it does nothing once the field is null.
     */
    private void dismissHighlight() {
        if (this.highlightView != null) {
            ViewUtils.removeView(this.highlightView);
            this.highlightView = null;
        }
    }

    /**
     * Sets the picker's selection divider to the primary colour through reflection on the picker's
     * own class. The loop sets the same field once per child, and each failure is logged.
     */
    private void tintStepPicker(NumberPicker picker) {
        int childCount = picker.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(picker, new ColorDrawable(Color.parseColor(UiConstants.primaryColor)));
                picker.invalidate();
            } catch (Exception e) {
                Logger.logError("Error while trying to access mSelectionDivider via Reflection. error: %s",
                        e.getMessage());
            }
        }
    }

    /**
     * Editing is allowed when the last started promotion is a walkthrough that is not connected,
     * and either the app is not in live mode or the walkthrough is not active. Any exception
     * yields false.
     */
    private boolean canEditWalkthrough() {
        boolean canEdit = false;
        try {
            WMPromotionObject lastPromotion = this.promotionManager.getLastPromotion();
            if (lastPromotion != null && lastPromotion.isWalkthrough()
            && !((StepsPromotion) lastPromotion).getPromotionEventsData().isConnected()) {
                if (!EventManager.getInstance().getAppData().isLiveMode() || !isWalkthroughActive()) {
                    canEdit = true;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
        return canEdit;
    }

    /**
     * True when the last started promotion is a walkthrough that reports itself active. Any
     * exception yields false.
     */
    private boolean isWalkthroughActive() {
        boolean isActive = false;
        try {
            WMPromotionObject promotion = this.promotionManager.getLastPromotion();
            if (promotion != null && promotion.isWalkthrough() && promotion.isActive()) {
                isActive = true;
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
        return isActive;
    }
}
