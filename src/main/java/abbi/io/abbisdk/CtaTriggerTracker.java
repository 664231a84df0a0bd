package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// Tracks which CTAs were triggered per promotion in the current and previous sessions
public class CtaTriggerTracker {

  private static CtaTriggerTracker instance;
  private Set<String> previousSessionCtas;
  private Set<String> currentSessionCtas;

  public static String storeName = "CTA_MANAGER";

  private static String currentSessionKey = "CTA_TRIGGERED_CURRENT_SESSION";
  private static String previousSessionKey = "CTA_TRIGGERED_PREVIOUS_SESSION";

  private CtaTriggerTracker() {
    try {
      // previous session store
      Object rawSet = PromoStore.getInstance().getValue(storeName, previousSessionKey);
      this.previousSessionCtas = rawSet != null && rawSet instanceof HashSet ? (HashSet) rawSet : new HashSet<String>();
      rawSet = PromoStore.getInstance().getValue(storeName, currentSessionKey);
      this.currentSessionCtas = rawSet != null && rawSet instanceof HashSet ? (HashSet) rawSet : new HashSet<String>();
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  public static CtaTriggerTracker getInstance() {
    if (instance == null) {
      instance = new CtaTriggerTracker();
    }
    return instance;
  }

  // Gets triggered ctas by promotion id
  public ArrayList getTriggeredCtas(long promotionId) {
    ArrayList triggeredCtas = new ArrayList();
    Iterator<String> ctasIterator = previousSessionCtas.iterator();
    while (ctasIterator.hasNext()) {
      String value = ctasIterator.next();
      if (value.startsWith(promotionId + ",")) {
        // CTA key format: PROMO_ID,CTA_ID
        String[] split = value.split(",");
        if (split.length > 1 && !split[1].equals("ANY")) {
          triggeredCtas.add(split[1]);
        }

      }
    }
    return triggeredCtas;
  }

  public void markTriggered(long promotionId, String ctaId) {
    try {
      // CTA key format: PROMO_ID,CTA_ID
      String ctaPromoKey = String.format("%d,%s", promotionId, ctaId);
      // Also mark the promotion's any-cta key
      String anyCTAPromoKey = String.format("%d,%s", promotionId, "ANY");
      this.currentSessionCtas.add(ctaPromoKey);
      this.currentSessionCtas.add(anyCTAPromoKey);

      // Update local storage
      PromoStore.getInstance().putValue(storeName, currentSessionKey, currentSessionCtas);
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  // Returns true if already triggered this session
  public boolean isTriggeredThisSession(String serialized) {
    return currentSessionCtas != null && currentSessionCtas.contains(serialized);
  }

  public void rotateSessions() {
    // Copy current to previous session
    if (currentSessionCtas != null) {
      this.previousSessionCtas.addAll(currentSessionCtas);
      // reset current session
      this.currentSessionCtas.clear();
    }
    // Persist the current session
    PromoStore.getInstance().putValue(storeName, currentSessionKey, currentSessionCtas);
    // Persist the previous session
    PromoStore.getInstance().putValue(storeName, previousSessionKey, previousSessionCtas);
  }

  // Returns true if triggered in a previous session
  public boolean wasTriggeredPreviousSession(String ctaKey) {
    return previousSessionCtas != null && previousSessionCtas.contains(ctaKey);
  }
}
