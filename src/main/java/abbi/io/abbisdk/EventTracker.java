package abbi.io.abbisdk;

import abbi.io.abbisdk.EventReporter.EventType;
import abbi.io.abbisdk.PromotionTrigger.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class EventTracker {

  private static String getContentType(int s) {
    switch (s) {
      case 0:
        return "Spotlight";
      case 1:
        return "Balloon";
      case 2:
        return "popup-step";
      case 3:
        return "wait";
      case 4:
        return "wm-data";
      case 5:
        return "split";
      case 6:
        return "pending";
      case 7:
        return "connected";
    }
    return "";
  }

  static void sendStepImp(StepsPromotion promo, PromotionStep2 step, PromotionStep2 prevStep) {
    try {
      JSONObject params = new JSONObject();
      params.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promo.getSteps().indexOf(step));
      params.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid()
          : promo.getSteps().indexOf(prevStep));
      params.put("content_type", getContentType(step.getStepType()));
      params.put("play_reason", step.getPromotionEventsData().getPlayReason());
      params.put("play_count", step.getPromotionEventsData().getPlayCount());
      sendStepEvent(promo, params, EventType.STEP_IMP);
    } catch (Exception e) {
      Logger.printException(e);
    }
  }

  static void sendStepClk(StepsPromotion promo, PromotionStep2 step, PromotionStep2 prevStep, int clkReason) {
    try {
      JSONObject params = new JSONObject();
      params.put("clk_type", step.getElement().getClickType());
      params.put("cta_id", step.getElement().getCtaId());
      params.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promo.getSteps().indexOf(step));
      params.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid()
          : promo.getSteps().indexOf(prevStep));
      params.put("clk_reason", clkReason);
      params.put("content_type", getContentType(step.getStepType()));
      params.put("play_reason", step.getPromotionEventsData().getPlayReason());
      params.put("play_count", step.getPromotionEventsData().getPlayCount());
      sendStepEvent(promo, params, EventType.STEP_CLK);
    } catch (Exception e) {

      Logger.printException(e);
    }
  }

  static void sendPromoClk(StepsPromotion promo, String clkType) {
    try {
      JSONObject params = new JSONObject();
      Map<String, Object> promoParams = UserData.getInstance().getAttributes().getAttributeMap();

      params.put("clk_type", clkType);
      params.put("content_type", promo.getCls().getTypeName());
      params.put("play_count", promo.getPromotionCount());
      params.put("__attributes__", new JSONObject(promoParams));
      sendStepEvent(promo, params, EventType.PROMO_CLK);

      updateEventCounts((WMPromotionObject) promo, clkType);
    } catch (Exception e) {
      Logger.printException(e);
    }

  }

  static void sendPromoImp(WMPromotionObject promo) {
    try {
      sendPromoEvent(promo, new JSONObject(), EventType.PROMO_IMP);
    } catch (Exception e) {
      Logger.printException(e);
    }
  }

  static void sendPromoClkWithCta(WMPromotionObject promo, long ctaId, String ctaIdType) {
    try {
      JSONObject params = new JSONObject();
      params.put("clk_type", ctaIdType);
      params.put("cta_id", ctaId);
      sendPromoEvent(promo, params, EventType.PROMO_CLK);

      updateEventCounts(promo, ctaIdType);
    } catch (Exception e) {
      Logger.printException(e);
    }
  }

  static void sendSlideImp(WMPromotionObject promoargs, Integer currentIdx, Integer prevIdx, int currentSequenceId,
      int prevSequenceId,
      int playCount) {

    try {
      JSONObject params = new JSONObject();

      if (promoargs.isWalkthrough()) {
        int stepIdx = currentIdx == null ? -1 : currentIdx;
        int prevStepIdx = prevIdx == null ? -1 : prevIdx;
        params.put("step_idx", stepIdx);
        params.put("prev_step_idx", prevStepIdx);
      }

      params.put("sub_sequence_id", currentSequenceId);
      params.put("prev_sub_sequence_id", prevSequenceId);
      params.put("content_type", "slide");
      params.put("play_count", playCount);
      sendStepEvent(promoargs, params, EventType.STEP_IMP);
    } catch (Exception e) {

      Logger.printException(e);
    }
  }

  private static void updateEventCounts(WMPromotionObject promoArgs, String type) {
    try {
      if (promoArgs.getPromotionEventsData().isLinked() || promoArgs.getPromotionEventsData().isTriggered()
          || promoArgs.isLauncher()) {
      } else {
        // update display promotions
        final long promoId = promoArgs.getPromotionId();
        Logger.logDebug("sendPromotionImp: increment display count for promotion id = %s", promoId);

        // increment the impression count unless the cta is maybe-later
        if (!type.equals("abbi://maybe")) {

          PromoStore.getInstance().incrementImpression(promoId);
        }

        ImpressionTracker.getInstance().addImpression(promoId, promoArgs.getTrigger());
        PromotionManager.getInstance().removePromotion(promoId);
      }

      if (promoArgs.isLauncher() || StateManager.getInstance().isInteractive() || promoArgs
          .getPromotionEventsData().isLinked()
          || promoArgs.getPromotionEventsData().isTriggered()) {
        Logger.logDebug("Don't updateEventPromotions (maybe,ok...)");
        return;
      }

      // store the clicked cta as the promotion status
      final long promoId = promoArgs.getPromotionId();

      PromoStore.getInstance().updatePromoStatus(promoId, type);
    } catch (Exception e) {
      Logger.logError("Click type Event update FAILED , err %s", e.getLocalizedMessage());
    }
  }

  private static void sendPromoEvent(WMPromotionObject promo, JSONObject params, EventType eventType) {
    try {
      Map<String, Object> promoParams = UserData.getInstance().getAttributes().getAttributeMap();

      // building params
      params.put("promotion_id", promo.getPromotionId());
      params.put("trigger", promo.getPromotionEventsData().getTrigger());
      if (promo.getPromotionEventsData().isLinked() || promo.getPromotionEventsData().isTriggered()) {
        params.put("triggering_campaign_id",
            promo.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API
                ? promo.getPromotionEventsData().getTriggerApiId()
                : Long.toString(promo.getPromotionEventsData().getTriggeringCampaignId()));
        params.put("triggering_campaign_type", promo.getPromotionEventsData().getTriggeringCampaignType());
      }
      params.put("content_type", promo.getCls().getTypeName());
      params.put("play_count", promo.getPromotionCount());
      params.put("promotion_revision_id", promo.getPromotionRevisionId());
      params.put("sequence_id", promo.getPromotionEventsData().getSequenceId());

      params.put("__attributes__", new JSONObject(promoParams));

      EventReporter.getInstance().trackEvent(eventType, params);
    } catch (Exception e) {
      Logger.printException(e);
    }
  }

  static void sendSlideClk(WMPromotionObject promoArgs, Integer currentIdx, Integer prevIdx, int currentSequenceId,
      int prevSequenceId, int playCount) {

    try {
      JSONObject params = new JSONObject();
      if (promoArgs.isWalkthrough()) {
        int stepIdx = currentIdx == null ? -1 : currentIdx;
        int prevStepIdx = prevIdx == null ? -1 : prevIdx;
        params.put("step_idx", stepIdx);
        params.put("prev_step_idx", prevStepIdx);
      }

      params.put("sub_sequence_id", currentSequenceId);
      params.put("prev_sub_sequence_id", prevSequenceId);

      params.put("clk_type", "abbi://SlideChanged");
      params.put("content_type", "slide");
      params.put("play_count", playCount);
      sendStepEvent(promoArgs, params, EventType.STEP_CLK);
    } catch (Exception e) {
      Logger.printException(e);
    }
  }

  private static void sendStepEvent(WMPromotionObject promo, JSONObject params, EventType eventType) {
    try {

      params.put("promotion_id", promo.getPromotionId());
      params.put("trigger", promo.getPromotionEventsData().getTrigger());
      if (promo.getPromotionEventsData().isLinked() || promo.getPromotionEventsData().isTriggered()) {
        params.put("triggering_campaign_id",
            promo.getPromotionEventsData().getTriggerType() == TriggerType.TRIGGER_API
                ? promo.getPromotionEventsData().getTriggerApiId()
                : Long.toString(promo.getPromotionEventsData().getTriggeringCampaignId()));
        params.put("triggering_campaign_type", promo.getPromotionEventsData().getTriggeringCampaignType());
      }
      params.put("promotion_revision_id", promo.getPromotionRevisionId());
      params.put("sequence_id", promo.getPromotionEventsData().getSequenceId());

      if (eventType == EventType.PROMO_CLK) {
        EventReporter.getInstance().trackEvent(eventType, params);
      } else {
        EventReporter.getInstance().reportEvent(eventType, params);
      }
    } catch (Exception e) {
      Logger.printException(e);
    }
  }
}
