/*
 * Chooses which promotion to show by weighted random pick. setDynamicPromotionsList fills a list
 * in which each eligible promotion appears once per unit of priority times a path-based count, so
 * more frequent entries are picked more often. getCurrentDynamicPromotion draws an index from a
 * range that is enlarged early in the session, so it more often returns null then. Per-path
 * statistics can further suppress the pick or redirect it to another entry.
 * setDynamicPromotionsList must run first for any promotion to be returned.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DynamicPromotionSelector {
    /**
     * Weighted list holding repeated references to the same promotion; indices into it are drawn
     * at random and also stored in the statistics entries.
     */
    private ArrayList<WMPromotionObject> promotions = new ArrayList();
    private PromotionLoader promotionList;
    private EventTracker store = EventTracker.getInstance();

    public WMPromotionObject getCurrentDynamicPromotion() {
        WMPromotionObject wMPromotionObject = null;
        try {
            double sessionDuration = SdkManager.getInstance().getSessionDuration();
            double targetSessionDuration = SdkManager.getInstance().getSessionRatio();

            if (promotions.size() > 0) {
                int index = 0;
                long boost = 0;
                int promotionListIndex = promotions.size() - 1;
                // A zero or negative target gives ratio 0 and no boost.
                double ratio = targetSessionDuration > 0 ? sessionDuration / targetSessionDuration : 0;
                if (targetSessionDuration > 0 && sessionDuration < targetSessionDuration) {
                    double factor = 1 - ratio;
                    // Example: 10 entries (last index 9), session 30 against target 120 gives
                    // ratio 0.25, factor 0.75 and boost (long)6.75 = 6.
                    boost = (long) (factor * promotionListIndex);
                }

                Random random = new Random();
                // Draws from 0 to last index plus boost; with the example above, nextInt(16)
                // yields 0..15, and 10..15 (6 of 16 outcomes) mean no promotion.
                index = random.nextInt((int) (promotionListIndex + boost) + 1);
                if (index > promotionListIndex) {
                    return null;
                }

                long promotionId = promotions.get(index).getPromotionId();


                String path = store.getCurrentViewsPath();
                // Statistics are looked up by the chosen promotion's id, and only an entry whose
                // path equals the current view path applies.
                List<PromotionState> statistics = this.promotionList.getStatistics().get(promotionId);

                if (statistics != null) {
                    for (PromotionState stat: statistics) {
                        if (stat.getPath().contentEquals(path)) {
                            double d2 = stat.getThreshold();
                            if ((sessionDuration < d2 && sessionDuration < d2)) {
                                // Before the entry's threshold the promotion is shown with a
                                // chance of 1 in pathFactor; for threshold 100 and session 50,
                                // pathFactor is (int)(10*0.5+1) = 6.
                                int pathFactor = (int) (10 * (1 - (sessionDuration / d2)) + 1);
                                random = new Random();
                                if (random.nextInt(pathFactor) != 0) {
                                    return null;
                                }
                                // The stored index selects from the weighted list, not from the
                                // loader's promotion list, so it may return a different entry than
                                // the one drawn.
                                return promotions.get((int) stat.getIndex());
                            }
                        }
                    }
                }
                // Used when no statistics entry matched, or when the session had already reached
                // the threshold of each matching entry.
                wMPromotionObject = this.promotions.get(index);
            }

            return wMPromotionObject;
        } catch (Exception err) {
            Logger.logError("===ERR getCurrentDynamicPromotion " + err.getLocalizedMessage());
            return null;
        }
    }

    public void setDynamicPromotionsList(PromotionLoader promotionList) {
        Logger.logVerbose("setDynamicPromotionsList   ");
        try {
            if (promotionList == null) {
                Logger.logVerbose("===ERR setDynamicPromotionsList  , data is null");
                return;
            }
            this.promotionList = promotionList;

            String path = store.getCurrentViewsPath();
            // Only promotions with a display count below 1 are added; the others never enter the
            // list.
            for (WMPromotionObject promotion : this.promotionList.getHappyMomentPromotions()) {
                int displayCount = promotion.getDisplayCount();
                if (displayCount < 1) {
                    int count = 1;
                    List<PromotionState> statistics = this.promotionList.getStatistics().get(promotion.getPromotionId());
                    if (statistics != null) {
                        for (PromotionState stat : statistics) {
                            if (path.contentEquals(stat.getPath())) {
                                // Each statistics entry for the current path adds ten copies per
                                // unit of weight above 0.1, truncated; a weight of 0.1 or less
                                // adds none.
                                int recurrence = (int) ((stat.getWeight() - 0.1) * 10);
                                if (recurrence > 0) {
                                    count += recurrence;
                                }
                            }
                        }
                    }

                    // Example: priority 2 with count 3 appends 6 references; priority 0 appends
                    // none.
                    int k = promotion.getPriority() * count;
                    for (int j = 0; j < k; j++) {
                        // Entries are appended to whatever the list already holds.
                        promotions.add(promotion);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("===ERR setDynamicPromotionsList " + e.getLocalizedMessage());
        }
    }
}
