package abbi.io.abbisdk;

import java.util.HashMap;

/**
 * The result of a split step: whether its condition held. The next step is the one the split step's
 * "next_step_map" names for that answer.
 */
public class YesNoOutcome implements StepResult {
    private final PromotionStep2 step;
    private final boolean value;

    public YesNoOutcome(PromotionStep2 step, boolean value) {
        this.step = step;
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * @return the step to play for this answer, or null when the map names none
     */
    public PromotionStep2 getOutcomeValue() {
        if (step == null) {
            return null;
        }
        HashMap<String, Integer> nextStepMap = step.getNextStepMap();
        if (nextStepMap == null) {
            return null;
        }
        Integer nextStepId = nextStepMap.get(String.valueOf(value));
        if (nextStepId == null) {
            nextStepId = nextStepMap.get(value ? "yes" : "no");
        }
        if (nextStepId == null) {
            return null;
        }

        StepsPromotion promotion;
        if (StateManager.getInstance().isInteractive()) {
            promotion = (StepsPromotion) PromotionStore.getInstance().findPromotion(step.getPromotionId());
        } else {
            promotion = (StepsPromotion) PromotionManager.getInstance().getPromotion(step.getPromotionId());
        }
        return promotion != null ? promotion.getStepById(nextStepId) : null;
    }
}
