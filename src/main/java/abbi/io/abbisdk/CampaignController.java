/*
 * Decides which in-app promotion, launcher or walkthrough to show, and holds the presenters and
 * the walkthrough session that are live at any moment. Broadcasts and decideAsync are posted to
 * the shared worker thread; decide then tries, in order, a deferred walkthrough, a pending
 * promotion, static promotions and finally the current dynamic promotion. Non-walkthrough
 * promotions go through startPromotion and presentPromotion into a PromotionPresenter, while
 * walkthroughs go through startWalkthrough and startWalkthroughAt into a StepPlayer, which calls
 * back onStepFinished for each step. User clicks come back through handlePromotionAction, and
 * stopAll is the common teardown that clears the presenter, the session and the drawing flag.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as listener for the presenter, the step player and the broadcast hub, so callbacks from all
 * three read and change the same fields below.
 */
public class CampaignController implements PromotionPresenter.PresenterListener, StepPlayer.StepListener, BroadcastHub.BroadcastListener {

  /**
   * Step requested through setPending; null or a negative value means none (see hasSelectedStep).
   * SWT walkthroughs treat it as a step id (getStepById), other walkthroughs as a step index
   * (getStep).
   */
  private Integer selectedStepId = null;
  private static CampaignController instance;
  /**
   * Cleared by the safe-start URL broadcast and set again by the finished-transition broadcast;
   * decide does nothing past the walkthrough check while it is false.
   */
  private boolean screenStatic = true;
  /**
   * Presenter of the shown non-launcher promotion; null means nothing is on screen, and decide
   * uses that as the gate for every new presentation.
   */
  private PromotionPresenter activePresenter;
  /**
   * Last walkthrough or non-launcher promotion started, cleared by stopAll; setPending reads it to
   * report a cancel click on what is being replaced.
   */
  private WMPromotionObject lastPromotion;

  /**
   * Launcher promotions use their own presenter, so a launcher can stay up while activePresenter
   * changes.
   */
  private PromotionPresenter launcherPresenter;

  /**
   * Non-null while a walkthrough plays; decide returns early in that case, so no other promotion
   * competes with it.
   */
  private StepPlayer walkthroughSession;
  private ABBI.WMCampaignInfoListener campaignInfoListener;

  /**
   * Set by the configuration broadcast and consumed once by the next decide, which resets the
   * manager's flags.
   */
  private boolean configurationChanged = false;
  /**
   * Static but replaced by every constructor call; the static queue helpers check it for null
   * before use.
   */
  private static PromotionQueue transitionQueue;

  /**
   * Worker shared with ImpressionTracker; onBroadcast and decideAsync both post here, so decide
   * calls from those paths run one after another on this thread.
   */
  private final WorkerThread executor = ImpressionTracker.getInstance().getWorker();

  /**
   * Together with the next three fields, saved by setPending and replayed by tryResumeSelected; a
   * zero id means nothing is pending. pendingStepId actually carries the timestamp passed to
   * setTimestamp.
   */
  private long pendingPromotionId;
  private long pendingStepId;
  private PromotionStep.TriggerType pendingSource;
  private String pendingCta;
  /**
   * True until the data-fetched broadcast, or false from the start when dynamic promotions are
   * already loaded at construction.
   */
  private boolean dataPending;
  /**
   * Id of the launcher promotion that refreshLauncher last started; its filter is evaluated again
   * to decide whether the launcher must be taken down.
   */
  private long lastStaticPromotionId;
  /**
   * Set just before a static non-walkthrough promotion starts and cleared by a promotion action,
   * by stopAll or by a failed resume; while set, tryPresentStatic presents nothing.
   */
  private boolean inProcessOfDrawing = false;
  /**
   * Walkthrough put aside by startWalkthroughAt because a presenter was showing; decide retries it
   * before anything else.
   */
  private StepsPromotion pendingWalkthrough;

  public CampaignController() {
    registerBusEvents();
    // Reads whether data is already there at construction, so a data-fetched broadcast that came
    // earlier does not leave decide blocked.
    dataPending = PromotionManager.getInstance().getDynamicPromotions() == null;
    transitionQueue = new PromotionQueue();

  }

  /**
   * Synchronized, so two threads calling this for the first time still share one controller and
   * one set of broadcast registrations.
   */
  public static synchronized CampaignController getInstance() {
    if (instance == null) {
      instance = new CampaignController();
    }
    return instance;
  }


  /**
   * Runs 500 ms later on the Looper of the calling thread, which therefore must have one. Only
   * actions of type post_action count: SAFE_START sends the action's CTA to handleSafeStartLink,
   * and CLIENT_CALLBACK notifies the campaign listener. Any exception is logged and ends the
   * remaining work.
   */
  public void handlePostActions(final WMPromotionObject promotion) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          if (promotion != null) {
            for (int i = 0; i < promotion.getActions().size(); ++i) {
              PromotionAction action = promotion.getActions().get(i);
              if (action.getType().equals("post_action")) {
                long campaignId = promotion.getPromotionId();
                if (action.getAction().equals("SAFE_START")) {
                  String campaignCTA = action.getCta();
                  Logger.logInfo("Campaign %s has post action CTA %s", campaignId, campaignCTA);
                  handleSafeStartLink(campaignCTA, promotion);

                } else if (action.getAction().equals("CLIENT_CALLBACK")) {
                  if (campaignInfoListener != null) {
                    notifyDismissed(promotion);
                  }
                }
              }
            }
            // When the promotion that ended is the walkthrough now playing, the session reference
            // is dropped without calling stop, so the next decide is no longer blocked by
            // isWalkthroughRunning.
            if (promotion.isWalkthrough()
                    && promotion.getPromotionId() == walkthroughSession.getPromotionId()) {
              walkthroughSession = null;
            }
          }
        } catch (Exception ex) {
          Logger.logError(ex.getMessage());
        }
      }
    }, 500);
  }


  /**
   * Returns the first step index whose step fits the current screen, or null when none fits or on
   * any exception. For SWT the initial step id is returned as is, with no screen check. Example:
   * step 0 has a filter view that is off screen and step 1 is a non-basic step with its filter
   * view on screen, so the result is 1.
   */
  private Integer findRelevantStepIndex(StepsPromotion promotion, boolean settingsCall) {
    try {
      final boolean shouldUseProjectFilter = settingsCall;
      if (promotion.isSWT()) {
        return promotion.getInitialStepId();
      }
      for (int i = 0; i < promotion.getStepCount(); ++i) {
        PromotionStep2 step = promotion.getStep(i);
        // Only counts when settingsCall is true: the step's capture screen must equal the current
        // view reported by EventTracker.
        boolean isSameCaptureFilter = step != null
                && (step.getElement() != null)
                && (step.getElement().getCaptureContext() != null)
                && (step.getElement().getCaptureContext().getScreen().equals(EventTracker.getInstance().getCurrentView()));
        // A step qualifies by capture-screen match, by an on-screen filter view, or by being step
        // type 2; null steps are skipped.
        if (step == null
                || !((shouldUseProjectFilter && isSameCaptureFilter)
                || (step.getFilterView() != null
                && EventTracker.getInstance().isOnScreen(step.getFilterView()))
                || step.isStepType2())) {
          continue;
        }

        // Basic steps also need a capture context whose dialog flag equals whether playback is now
        // inside a container, so a step captured on a dialog plays only over a dialog.
        if ((step.isBasicStep()) && !(step.getElement().getCaptureContext() != null
                && ViewUtils2.isInsideContainer() == step.getElement().getCaptureContext().isOnDialog())) {
          continue;
        }
        return i;
      }
    } catch (Exception ex) {
      Logger.logError(ex.getMessage());
    }
    return null;
  }

  /**
   * Plays an automated step: after the step's automation delay it finds the element centre,
   * optionally shows a ripple, simulates a tap there, reports a step click of type 5 and advances
   * the session. It returns without scheduling anything when automation is paused.
   */
  private void presentHighlight(final StepsPromotion walkthrough, final PromotionStep2 step, final ElementBinding binding) {

    if (step.isAutomationPaused()) {
      return;
    }

    // Uses the calling thread's Looper, so the delay runs on the same thread that delivered
    // onStepFinished.
    Handler handler = new Handler(Looper.myLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          float x;
          float y;
          // An active binding uses the frame saved in its capture context; otherwise the centre
          // comes from the live view's global visible rectangle.
          if (binding.isActive()) {
            x = binding.getController().getCaptureContext().getElementInfo().getFrame().centerX();
            y = binding.getController().getCaptureContext().getElementInfo().getFrame().centerY();
          } else {
            Rect location = new Rect();
            binding.getView().getGlobalVisibleRect(location);
            x = location.centerX();
            y = location.centerY();
          }

          // Steps captured on a dialog tap into the content view; all others tap into the
          // activity's root view.
          final boolean playingInsideContainer = (step.getElement().getCaptureContext() != null) &&
                  step.getElement().getCaptureContext().isOnDialog();
          final View homeView = (!playingInsideContainer) ?
                  ViewUtils2.getRootView(EventManager.getInstance().getCurrentActivity()) : ViewUtils2.getContentView();
          if (homeView != null) {
            if (step.hasTapEffect()) {
              Activity top = EventManager.getInstance().getCurrentActivity();
              final RippleView splash = new RippleView(top, (int) x, (int) y);
              // Attached To Main Activity
              if (!playingInsideContainer) {
                ViewUtils2.attachToActivity(top, splash, true);

              } else {
                // Inside a container the ripple is added to the content view and sized to the
                // widget. The centre becomes widget-relative: a tap at (300, 500) on a widget at
                // window position (100, 200) gives (200, 300), and those shifted values are also
                // used for the tap later.
                ViewGroup container = (ViewGroup) ViewUtils2.getContentView();
                View widgetView = ViewUtils2.findWidgetView(binding.getView());
                int[] location = new int[2];
                widgetView.getLocationInWindow(location);
                x -= location[0];
                y -= location[1];
                splash.setCenter((int) x, (int) y);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetView.getWidth(), widgetView.getHeight());
                splash.setLayoutParams(params);
                container.addView(splash);
              }

              splash.startAnimation();
              final float innerX = x;
              final float innerY = y;
              Handler handler = new Handler(Looper.getMainLooper());
              // The tap waits 600 ms on the main thread so the ripple animation plays first; the
              // ripple is removed before the tap is delivered.
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  ViewUtils2.detachView(splash);
                  TouchSimulator.simulateTap(homeView, innerX, innerY);
                  if (walkthroughSession != null) {
                    EventTracker.sendStepClk(walkthrough, step, walkthroughSession.getPreviousStep(), 5);
                    walkthroughSession.advanceStep();
                  }
                }
              }, 600);

            } else {
              // Without a tap effect the tap, the click report and the advance all happen at once.
              TouchSimulator.simulateTap(homeView, x, y);
              EventTracker.sendStepClk(walkthrough, step, walkthroughSession.getPreviousStep(), 5);
              if (walkthroughSession != null) {
                walkthroughSession.advanceStep();
              }
            }
          }

        } catch (Exception ex) {
          Logger.logError(ex.getMessage());
        }
      }
    }, step.getAutomationDelay());
  }


  /**
   * Used for inactive bindings that still have a view: the spotlight is built from the view
   * itself, and the step settings still come from the capture context.
   */
  private void showWithElement(final StepsPromotion walkthrough, final ElementBinding binding) {
    try {
      View element = binding.getView();
      CaptureContext context = binding.getController().getCaptureContext();
      Activity top = EventManager.getInstance().getCurrentActivity();
      walkthrough.setTargetInfo(new SpotlightTarget(top, element));
      walkthrough.setStepSettings(context);
      presentPromotion(walkthrough);
    } catch (Exception ex) {
      Logger.logError(ex.toString());
    }
  }


  /**
   * Used for active bindings: the spotlight is placed on the frame stored in the capture context
   * instead of the view's own bounds.
   */
  private void showWalkthroughStep(StepsPromotion walkthrough, ElementBinding binding) {
    try {
      Activity top = EventManager.getInstance().getCurrentActivity();
      ElementData controller = binding.getController();
      walkthrough.setStepSettings(controller.getCaptureContext());
      CaptureContext capture = controller.getCaptureContext();
      walkthrough.setTargetInfo(new SpotlightTarget(top, binding.getView(), capture.getElementInfo().getFrame()));
      presentPromotion(walkthrough);
    } catch (Exception ex) {
      Logger.logError(ex.toString());
    }
  }

  /**
   * Synchronized, and each stage below returns once it has shown something or found a blocking
   * state, so later stages only run when earlier ones did nothing.
   */
  private synchronized void decide(ImpressionTracker.ImpressionSnapshot snapshot) {

    if (dataPending) {
      Logger.logVerbose("decide() stopped. data wasn't fetched yet.");
      return;
    }
    // Runs before the walkthrough and transition checks, so launchers are refreshed even while a
    // walkthrough plays or the screen is changing.
    refreshLauncher();

    // Returns whether or not the start worked, so a deferred walkthrough keeps being retried on
    // every decide and blocks static and dynamic promotions until it starts.
    if (activePresenter == null && hasPendingWalkthrough()) {
      boolean status = startWalkthrough(pendingWalkthrough);
      if (status) {
        pendingWalkthrough = null;
      }
      return;
    }

    if (isWalkthroughRunning()) {
      Logger.logVerbose("decide() stopped. walkthrough running.");
      return;
    }

    if (!screenStatic) {
      Logger.logVerbose("decide() stopped. screen is not static.");
      return;
    }

    boolean shown2 = false;
    // A pending promotion is resumed only when nothing is shown. On success the pending id and
    // selected step are cleared so it is not replayed; on a plain false they stay for the next
    // decide.
    if(activePresenter==null) {
      shown2 = hasPendingPromotion() && tryResumeSelected();
      if (shown2) {
        pendingPromotionId = 0;
        selectedStepId = null;
        return;
      }
    }

    // Manager flags are reset after a configuration change, before static and dynamic candidates
    // are evaluated again.
    if (configurationChanged) {
      PromotionManager.getInstance().resetFlags();
      configurationChanged = false;
    }

    /*Step 1: show static campaign*/
    boolean shown = false;
    if (activePresenter == null) {
      shown = tryPresentStatic();
    }

    /*Step 2: if static didn't shown, show dynamic campaign*/
    if (activePresenter == null && !shown) {
      shown = tryPresentDynamic(snapshot);
      if(shown) Logger.logVerbose("Dynamic mPromotion shown");
    }
  }

  /**
   * Walks a widget tree, setting carousels back to index 0 and inputs to an empty value, and
   * recurses into groups. A null list does nothing; an exception stops the rest of the walk and is
   * logged.
   */
  private void resetWidgets(final List<Widget> inputWidgets) {
    try {
      if (inputWidgets != null) {
        for (Widget child : inputWidgets) {
          if (child instanceof CarouselElement) {
            ((CarouselElement) child).setCurrentIndex(0);
          }

          if (child instanceof InputWidget) {
            ((InputWidget) child).setSelectedValue("");
          }

          // A widget typed "group" is cast to WidgetGroup; a failed cast ends up in the catch
          // below.
          if (((child.getType().equals("group")))) {
            WidgetGroup group = (WidgetGroup) child;
            resetWidgets(group.getWidgets());
          }
        }
      }
    } catch (Exception e) {
      Logger.logError("failed to clean Widget State " + e.getMessage());
    }
  }


  /**
   * True only when both timestamps are non-zero and at least 1.5 s old. Because the differences
   * are longs compared with 1.5, in practice 2 whole seconds are needed: now 100 with a value of
   * 98 passes, while 99 fails. Both checks have the same form, so the order of the two arguments
   * does not change the result.
   */
  private boolean hasEnoughTimeElapsed(long activityStart, long lastActivity) {
    final long elapsedSeconds = ViewUtils2.nowSeconds();
    return ((0 != lastActivity)
            && (0 != activityStart)
            && (elapsedSeconds - lastActivity >= 1.5)
            && (elapsedSeconds - activityStart >= 1.5));
  }

  /**
   * Compares impression counts against caps from the app data. The trigger-kind count (static or
   * happy moment, otherwise 0) must be below the app cap, and this promotion's own count must be
   * at most the session cap. Example with no caps set for a static promotion: both caps are 3, so
   * 2 kind impressions and 3 promotion impressions still pass. Any exception inside the try gives
   * true.
   */
  private boolean canPresentUnderLimits(WMPromotionObject promotion, ImpressionTracker.ImpressionSnapshot snapshot) {
    boolean result = true;
    final PromotionKinds.Trigger promotionTrigger = promotion.getTrigger();
    final PromotionStep.TriggerType type = promotion.getPromotionEventsData().getTriggerType();
    try {
      long torchAppearanceEvents = 0;
      if (promotionTrigger == PromotionKinds.Trigger.STATIC) {
        torchAppearanceEvents = snapshot.getStaticImpressions();
      } else if (promotionTrigger == PromotionKinds.Trigger.HAPPY_MOMENT) {
        torchAppearanceEvents = snapshot.getHappyMomentImpressions();
      }
      long promoEvents = snapshot.getPromotionImpressions().containsKey(promotion.getPromotionId()) ?
              snapshot.getPromotionImpressions().get(promotion.getPromotionId()) : 0;

      JSONObject configData = EventManager.getInstance().getAppData().getCaps();

      // API-triggered promotions get a large session cap (default 100000); every other trigger
      // type starts at 1.
      long maxAllowedSession = type == PromotionStep.TriggerType.TRIGGER_API
              ? configData.optInt("max_session_api_imps", 100000) : 1;
      long maxAllowedApp = 1;

      // Static promotions use one cap for both checks; happy-moment promotions change only the app
      // cap and keep the session cap from above.
      if (promotionTrigger == PromotionKinds.Trigger.STATIC) {
        maxAllowedApp = configData.optInt("max_session_static_imps", 3);
        maxAllowedSession = maxAllowedApp;
      } else if (promotionTrigger == PromotionKinds.Trigger.HAPPY_MOMENT) {
        maxAllowedApp = configData.optInt("max_session_happy_moment_imps", 1);
      }


      return torchAppearanceEvents < maxAllowedApp && promoEvents <= maxAllowedSession;

    } catch (Exception ex) {
      Logger.logError("error for mPromotion type: %s. error: %s", promotion.getCls(), ex.getMessage());
    }
    return result;
  }

  /**
   * With no selected step and a non-SWT walkthrough, it searches for a relevant step using the
   * screen-capture filter and marks the step RELEVANT when the index is above 0, else DEFAULT.
   * Otherwise it starts at the selected step, or for SWT at the initial id, which is stored into
   * selectedStepId. It returns true whenever startWalkthroughAt is reached, even if that call
   * deferred or declined.
   */
  public boolean startWalkthrough(StepsPromotion promotion) {
    if (!hasSelectedStep() && !promotion.isSWT()) {
      Integer stepId = findRelevantStepIndex(promotion, true);
      if (stepId != null) {
        // The index is logged one-based.
        Logger.logInfo("Walkthrough will start from relevant step index (%s)", stepId + 1);
        promotion.getStep(stepId).getPromotionEventsData().
                setStepMode(stepId > 0 ? PromotionStep.StepMode.RELEVANT : PromotionStep.StepMode.DEFAULT);
        startWalkthroughAt(promotion, stepId);
        return true;
      }
      return false;
    } else {
      try {
        if (promotion.isSWT()) {
          if (this.selectedStepId != null && this.selectedStepId >= 0) {
            promotion.getStepById(this.selectedStepId).getPromotionEventsData().setStepMode(PromotionStep.StepMode.SELECTED_STEP);
          } else {
            this.selectedStepId = promotion.getInitialStepId();
            promotion.getStepById(this.selectedStepId).getPromotionEventsData().setStepMode(PromotionStep.StepMode.DEFAULT);
          }
        } else {
          promotion.getStep(this.selectedStepId).getPromotionEventsData().setStepMode(PromotionStep.StepMode.SELECTED_STEP);
        }
        Logger.logInfo("Walkthrough will start from specific step id (%s)", this.selectedStepId);
        startWalkthroughAt(promotion, this.selectedStepId);


      } catch (Exception ex) {
        // A bad step id or index lands here; the selection is dropped so the next attempt uses the
        // relevant-step search.
        Logger.logError("cant start from stepId, error is: " + ex);
        this.selectedStepId = null;

        return false;
      }
    }

    return true;
  }

  private boolean hasPendingPromotion() {
    // Zero is the value that means no pending promotion.
    return (pendingPromotionId != 0);
  }

  private boolean hasPendingWalkthrough() {
    return pendingWalkthrough != null;
  }

  private boolean hasSelectedStep() {
    return selectedStepId != null && selectedStepId >= 0;
  }

  /**
   * In interactive mode the promotion is taken from PromotionStore instead of the manager. The
   * saved timestamp and CTA are applied before starting with the saved trigger source. A failure,
   * such as no promotion found, clears the pending id, the drawing flag and the selected step so
   * the resume is not attempted again.
   */
  private boolean tryResumeSelected() {
    try {
      if (pendingPromotionId != 0) {
        WMPromotionObject resumedMobject = PromotionManager.getInstance().getPromotion(pendingPromotionId);
        if (StateManager.getInstance().isInteractive())
          resumedMobject = PromotionStore.getInstance().findPromotion(pendingPromotionId);
        resumedMobject.getPromotionEventsData().setTimestamp(pendingStepId);
        resumedMobject.getPromotionEventsData().setTag(pendingCta);
        return startPromotion(resumedMobject, pendingSource);
      }
    } catch (Exception ex) {
      Logger.logError("Error: " + ex.getMessage());
      pendingPromotionId = 0;
      inProcessOfDrawing = false;
      selectedStepId = null;

    }
    return false;
  }

  /**
   * Goes through static promotions in list order and skips any that are over their caps or fail
   * their filter. The first one that passes ends the loop if a presenter is up, a dialog is shown
   * or drawing is in progress.
   */
  private boolean tryPresentStatic() {
    try {
      List<WMPromotionObject> secondaryPromotions = PromotionManager.getInstance().getDynamicPromotions().getStaticPromotions();
      if (secondaryPromotions.isEmpty()) {
        return false;
      }
      for (int i = 0; i < secondaryPromotions.size(); ++i) {
        WMPromotionObject item = secondaryPromotions.get(i);
        if (!canPresentUnderLimits(item, ImpressionTracker.getInstance().getSnapshot())) {
          Logger.logVerbose("tryPresentingStaticCampaigns() skip mPromotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
        } else {
          if (PromotionEvaluator.getInstance().evalPromotionFilter(item.getPromotionId())) {
            // Despite its name, this holds the dialog-shown state.
            boolean isKeyboardVisible = EventManager.getInstance().isDialogShown();
            if (activePresenter != null || isKeyboardVisible || inProcessOfDrawing) {
              Logger.logDebug("decide() stopped. %s is set to true.", String.format("ABPromotionFragment.isRunning() || mIsKeyboardVisible = %s || mIsInProcessOfDrawingPromotion = %s", isKeyboardVisible, inProcessOfDrawing));
              break;
            }
            if (item.isWalkthrough()) {
              final StepsPromotion wt = ((StepsPromotion) item);
              if (wt.getStepCount() > 0) {
                // validate position
                if (findRelevantStepIndex(wt, false) != null) {
                  if (startWalkthrough(wt)) {
                    return true;
                  }
                }
              }
            } else {
              // The drawing flag is set before starting, and true is returned whatever
              // startPromotion does.
              inProcessOfDrawing = true;
              startPromotion(item, PromotionStep.TriggerType.STATIC);
              return true;
            }

          } else {
            Logger.logDebug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
          }
        }
      }
    } catch (Exception ex) {
      Logger.logError("tryPresentingStaticCampaigns() error: " + ex.getMessage());

    }
    return false;
  }


  /**
   * Runs when launcher promotions exist or interactive mode is on. With no launcher showing, a
   * pending interactive launcher is started again, or else the first launcher promotion whose
   * filter passes is started. With a launcher showing outside interactive mode, it is dismissed
   * and marked pending once the remembered promotion's filter fails. Exceptions are ignored.
   */
  private void refreshLauncher() {
    try {
      List<WMPromotionObject> primaryPromotions = PromotionManager.getInstance().getDynamicPromotions().getLauncherPromotions();
      if (!primaryPromotions.isEmpty() || StateManager.getInstance().isInteractive()) {
        if (launcherPresenter == null) {
          if (isLauncherActive()) {
            WMPromotionObject promotion = PromotionManager.getInstance().getPendingPromotion();
            startPromotion(promotion, promotion.getPromotionEventsData().getTriggerType());
          } else {
            for (int i = 0; i < primaryPromotions.size(); ++i) {
              WMPromotionObject item = primaryPromotions.get(i);
              if (PromotionEvaluator.getInstance().evalPromotionFilter(item.getPromotionId())) {
                lastStaticPromotionId = item.getPromotionId();
                startPromotion(item, PromotionStep.TriggerType.STATIC);
                return;
              }
            }
          }
        } else if (!isLauncherActive()) {
          if (!PromotionEvaluator.getInstance().evalPromotionFilter(lastStaticPromotionId)) {
            PromotionManager.getInstance().setSidebarPending(true);
            dismissLauncher();
          }
        }
      }
    } catch (Exception ex) {

    }
  }

  private void dismissLauncher() {
    if (launcherPresenter != null) {
      launcherPresenter.dismiss();
      launcherPresenter = null;
    }
  }

  private boolean isLauncherActive() {
    // A launcher counts as active only when the manager holds a pending promotion and interactive
    // mode is on.
    return (PromotionManager.getInstance().getPendingPromotion() != null && StateManager.getInstance().isInteractive());

  }

  private boolean isWalkthroughRunning() {
    return (walkthroughSession != null);
  }

  /**
   * Shows the manager's current promotion as a happy moment only when each gate passes in turn:
   * caps, at least 2 s of idleness, a single view root, the filter, enough time spent in the app
   * unless the algorithm is bypassed, and no dialog shown. A shown dialog falls through to false.
   */
  private boolean tryPresentDynamic(ImpressionTracker.ImpressionSnapshot snapshot) {
    try {
      WMPromotionObject item = PromotionManager.getInstance().getCurrentPromotion();
      if (item == null) {
        return false;
      }

      if (!canPresentUnderLimits(item, snapshot)) {
        Logger.logVerbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
        return false;
      }

      final boolean hadNoActivityAtAll = hasEnoughTimeElapsed(snapshot.getLastActivityEnd(), snapshot.getLastActivityStart());

      if (!hadNoActivityAtAll) {
        Logger.logVerbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadNoActivityAtAll);
        return false;
      }

      // More than one view root means another window, such as a dialog or popup, is attached.
      int viewRootCount = EventManager.getInstance().getViewRootCount();
      if (viewRootCount > 1) {
        Logger.logVerbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, 1);
        return false;
      }

      if (!PromotionEvaluator.getInstance().evalPromotionFilter(item.getPromotionId())) {
        Logger.logVerbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
        return false;
      }


      boolean didUserSpentEnoughTimeInApp = SdkManager.getInstance().getUserAge() > ImpressionTracker.MIN_TIME_IN_APP;

      if (!didUserSpentEnoughTimeInApp && !ImpressionTracker.getInstance().isBypassAlgo()) {
        Logger.logDebug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");
        return false;
      }

      if (!EventManager.getInstance().isDialogShown()) {
        startPromotion(item, PromotionStep.TriggerType.HAPPY_MOMENT);
        return true;
      }
    } catch (Exception ex) {
      Logger.logError("tryPresentingDynamicCampaigns() error: " + ex.getMessage());
    }


    return false;
  }

  /**
   * Saves a promotion request for the next decide and tears down what is shown. For an API trigger
   * while a non-walkthrough promotion is up, a cancel click with CTA id -1 is sent first, while
   * lastPromotion is still set. The saved selectedStepId also steers startWalkthrough.
   */
  public void setPending(long promotionId, PromotionStep.TriggerType source, long timestamp, String cta,
                         Integer selectedStepId) {
    pendingPromotionId = promotionId;
    pendingSource = source;
    pendingStepId = timestamp;
    pendingCta = cta;
    this.selectedStepId = selectedStepId;
    if (source == PromotionStep.TriggerType.TRIGGER_API && lastPromotion != null && !lastPromotion.isWalkthrough()) {
      EventTracker.sendPromoClkWithCta(lastPromotion, -1L, "abbi://cancel");
    }
    stopAll();

  }

  public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
    this.campaignInfoListener = campaignInfoListener;
  }


  /**
   * Clears the drawing flag and widget state, then lets CtaClickHandler pick one of the four
   * callbacks below for the clicked CTA.
   */
  @Override
  public void handlePromotionAction(final WMPromotionObject promotionObj, String action, final long ctaId) {
    inProcessOfDrawing = false;
    resetPromotionWidgets(promotionObj);
    CtaClickHandler.handleClick(ctaId, action, promotionObj, new CtaClickHandler.ClickCallback() {
      @Override
      public void onPrevStep() {
        if (promotionObj.isWalkthrough()) {
          try {
            EventTracker.sendStepClk((StepsPromotion) promotionObj, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
          } catch (Exception e) {

          }
          if (activePresenter != null) {
            activePresenter.dismiss();
            activePresenter = null;
          }
          if (walkthroughSession != null) {
            walkthroughSession.rewindStep();
          }
        }
      }

      @Override
      public void onPromotionLink(String cta) {
        try {
          if (promotionObj.isWalkthrough()) {
            EventTracker.sendStepClk((StepsPromotion) promotionObj, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
          }
        } catch (Exception e) {
          Logger.logError("Failed to send Step Clk " + e.getMessage());
        }
        EventTracker.sendPromoClkWithCta(promotionObj, ctaId, cta);
        if (activePresenter != null) {
          activePresenter.dismiss();
          activePresenter = null;
        }
      }


      @Override
      public void onStep() {

        if (promotionObj.isWalkthrough()) {
          try {
            StepsPromotion prom = (StepsPromotion) promotionObj;
            PromotionStep2 step = walkthroughSession.getCurrentStep();
            int clickedType = step.getPromotionEventsData().isSkippable() ? 1 : 0;
            EventTracker.sendStepClk(prom, step, walkthroughSession.getPreviousStep(), clickedType);

          } catch (Exception ignored) {
          }

          if (activePresenter != null) {
            activePresenter.dismiss();
            activePresenter = null;
          }
          if (walkthroughSession != null) {
            walkthroughSession.advanceStep();
          }
        }

      }

      @Override
      public void onClickHandled(String cta) {
        try {
          if (promotionObj.isWalkthrough()) {
            EventTracker.sendStepClk((StepsPromotion) promotionObj, walkthroughSession.getCurrentStep(), walkthroughSession.getPreviousStep(), 0);
          }
        } catch (Exception e) {
          Logger.logError("Failed to send Step Clk " + e.getMessage());
        }
        if (launcherPresenter != null) {
          // dismissed launcher
          handleLauncherClose(cta, promotionObj);
        }
        stopAll();
        EventTracker.sendPromoClkWithCta(promotionObj, ctaId, cta);
        if (!promotionObj.getPromotionEventsData().isAutoLaunch()
                && (cta.equals("abbi://never") || cta.equals("abbi://maybe"))) {
          PromotionManager.getInstance().getDynamicPromotions().removePromotion(promotionObj.getPromotionId());
        }

        if (campaignInfoListener != null && promotionObj.isShoutout()
                && promotionObj.getActions() != null && !promotionObj.getActions().isEmpty()) {
          for (PromotionAction action : promotionObj.getActions()) {
            if (action.getAction().equals("CLIENT_CALLBACK")) {
              notifyDismissed(promotionObj);
            }
          }

        }
      }
    });
  }


  /**
   * Only the close CTA removes the launcher promotion, clears the pending promotion and takes the
   * launcher down.
   */
  private void handleLauncherClose(String cta, WMPromotionObject promotionObj) {
    try {
      if (launcherPresenter != null && cta.equals("abbi://close")) {
        PromotionManager.getInstance().getDynamicPromotions().removeLauncherPromotion(promotionObj.getPromotionId());
        PromotionManager.getInstance().clearPendingPromotion();
        dismissLauncher();

      }

    } catch (Exception e) {
      Logger.logError("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());

    }

  }

  /**
   * The CTA id and promotion id are passed as strings. Both attribute maps are copied into new
   * HashMaps, so the listener gets its own maps rather than the SDK's live ones.
   */
  private void notifyDismissed(WMPromotionObject promotionObject) {
    if (campaignInfoListener != null) {
      WMCampaignInfo campaignInfo = new WMCampaignInfo
              (SdkManager.getInstance().toJson(), promotionObject.getLastCta(), String.valueOf(promotionObject.getLastCtaId()),
                      String.valueOf(promotionObject.getPromotionId()),
                      new HashMap<>(SdkManager.getInstance().getAttributes().getAttributeMap()), new HashMap<>(SdkManager.getInstance
                      ().getAttributes().getCachedAttributes()));
      campaignInfoListener.onCampaignDismissed(campaignInfo);
    }
  }

  /**
   * Promotion links are checked before safe-start links; either one stops everything before
   * linking with the connect-to-campaign trigger, and any other CTA is ignored. Safe start always
   * passes the SWT kind name, whereas a promotion link passes the source promotion's kind.
   */
  public void handleSafeStartLink(final String cta, final WMPromotionObject promotionObject) {
    if (CtaClickHandler.isPromotionLink(cta)) {
      stopAll();
      CtaClickHandler.linkPromotion(cta, PromotionStep.TriggerType.CONNECT_TO_CAMPAIGN,
              promotionObject.getPromotionId(), promotionObject.getCls().getTypeName());
    } else if (CtaClickHandler.isSafeStartLink(cta)) {
      stopAll();
      CtaClickHandler.handleSafeStartLink(cta, PromotionStep.TriggerType.CONNECT_TO_CAMPAIGN,
              promotionObject.getPromotionId(), PromotionKinds.PromotionKind.SWT.getTypeName());
    }
  }

  /**
   * Walkthroughs and launchers send their impression once per object, guarded by a flag; other
   * promotions send one on every call. Exceptions are ignored.
   */
  private void sendImpression(final WMPromotionObject promotion) {
    try {
      if (promotion.isWalkthrough() || promotion.isLauncher()) {
        if (promotion.wasImpressionSent()) {
          return;

        }
        promotion.setImpressionSent();
      }
      EventTracker.sendPromoImp(promotion);
    } catch (Exception ignored) {

    }
  }

  /**
   * Stores the current time in milliseconds under the promotion id.
   */
  private void recordSeenTimestamp(final WMPromotionObject promotionObject) {
    long nowMilli = System.currentTimeMillis();
    PromoStore.getInstance().putValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
            String.valueOf(promotionObject.getPromotionId()), nowMilli);
  }


  /**
   * A launcher replaces only the launcher presenter and any other promotion replaces only
   * activePresenter, so the two can be shown together. Non-auto-launch promotions are removed from
   * the dynamic list so decide does not pick them again. The started broadcast carries the
   * promotion id.
   */
  private void presentPromotion(final WMPromotionObject promotionObject) {

    if (promotionObject.isLauncher()) {
      dismissLauncher();
      launcherPresenter = new PromotionPresenter(promotionObject, this);
      launcherPresenter.show();

    } else {
      if (activePresenter != null) {
        activePresenter.dismiss();
        activePresenter = null;
      }
      activePresenter = new PromotionPresenter(promotionObject, this);
      activePresenter.show();
    }

    if (!promotionObject.getPromotionEventsData().isAutoLaunch()) {
      PromotionManager.getInstance().getDynamicPromotions().removePromotion(promotionObject.getPromotionId());
    }
    Bundle arguments = new Bundle();
    arguments.putLong("walkme.sdk.PROMOTION_ID", promotionObject.getPromotionId());
    BroadcastHub.getInstance().send("walkme.sdk.KEY_SHOUTOUT_STARTED", arguments);

    if (!promotionObject.isWalkthrough()) {
      // will send imp in play start
      sendImpression(promotionObject);
    }

    // in order to mark last timestamp seen
    recordSeenTimestamp(promotionObject);

  }

  /**
   * Handles either a single step or every step of a walkthrough; other promotion types are left as
   * they are.
   */
  private void resetPromotionWidgets(WMPromotionObject promotion) {
    try {
      if (promotion instanceof PromotionStep2) {
        PromotionStep2 step2 = (PromotionStep2) promotion;
        resetWidgets(step2.getPromotionWidgets());
      } else if (promotion instanceof StepsPromotion) {
        for (PromotionStep2 step : ((StepsPromotion) promotion).getSteps()) {
          resetWidgets(step.getPromotionWidgets());
        }
      }
    } catch (Exception e) {
      Logger.logError("failed to getPromotion widgets " + e.getMessage());
    }

  }


  /**
   * Does the same as releaseQueue, but through the instance.
   */
  public void drainQueue() {
    if (CampaignController.transitionQueue != null) {
      transitionQueue.release();
    }
  }

  static void suspendQueue() {
    if (CampaignController.transitionQueue != null) {
      transitionQueue.suspend();
    }


  }

  static void releaseQueue() {
    if (CampaignController.transitionQueue != null) {
      transitionQueue.release();
    }

  }

  /**
   * Every key registered here has its own case in onBroadcast, so decide runs from there only for
   * keys outside this list.
   */
  private void registerBusEvents() {
    BroadcastHub.getInstance().register(this, "walkme.sdk.UI_CHANGED",
            "walkme.sdk.WALKTHROUGH_CALL_DISMISS", "walkme.sdk.DATA_FETCHED",
            "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
            "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", "walkme.sdk.ACTIVITY_PAUSED", "walkme.sdk.DESTROY_ALL_CAMPAIGNS", "walkme.sdk.PROMOTION_DESTROYED", "walkme.sdk.PROMOTION_CALL_DISMISS");
  }

  /**
   * Each event is handled on the worker thread, so handling happens one event at a time and in
   * order with decideAsync.
   */
  @Override
  public void onBroadcast(final String key, Bundle args) {
    executor.post(new Runnable() {
      @Override
      public void run() {
        Logger.logDebug("onBroadcastEvent() run() = called with key: %s", key);
        switch (key) {
          case "walkme.sdk.UI_CHANGED":
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_UI_CHANGED");
            break;
          case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_WALKTHROUGH_CALL_DISMISS");
            stopAll();
            break;
          case "walkme.sdk.PROMOTION_DESTROYED":
            break;
          case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":
            try {
              // Waits 100 ms on the worker before tearing down the presenter and the launcher; a
              // walkthrough session is left alone.
              Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            if (activePresenter != null) {
              activePresenter.dismiss();
              activePresenter = null;
            }
            dismissLauncher();
            break;
          case "walkme.sdk.DATA_FETCHED":
            dataPending = false;
            break;
          case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED": {
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_SAFE_START_URL_EXECUTED");
            screenStatic = false;
            break;
          }
          case "walkme.sdk.ACTIVITY_PAUSED": {
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_ACTIVITY_PAUSED");

            // The presenter is paused before being dismissed and cleared, and the launcher is
            // dismissed too.
            if (activePresenter != null) {
              activePresenter.pause();
              if (activePresenter != null) {
                activePresenter.dismiss();
              }
              activePresenter = null;
            }
            dismissLauncher();
            break;
          }
          case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION": {
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_FINISHED_TRANSITION");
            screenStatic = true;
            if (CampaignController.transitionQueue != null) {
              transitionQueue.release();

            }

            break;
          }
          // The flag is consumed by the next decide. A playing walkthrough replays its current
          // step; otherwise the manager handles the change.
          case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED": {
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".BUS_KEY_CONFIGURATION_CHANGE");
            configurationChanged = true;
            if (activePresenter != null) {
              activePresenter.dismiss();
              activePresenter = null;
            }
            dismissLauncher();
            if (walkthroughSession != null) {
              walkthroughSession.replayCurrentStep();
            } else {
              PromotionManager.getInstance().handleConfigurationChange();
            }

            break;
          }
          case "walkme.sdk.PROMOTION_CALL_DISMISS": {
            if (activePresenter != null) {
              activePresenter.dismiss();
              activePresenter = null;
            }
            break;
          }
          default:
            Logger.logDebug("onBroadcastEvent() called with event: Events" +
                    ".DEFAULT");
            decide(ImpressionTracker.getInstance().getSnapshot());
            break;

        }
      }
    });
  }

  /**
   * When a presenter is up, everything is stopped, including any session, and the walkthrough is
   * deferred for decide to retry, returning false. When a session already exists it returns false
   * without queuing. Otherwise a new StepPlayer starts at stepIdx.
   */
  public boolean startWalkthroughAt(StepsPromotion promotion, int stepIdx) {
    if (activePresenter != null) {
      stopAll();
      pendingWalkthrough = promotion;
      return false;
    }
    if (walkthroughSession == null) {
      walkthroughSession = new StepPlayer(this);
      walkthroughSession.startWalkThrough(promotion, stepIdx);
      lastPromotion = promotion;
      return true;
    }
    return false;

  }

  /**
   * The trigger type is set first, so later cap and event code sees it. A walkthrough that cannot
   * start at a relevant or selected step falls back to step 0 when auto-launch is on. A launcher
   * becomes the pending promotion; any other promotion becomes both the current and the last
   * promotion and always returns true.
   */
  public boolean startPromotion(WMPromotionObject actualPromotion, PromotionStep.TriggerType type) {
    actualPromotion.getPromotionEventsData().setTriggerType(type);
    if (actualPromotion.isWalkthrough()) {
      final StepsPromotion walkthrough = (StepsPromotion) actualPromotion;

      boolean wasStarted = startWalkthrough(walkthrough);

      if (!wasStarted && actualPromotion.getPromotionEventsData().isAutoLaunch()) {
        wasStarted = startWalkthroughAt(walkthrough, 0);
      }
      return wasStarted;

    } else {
      if (actualPromotion.isLauncher()) {
        PromotionManager.getInstance().setPendingPromotion(actualPromotion);
      } else {
        PromotionManager.getInstance().setCurrentPromotion(actualPromotion);
        lastPromotion = actualPromotion;
      }

      presentPromotion(actualPromotion);
      return true;
    }
  }

  /**
   * Takes the impression snapshot on the worker thread, at the time decide runs.
   */
  public void decideAsync() {
    executor.post(new Runnable() {
      @Override
      public void run() {
        decide(ImpressionTracker.getInstance().getSnapshot());
      }
    });
  }

  @Override
  public void onStepReady(final StepsPromotion promotion) {
    Logger.logInfo("WT onTryPlayingStep");
  }


  @Override
  public void onStepChanged(StepsPromotion promotion, PromotionStep2 nstep) {
  }

  /**
   * With a bound element, an automated step is tapped for the user; an active binding is shown
   * after 300 ms on the main thread, and an inactive binding with a view is shown at once. Sort
   * order and step impression are updated in every bound case. Without a binding, only step type 2
   * is shown, as the whole walkthrough.
   */
  @Override
  public void onStepFinished(final StepsPromotion promotion, final PromotionStep2 prevStep, final PromotionStep2 step, final ElementBinding boundTo) {

    if (boundTo != null) {
      // need to show step;
      if (step.hasAutomation()) {
        step.getPromotionEventsData().setStepMode(PromotionStep.StepMode.AUTOMATE_STEP);
        presentHighlight(promotion, step, boundTo);
      } else {
        if (boundTo.isActive()) {
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showWalkthroughStep(promotion, boundTo);
            }
          }, 300);

        } else if (boundTo.getView() != null) {
          showWithElement(promotion, boundTo);
        } else {
          Logger.logError("onMoveFromStepToStepWithElement(): failed to play step !!!");
        }
      }
      step.getPromotionEventsData().setSortOrder(step.getPromotionEventsData().getSortOrder() + 1);
      EventTracker.sendStepImp(promotion, step, prevStep);
    } else {
      if (step.getStepType() == 2) {
        EventTracker.sendStepImp(promotion, step, prevStep);
        presentPromotion(promotion);
      }
    }

  }

  /**
   * Follow-ups run only outside interactive mode: a CTA goes to handleSafeStartLink, an empty one
   * to the post actions. The ok click is always sent.
   */
  @Override
  public void onStepMessage(StepsPromotion promotion, String cta) {
    try {
      if (!StateManager.getInstance().isInteractive()) {
        if (!TextUtils.isEmpty(cta)) {
          handleSafeStartLink(cta, promotion);
        } else {
          handlePostActions(promotion);
        }
      }
    } catch (Exception e) {
      Logger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
    }
    EventTracker.sendPromoClk(promotion, "abbi://ok");
  }

  @Override
  public void onPlayStart(StepsPromotion wt) {
    // Walkthrough impressions are sent here rather than in presentPromotion.
    sendImpression(wt);
  }

  @Override
  public void onPlayEnd(StepsPromotion promotion) {
    // Interactive mode keeps the presenter and session after the end; the end click is sent either
    // way.
    if (!StateManager.getInstance().isInteractive()) {
      stopAll();
    }
    EventTracker.sendPromoClk(promotion, "DISMISS_602");
  }

  @Override
  public void onPromotionShown() {
  }

  /**
   * Closes the presenter but keeps the walkthrough session and replays its current step.
   */
  @Override
  public void onAppBackgrounded() {
    if (activePresenter != null) {
      activePresenter.dismiss();
      activePresenter = null;
    }

    if (walkthroughSession != null) {
      walkthroughSession.replayCurrentStep();
    }
  }


  /**
   * Leaves the launcher, the pending promotion fields and any deferred walkthrough untouched; only
   * the shown promotion, lastPromotion, the drawing flag and the session are cleared.
   */
  public void stopAll() {
    if (activePresenter != null) {
      activePresenter.dismiss();
      activePresenter = null;
    }
    lastPromotion = null;
    inProcessOfDrawing = false;
    if (walkthroughSession != null) {
      walkthroughSession.stop();
      walkthroughSession = null;
    }
  }

  public void clearPendingWalkthrough() {
    pendingWalkthrough = null;
  }

  /**
   * Advances the running session by one step; does nothing when no session exists.
   */
  public void restartWalkthrough() {
    if (walkthroughSession != null) {
      walkthroughSession.advanceStep();
    }
  }

  public WMPromotionObject getLastPromotion() {
    return lastPromotion;
  }

  public boolean isPresenting() {
    return activePresenter != null;
  }

  public boolean isLauncherShowing() {
    return launcherPresenter != null;
  }


  /**
   * Step positions come from indexOf on the walkthrough's step list, so a step that is not in the
   * list gives -1. Both stay null for non-walkthroughs or when no session runs. This reports a
   * slide impression.
   */
  public void reportStepState(WMPromotionObject promotion, int stepNumber,
                              int direction, int incentiveType) {
    Integer incomingStepIndex = null;
    Integer outgoingStepIndex = null;
    if (promotion.isWalkthrough()) {
      StepsPromotion wt = ((StepsPromotion) promotion);
      if (walkthroughSession != null) {
        incomingStepIndex = wt.getSteps().indexOf(walkthroughSession.getCurrentStep());
        outgoingStepIndex = wt.getSteps().indexOf(walkthroughSession.getPreviousStep());
      }
    }
    EventTracker.sendSlideImp(promotion, incomingStepIndex, outgoingStepIndex,
            stepNumber, direction, incentiveType);
  }

  /**
   * Same lookup as reportStepState, but reports a slide click.
   */
  public void reportStepStateAlt(WMPromotionObject promotion, int stepNumber,
                                 int direction, int incentiveType) {
    Integer incomingStepIndex = null;
    Integer outgoingStepIndex = null;
    if (promotion.isWalkthrough()) {
      StepsPromotion wt = ((StepsPromotion) promotion);
      if (walkthroughSession != null) {
        incomingStepIndex = wt.getSteps().indexOf(walkthroughSession.getCurrentStep());
        outgoingStepIndex = wt.getSteps().indexOf(walkthroughSession.getPreviousStep());
      }
    }
    EventTracker.sendSlideClk(promotion, incomingStepIndex, outgoingStepIndex,
            stepNumber, direction, incentiveType);
  }

  /**
   * Attaches the listener only to the current session; without one the listener is dropped, and a
   * later session does not receive it.
   */
  public void addStepListener(StepPlayer.StepListener listener) {
    if (walkthroughSession != null) {
      walkthroughSession.addListener(listener);
    }
  }
}
