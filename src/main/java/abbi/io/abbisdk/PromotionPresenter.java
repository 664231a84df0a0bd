/*
 * Shows one campaign and reports what happens to it. show() registers for the foreground broadcast
 * and posts the work to the main looper: build the view through PromotionViewFactory, attach it to
 * the current activity, animate it, then tell the listener. pause() and dismiss() post their view
 * work to the same handler, so it runs after any show task posted before them. The dismissed flag
 * stops a show task that has not run yet and drops later CTA clicks. dismiss() detaches the view
 * and broadcasts PROMOTION_DESTROYED with the campaign id.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows one campaign over the current activity (the view the views area builds for it) and hands its
 * CTA clicks, its display and the app going to the background to a listener (the CampaignController).
 */
public class PromotionPresenter implements CtaButtonView.CtaListener, BroadcastHub.BroadcastListener {

    /**
     * Implemented by the owner of the presenter: it receives the chosen CTA string and id, a call
     * once the view is attached, and a call when the app leaves the foreground.
     */
    public interface PresenterListener {
        void handlePromotionAction(WMPromotionObject promotion, String action, long ctaId);

        void onPromotionShown();

        void onAppBackgrounded();
    }

    private final WMPromotionObject promotion;
    private final PresenterListener listener;
    /**
     * All view work goes through this handler on the main looper, so callers on other threads
     * never touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View promotionView;
    /**
     * Set by dismiss(); checked by the posted show task and by the CTA callback.
     */
    private boolean dismissed = false;
    private boolean paused = false;
    /**
     * Both pause() and dismiss() release the view; this flag lets BasePromotionView.release() run
     * at most once.
     */
    private boolean released = false;

    public PromotionPresenter(WMPromotionObject promotion, PresenterListener listener) {
        this.promotion = promotion;
        this.listener = listener;
    }

    public WMPromotionObject getPromotion() {
        return promotion;
    }

    public void show() {
        // Registered before the view exists, so a background broadcast that arrives while the show
        // task waits still reaches the listener; dismiss() unregisters.
        BroadcastHub.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // dismiss() ran before this task: nothing is built or attached.
                    if (dismissed) {
                        return;
                    }
                    Activity activity = EventManager.getInstance().getCurrentActivity();
                    if (activity == null || activity.isFinishing()) {
                        Logger.logError("Can't show campaign %s: no activity", promotion.getPromotionId());
                        return;
                    }
                    promotionView = PromotionViewFactory.createPromotionView(activity, promotion, PromotionPresenter.this);
                    if (promotionView == null) {
                        Logger.logError("Can't show campaign %s: no view for it", promotion.getPromotionId());
                        return;
                    }
                    if (promotionView instanceof BasePromotionView) {
                        // closed by the user or gone with its target: the controller dismisses it
                        ((BasePromotionView) promotionView).setCloseListener(new BasePromotionView.CloseListener() {
                            @Override
                            public void onClose() {
                                BroadcastHub.getInstance().send("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                            }
                        });
                    }
                    ViewUtils2.attachToActivity(activity, promotionView, true);
                    if (promotion.shouldAnimate()) {
                        android.animation.ObjectAnimator animator = ViewAnimations.createAnimator(promotionView, animationOf(promotion), true);
                        if (animator != null) {
                            animator.start();
                        }
                    }
                    // The listener hears of the display only after the view is attached and its
                    // animation has started.
                    if (listener != null) {
                        listener.onPromotionShown();
                    }
                } catch (Exception e) {
                    Logger.logError("Failed to show campaign: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Picks the appear animation. For a steps campaign, the current step's animation wins and the
     * campaign's own animation is the fallback. For example, if the step has none, the campaign's
     * own is used. Any other kind gets null.
     */
    private static AnimationStyle animationOf(WMPromotionObject promotion) {
        if (promotion instanceof StepsPromotion) {
            StepsPromotion steps = (StepsPromotion) promotion;
            AnimationStyle animation = steps.getCurrentStep() != null ? steps.getCurrentStep().getAnimation() : null;
            return animation != null ? animation : steps.getAnimation();
        } else if (promotion instanceof PromotionStep2) {
            return ((PromotionStep2) promotion).getAnimation();
        }
        return null;
    }

    /** The activity under the campaign paused: the view stops listening to the app. */
    public void pause() {
        // Only the view's listening stops. The view stays attached until dismiss().
        paused = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the show task has not run yet, promotionView is null and releaseView does
                // nothing.
                releaseView(promotionView);
            }
        });
    }

    private void releaseView(View view) {
        if (released || !(view instanceof BasePromotionView)) {
            return;
        }
        // Set before the call, so a release that throws is not tried again.
        released = true;
        try {
            ((BasePromotionView) view).release();
        } catch (Exception e) {
            Logger.logError("Failed to release campaign view: " + e.getMessage());
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void dismiss() {
        dismissed = true;
        // Unregistered at once, so no background callback reaches the listener after a dismiss.
        BroadcastHub.getInstance().unregister(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final View view = promotionView;
                // The field is cleared first, so a second dismiss finds null and neither detaches
                // nor broadcasts again.
                promotionView = null;
                if (view == null) {
                    return;
                }
                releaseView(view);
                try {
                    ViewUtils2.detachView(view);
                } catch (Exception e) {
                    Logger.logError("Failed to dismiss campaign: " + e.getMessage());
                }
                // Sent only when a view had been shown, never for a show that was stopped or
                // failed.
                Bundle arguments = new Bundle();
                arguments.putLong("promotion_id", promotion.getPromotionId()); // as PromotionWebView reads it
                BroadcastHub.getInstance().send("walkme.sdk.PROMOTION_DESTROYED", arguments);
            }
        });
    }

    @Override
    public void onCtaClicked(CtaButton button) {
        if (button != null) {
            // Passes through the three-argument overload, so the dismissed check applies here too.
            onCtaClicked(button.getCtaId(), button.getCta(), promotion.getPromotionId());
        }
    }

    /** A carousel moved to another page: the old page was clicked away, the new one is seen. */
    @Override
    public void onTabChanged(int currentPage, int previousPage, int pageViews) {
        CampaignController.getInstance().reportStepStateAlt(promotion, currentPage, previousPage, pageViews);
        CampaignController.getInstance().reportStepState(promotion, currentPage, previousPage, pageViews);
    }

    /** The survey's views keep the answers; the presenter only logs them. */
    @Override
    public void onOptionSelected(int index, Integer value, int total) {
        Logger.logDebug("Campaign %s: option %s of %s selected", promotion.getPromotionId(), index, total);
    }

    @Override
    public void onOptionDeselected(int index, Integer value, int total) {
        Logger.logDebug("Campaign %s: option %s of %s deselected", promotion.getPromotionId(), index, total);
    }

    @Override
    public void onCtaClicked(long ctaId, String cta, long promotionId) {
        // The promotionId argument is not used: the action is always reported for this presenter's
        // own campaign.
        if (dismissed || listener == null) {
            return;
        }
        listener.handlePromotionAction(promotion, cta, ctaId);
    }

    @Override
    public void onBroadcast(String key, Bundle extra) {
        // The flag defaults to true when missing, so only an explicit false counts as going to the
        // background.
        if ("walkme.sdk.IS_APP_FOREGROUND".equals(key) && extra != null
                && !extra.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
            if (listener != null) {
                listener.onAppBackgrounded();
            }
        }
    }
}
