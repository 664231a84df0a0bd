package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ExpiryCalculator {

  /**
   * When presenting a promotion with may-later as action,
   * we need to calculate when this promotion will present again:
   * the configured number of days, or a random 1-5 days.
   */
  public static Long getNextExpiryTime() {
    int maybeIntervalDays = 1 + new Random().nextInt(5);
    AppDefinition appDefinition = EventManager.getInstance().getAppData();
    if (appDefinition != null && appDefinition.getMaybeFrequencyType() != null
        && appDefinition.getMaybeFrequencyType().equals("days")) {
      maybeIntervalDays = EventManager.getInstance().getAppData().getMaybeInterval();
    }
    final Date result = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(result);

    cal.add(Calendar.DATE, maybeIntervalDays);
    final Date nextExpDate = cal.getTime();
    return nextExpDate.getTime();
  }

  // normalize time to ensure only accepted units are processed
  private static String normalizePeriodUnit(String u) {
    switch (u) {
      case "days":
      case "weeks":
      case "months":
        return "time";
      case "sessions":
        return "session";
    }
    return u;
  }

  /**
   * Check if maybe-later time is up to show the promotion again
   */
  public static boolean isMaybeTimeUp(Long promoId) {
    Long expStamp = PromoStore.getInstance().getPromoStatuses().get(promoId).getTime();
    String state = PromoStore.getInstance().getPromoStatuses().get(promoId).getState();
    Long now = new Date().getTime();
    return state.equals("abbi://maybe") && now >= expStamp;
  }

  /**
   * Checks whether the frequency period of the promotion has passed,
   * by time since the last stored stamp or by session count.
   */
  public static boolean isPeriodPassed(Long promotionId, int allowedCallCount, String periodInterval) {
    try {
      String periodUnit = normalizePeriodUnit(periodInterval);
      if (periodUnit.equals("time")) {
        Long lastCallStamp = PromoStore.getInstance().getPromoStatuses().get(promotionId).getTime();
        return isTimePeriodPassed(lastCallStamp, allowedCallCount, periodInterval);
      } else if (periodUnit.equals("session")) {
        if (PromoStore.getInstance().getSessionCounters().get(promotionId) == null) {
          // there is no session count stored yet for this promotion, promotion never seen
          return true;
        }
        return (PromoStore.getInstance().getSessionCounters().get(promotionId) > allowedCallCount);
      }
    } catch (Exception e) {
      Logger.logError("Failed to check if period passed " + e.getMessage());
    }
    return true;
  }

  private static boolean isTimePeriodPassed(Long lastCallStamp, int allowedCallCount, String periodInterval) {
    final Long now = new Date().getTime();
    Long nextCallTime = 0L;
    switch (periodInterval) {
      case "days":
        nextCallTime = lastCallStamp + allowedCallCount * 1000L * 60L * 60L * 24L;
        break;
      case "weeks":
        nextCallTime = lastCallStamp + allowedCallCount * 1000L * 60L * 60L * 24L * 7L;
        break;
      case "months":
        nextCallTime = lastCallStamp + allowedCallCount * 1000L * 60L * 60L * 24L * 30L;
        break;
    }
    return (now >= nextCallTime);
  }
}
