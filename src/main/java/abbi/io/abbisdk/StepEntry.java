/*
 * Snapshot of a StepsPromotion's name, trigger data, steps and step positions, taken once in the
 * constructor together with three flags the caller passes in. Only position changes afterwards,
 * through setPosition; every other field is only read after construction.
 */
package abbi.io.abbisdk;

import java.util.List;

public class StepEntry {
    private PromotionKinds.PromotionKind type;
    /**
     * Stays 0 until setPosition is called.
     */
    private int position = 0;
    private String name;
    private PromotionStep.TriggerType promotionEvents;
    private long eventsTime;
    /**
     * The promotion's step that was current at construction.
     */
    private PromotionStep2 target;
    /**
     * Holds the promotion's current step id, taken from getCurrentStepId.
     */
    private int stepCount;
    /**
     * Holds the promotion's total step count, taken from getStepCount.
     */
    private int stepIndex;
    /**
     * The list that getSteps returned at construction; this class makes no copy of it.
     */
    private List<PromotionStep2> steps;
    /**
     * Number of edited steps, taken from countEditedSteps.
     */
    private int limit;
    private boolean repeatable;
    private boolean skippable;
    private boolean optional;

    public StepEntry(StepsPromotion stepsPromotion, boolean repeatable, boolean skippable, boolean optional) {
        this.name = stepsPromotion.getName();
        this.promotionEvents = stepsPromotion.getPromotionEventsData().getTriggerType();
        this.eventsTime = stepsPromotion.getPromotionEventsData().getTimestamp();
        this.target = stepsPromotion.getCurrentStep();
        this.stepCount = stepsPromotion.getCurrentStepId();
        this.stepIndex = stepsPromotion.getStepCount();
        this.steps = stepsPromotion.getSteps();
        this.limit = stepsPromotion.countEditedSteps();
        this.repeatable = repeatable;
        this.skippable = skippable;
        this.optional = optional;
        this.type = stepsPromotion.getCls();
    }

    public PromotionKinds.PromotionKind getType() {
        return type;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public PromotionStep.TriggerType getPromotionEvents() {
        return promotionEvents;
    }

    public long getEventsTime() {
        return eventsTime;
    }

    public PromotionStep2 getTarget() {
        return target;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public List<PromotionStep2> getSteps() {
        return steps;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getPosition() {
        return position;
    }
}
