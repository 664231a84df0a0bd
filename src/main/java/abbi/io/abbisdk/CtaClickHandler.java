package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionStep.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONObject;

public class CtaClickHandler {

  /**
   * Lets the caller react to clicks: onPrevStep and onStep for walk-through step links,
   * onPromotionLink just before a linked promotion starts, and onClickHandled after any branch
   * that does not return early.
   */
  public interface ClickCallback {
    void onPrevStep();

    void onStep();

    void onClickHandled(String type);

    void onPromotionLink(String type);
  }

  public static void handleClick(long id, String type, WMPromotionObject promotion, ClickCallback clickCallback) {
    // Mark the cta as triggered for this promotion
    if (!StateManager.getInstance().isInteractive()) {
      // Clicks are recorded in the trigger tracker only outside interactive mode.
      CtaTriggerTracker.getInstance().markTriggered(promotion.getPromotionId(), type);
    }
    try {
      // clear the current promotion
      PromotionManager.getInstance().setCurrentPromotion(null);
      // Captured before branching and passed on as the triggering campaign id for linked and
      // safe-start promotions.
      long prePromotionId = promotion.getPromotionId();
      // The last CTA type and id are stored before branching, so every branch, including the
      // early-return ones, leaves them set.
      promotion.setLastCta(type);
      promotion.setLastCtaId(id);
      if (isSettingsLink(type)) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens this app's details page in system settings, launched from the current activity
        // with request code 0.
        intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
        final Activity currentActivity = EventManager.getInstance().getCurrentActivity();
        currentActivity.startActivityForResult(intent, 0);
      } else if (isPromotionLink(type)) {
        // A promotion marked as launcher starts its target with trigger LAUNCHER; any other
        // promotion link uses LINKED_PROMOTION.
        TriggerType trigger = promotion.isLauncher() ? TriggerType.LAUNCHER : TriggerType.LINKED_PROMOTION;
        // The callback fires before linkPromotion, even when linkPromotion then ignores the link
        // or cannot find the target.
        clickCallback.onPromotionLink(type);
        linkPromotion(type, trigger, prePromotionId, promotion.getCls().getTypeName());
        return;
      } else if (isNextSlideLink(type)) {
        final Bundle data = new Bundle();
        // Slide navigation only broadcasts an event with a "Slide" extra of "Next" or "Previous";
        // a listener does the moving, and onClickHandled is not called.
        data.putString("Slide", "Next");
        BroadcastHub.getInstance()
            .send("walkme.sdk.NAVIGATE_BUTTON_PRESSED", data);
        return;
      } else if (isPreviousSlideLink(type)) {
        final Bundle data = new Bundle();
        data.putString("Slide", "Previous");
        BroadcastHub.getInstance()
            .send("walkme.sdk.NAVIGATE_BUTTON_PRESSED", data);
        return;
      } else if (isSafeStartLink(type)) {
        CtaClickHandler.handleSafeStartLink(type, TriggerType.SAFE_START, prePromotionId,
            promotion.getCls().getTypeName());
      } else if (isPrevStepLink(type)) {
        clickCallback.onPrevStep();
        return;
      } else if (isStepLink(type)) {
        clickCallback.onStep();
        return;
      } else if (isSubmitLink(type)) {
      } else if (isNoneLink(type)) {
        return;
      } else if (isCustomLink(type)) {
        CtaClickHandler.handleCustomLink(type);
      } else {
        // The lowercased URI is used only for this check; openUrl receives the type with its
        // original case.
        final Uri uri = Uri.parse(type.toLowerCase());
        if (uri == null) {
          return;
        }
        CtaClickHandler.openUrl(type, null);
      }
      // Reached only after the settings, safe-start, submit, custom and plain-URL branches.
      clickCallback.onClickHandled(type);
    } catch (Exception ex) {
      Logger.logError("Could not process clk. error: %s", ex.getMessage());
    }
  }

  public static boolean isPromotionLink(String navButtonType) {
    if (navButtonType.startsWith("abbi://promotion")) {
      return true;
    }
    return false;
  }

  public static void linkPromotion(String navButtonType, TriggerType triggerType, long promoId, String mode) {
    // Linked promotions are ignored while the state manager reports the expanded state.
    if (StateManager.getInstance().isExpanded()) {
      Logger.logDebug("Do not handle linked promotion in edit state");
      return;
    }
    WMPromotionObject newPromotion = null;

    try {
      String[] parts = navButtonType.split("promotion/");
      if (parts.length > 1) {
        long promotionId = Long.valueOf(parts[1]);

        // find promotion by id
        newPromotion = PromotionManager.getInstance().getPromotion(promotionId);
        // In interactive mode the store's result replaces the manager's lookup, even when the
        // store returns null.
        if (StateManager.getInstance().isInteractive()) {
          newPromotion = PromotionStore.getInstance().findPromotion(promotionId);
        }

        if (newPromotion == null) {
          Logger.logError("Couldn't find promotion by id for linked promotion. click-type: %s", navButtonType);
          return;
        }

        Logger.logInfo("Campaign %s was linked from campaign %s", promotionId, promoId);
        // update event trackers
        // record the linking promotion
        newPromotion.getPromotionEventsData().setTriggeringCampaignId(promoId);
        newPromotion.getPromotionEventsData().setTriggeringCampaignType(mode);

        // increment the sequence id of the new promotion
        newPromotion.getPromotionEventsData().setSequenceId(newPromotion.getPromotionEventsData().getSequenceId() + 1);
        KeyboardWatcher.hideKeyboardInCurrentActivity();
        CampaignController controller = CampaignController.getInstance();
        // Running campaigns are stopped and the pending flag cleared before the target is started.
        controller.stopAll();

        PromotionManager.getInstance().setPromotionsPending(false);
        controller.startPromotion(newPromotion, triggerType);
      }
    } catch (Exception e) {
      Logger.logError(e.toString());
    }
  }

  /**
   * Starts an ACTION_VIEW intent from the application context, which is why FLAG_ACTIVITY_NEW_TASK
   * is needed; a non-empty ctaInternalPackage restricts the intent to that package.
   */
  private static void openUrl(String url, String ctaInternalPackage) {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_NEW_TASK);

      if (ctaInternalPackage != null && !ctaInternalPackage.isEmpty()) {
        intent.setPackage(ctaInternalPackage);
      }

      ABBI.getApp().startActivity(intent);
    } catch (final ActivityNotFoundException ignored) {
      Logger.logDebug("ActivityNotFoundException. message: %s. stacktrace: %s", ignored.getMessage(),
          ignored.getStackTrace());
      if (url.startsWith("market://")) {
        String finalUrl = url;
        if (url.startsWith("market://details")) {
          finalUrl = url.replace("market://", "http://play.google.com/store/apps/");
        }
        if (url.startsWith("market://search")) {
          finalUrl = url.replace("market://", "http://play.google.com/store/");
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(finalUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ABBI.getApp().startActivity(intent);
      }
    }
  }

  /**
   * Handle external-present type promotion.
   * 1. Open the url contained in the cta-link
   * 2. Set the pending-promotion for later execution
   */
  public static void handleSafeStartLink(String navButtonType, final TriggerType triggerType, long promoId,
      String mode) {

    try {
      SafeStartParams safeStartParams = new SafeStartParams(navButtonType);

      // A null id means the link had no "safestart/" part or could not be decoded, and then
      // nothing happens.
      if (safeStartParams.getPromotionId() != null) {
        // The queue is suspended and the broadcast sent before the deep link opens; the target is
        // only registered as pending, with its trigger, source id, mode and step.
        CampaignController.suspendQueue();
        BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);
        // An empty URL skips opening anything but still sets the pending promotion.
        if (!TextUtils.isEmpty(safeStartParams.getUrl())) {

          openUrl(safeStartParams.getUrl(), safeStartParams.getCtaInternalPackage());
        }

        Logger.logInfo("Campaign %s was linked from campaign %s with deep link %s",
            safeStartParams.getPromotionId(), promoId, safeStartParams.getUrl());

        // Set the pending-promotion for later display
        CampaignController.getInstance().setPending(Long.valueOf(safeStartParams.getPromotionId()), triggerType,
            promoId, mode,
            safeStartParams.getStepId());
      }
    } catch (Exception e) {
      Logger.logDebug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(),
          e.getStackTrace());
    }
  }

  public static boolean isSafeStartLink(String navButtonType) {
    if (navButtonType.startsWith("abbi://safestart")) {
      return true;
    }

    return false;
  }

  static boolean isNextSlideLink(String navButtonType) {
    return navButtonType.startsWith("abbi://nextSlide");
  }

  static boolean isPreviousSlideLink(String navButtonType) {
    return navButtonType.startsWith("abbi://previousSlide");
  }

  static boolean isCustomLink(String navButtonType) {
    return navButtonType.startsWith("abbi://custom");
  }

  static void handleCustomLink(String navButtonType) {
    try {
      // The part after "custom/" is Base64-encoded JSON holding "url" and the optional package
      // settings.
      String[] parts = navButtonType.split("custom/");
      if (parts.length > 1) {
        String url = parts[1];

        JSONObject param = ViewUtils.decodeBase64Json(url);

        String ctaInternalPackage = "";
        // When package targeting is enabled, a missing or empty "ctaInternalPackage" falls back to
        // this app's package; when disabled, the empty string leaves the intent unrestricted.
        if (param.optBoolean("ctaInternalPackageEnabled", false)) {
          ctaInternalPackage = param.optString("ctaInternalPackage", ABBI.getApp().getPackageName());
          if (ctaInternalPackage.isEmpty()) {
            ctaInternalPackage = ABBI.getApp().getPackageName();
          }
        }

        openUrl(param.optString("url"), ctaInternalPackage);
      }
    } catch (Exception e) {
      Logger.logError("Error: %s", e.getMessage());
    }
  }

  private static boolean isNoneLink(String navButtonType) {
    if (navButtonType.startsWith("abbi://none")) {
      return true;
    }
    return false;
  }

  private static boolean isSettingsLink(String navButtonType) {
    return navButtonType.startsWith("abbi://settings");
  }

  private static boolean isPrevStepLink(String navButtonType) {
    return navButtonType.startsWith("abbi://wt/step/prev");
  }

  private static boolean isStepLink(String navButtonType) {
    return navButtonType.startsWith("abbi://wt/step");
  }

  private static boolean isSubmitLink(String navButtonType) {
    return navButtonType.startsWith("abbi://submit");
  }
}
