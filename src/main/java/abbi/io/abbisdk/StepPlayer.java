/*
 * Plays a steps promotion one step at a time and relays the progress to StepListeners. Each step
 * is handed to a single StepScheduler, which calls back here as the host. The outcome, which can
 * be a result, a finish, a redirect, a message or an end, decides whether the player reports,
 * advances, jumps or stops. Steps are addressed by position in linear promotions, or by id and
 * next-step links in SWT mode. The index, the current and previous steps and the notified flag are
 * shared across these callbacks, and resetState clears them along with any pending run.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class StepPlayer implements StepScheduler.StepHost {

    private ArrayList<StepListener> listeners = new ArrayList<>();
    /**
     * In linear mode these are positions; in SWT mode they hold step ids. stepIndex == startIndex
     * marks the first step, where onPlayStart is sent.
     */
    private int stepIndex, startIndex;
    /**
     * Set once onPlayStart has gone out. Until then, advanceStep replays the current step instead
     * of moving on.
     */
    private boolean notified = false;
    /**
     * Set when advanceStep runs past the last step; after that, advanceStep does nothing until
     * startWalkThrough clears it.
     */
    private boolean finished = false;
    private boolean swtMode = false;
    private StepsPromotion currentPromotion;
    private PromotionStep2 previousStep;
    private PromotionStep2 currentStep;
    private StepScheduler scheduler;

    public interface StepListener {
        void onPlayStart(StepsPromotion promotion);
        void onStepChanged(StepsPromotion promotion, PromotionStep2 step);
        void onStepReady(StepsPromotion promoCampaign);
        void onStepFinished(StepsPromotion promotion, PromotionStep2 previousStep, PromotionStep2 currentStep, ElementBinding element);
        void onPlayEnd(StepsPromotion promotion);
        void onStepMessage(StepsPromotion promotion, String connectedCampaign);
    }

    /**
     * The scheduler is created once and reused for every step this player plays.
     */
    StepPlayer(StepListener all) {
        listeners.add(all);
        previousStep = null;
        currentStep = null;
        scheduler = new StepScheduler(this);
    }

    public void startWalkThrough(StepsPromotion promotion, int startStep) {
        // Cancels any pending scheduler run from an earlier walk-through before the new state is
        // set.
        resetState(); // Ensure clean state
        if (promotion != null) {
            swtMode = promotion.isSWT();

            this.finished = false;
            this.currentPromotion = promotion;
            this.startIndex = startStep;
            this.stepIndex = startStep;
            PromotionStep2 currentStep;
            if (swtMode) {
                currentStep = promotion.getStepById(startStep);
            } else {
                currentStep = promotion.getStep(startStep);
            }
            this.currentStep = currentStep;
            promotion.setCurrentStepId(startStep);
            playStep(this.currentStep);
        } else {
            Logger.logError("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    public void advanceStep() {
        if (finished) return;

        if (!notified && currentStep != null) {
            playStep(this.currentStep);
        } else {
            int index;
            // In linear mode with 3 steps, stepIndex 1 moves to 2, while stepIndex 2 ends the
            // walk-through. SWT mode ends when the current step has no positive next id.
            if (!swtMode && stepIndex < currentPromotion.getStepCount() - 1) {
                index = stepIndex + 1;
            } else if (!swtMode || currentPromotion.getCurrentStep().getNextStepId() == null || currentPromotion.getCurrentStep().getNextStepId() <= 0) {
                for (final StepPlayer.StepListener listener : listeners) {
                    // A null connected campaign tells listeners the flow ended normally.
                    listener.onStepMessage(currentPromotion, null);
                }
                finished = true;
                resetState();
                return;
            } else {
                index = advanceIndex(true);
            }
            stepIndex = index;
            playStepAt(index);
        }
    }

    /**
     * Stops playback and clears the player state
     */
    public void stop() {
        resetState();
    }

    public PromotionStep2 getCurrentStep() {
        return currentStep;
    }

    public PromotionStep2 getPreviousStep() {
        return previousStep;
    }

    public long getPromotionId() {
        return currentPromotion == null ? -1 : currentPromotion.getPromotionId();
    }

    /**
     * Recomputes the index and then restores currentStep, so that playStep records the step being
     * left as previous. With current B and previous A, playing A leaves previous B and current A.
     * In SWT mode the index is A's id; in linear mode it is stepIndex minus one.
     */
    public void rewindStep() {
        if (previousStep != null) {
            final PromotionStep2 temp = currentStep;
            currentStep = previousStep;
            previousStep = temp;
            int index = advanceIndex(false);
            stepIndex = index;
            currentPromotion.setCurrentStepId(index);
            final PromotionStep2 target = currentStep;
            currentStep = temp;
            playStep(target);
        }
    }

    public void replayCurrentStep() {
        if (currentStep != null) {
            playStep(currentStep);
        }
    }

    /**
     * adds a listener to the promotion player
     *
     * @param listener of promotion events
     */
    public void addListener(StepListener listener) {
        if (listener == null) return;
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void onStepResult(StepResult result) {
        // onPlayStart goes out only for the first step. notified is set inside the loop, so with
        // no listeners it stays false.
        if (stepIndex == startIndex) {
            // signal the start of each promotion
            for (StepPlayer.StepListener listener : listeners) {
                listener.onPlayStart(currentPromotion);
                notified = true;
            }
        }

        // signal to each listener that the step finished
        for (final StepPlayer.StepListener listener : listeners) {
            // Null results from pass and no-op steps pass straight through; a non-null result must
            // be an ElementBinding for this cast to work.
            listener.onStepFinished(currentPromotion, previousStep, currentStep, (ElementBinding) result);
        }
    }

    /**
     * Leaves currentPromotion, swtMode and finished alone, so getPromotionId still works after a
     * stop.
     */
    private void resetState() {
        scheduler.cancelPending();
        currentStep = null;
        previousStep = null;
        startIndex = 0;
        stepIndex = 0;
        notified = false;
    }

    private void playStepAt(int index) {
        if (currentPromotion == null) {
            Logger.logError("playStepAtIndex() called with empty step object at index: " + index);
            return;
        }

        PromotionStep2 step;
        if (swtMode) {
            step = this.currentPromotion.getStepById(index);
        } else {
            step = currentPromotion.getStep(index);
        }

        if (step != null) {
            // This runs before setCurrentStepId below, so the mode is set on the step the
            // promotion still holds as current.
            if (currentPromotion.getCurrentStep().getPromotionEventsData().isSkippable()) {
                currentPromotion.getCurrentStep().getPromotionEventsData().setStepMode(PromotionStep.StepMode.SKIPPABLE);
            } else {
                currentPromotion.getCurrentStep().getPromotionEventsData().setStepMode(PromotionStep.StepMode.DEFAULT);
            }
            stepIndex = index;
            currentPromotion.setCurrentStepId(stepIndex);
            playStep(step);
        }
    }

    /**
     * Used forward only in SWT mode, where it returns the current step's next id. In linear mode,
     * forward returns the value before the increment, and backward decrements first.
     */
    private int advanceIndex(boolean forward) {
        if (swtMode) {
            if (forward) {
                return currentPromotion.getCurrentStep()
                        .getNextStepId();
            } else {
                return currentStep.getStepUuid();
            }
        } else {
            if (forward) {
                return stepIndex++;
            } else {
                return --stepIndex;
            }
        }
    }

    protected void playStep(PromotionStep2 step) {
        if (step == null) {
            Logger.logError("PlayStep() called with empty step object");
            return;
        }

        // Shifting current to previous here is what rewindStep and the click and impression events
        // depend on.
        previousStep = currentStep;
        currentStep = step;

        switch (currentStep.getStepType()) {
            case 3:
            case 4:
            case 5:
            case 7:
                // Impressions are sent only for step types 3, 4, 5 and 7, before scheduling.
                EventTracker.sendStepImp(currentPromotion, currentStep, previousStep);
                break;
            default:
                break;
        }
        // The scheduler ignores this call while another run is still pending.
        scheduler.schedule(step);

        for (StepPlayer.StepListener listener : listeners) {
            listener.onStepReady(currentPromotion);
        }
    }

    private void beginPlayback() {
        if (stepIndex == startIndex) {
            // signal the start of each promotion
            for (StepPlayer.StepListener listener : listeners) {
                listener.onPlayStart(currentPromotion);
                notified = true;
            }
        }

        // The trailing 0 is passed unchanged to the click event.
        EventTracker.sendStepClk(currentPromotion, currentStep, previousStep, 0);

        // advance to next step..
        advanceStep();

    }


    @Override
    public void onSkipStep() {

        onStepResult(null);
    }


    @Override
    public void onStepEnded(boolean stepEnded) {
        for (StepPlayer.StepListener listener : listeners) {
            listener.onStepChanged(currentPromotion, currentStep);
        }
        // A false value means the scheduler has no retries left, so the walk-through ends; a true
        // value only notifies listeners that a retry is coming.
        if (!stepEnded) {
            // signal the end of each promotion
            for (StepPlayer.StepListener listener : listeners) {
                listener.onPlayEnd(currentPromotion);
            }

            // Clear state after notifying
            resetState();
        }
    }

    @Override
    public void onFinishStep() {
        beginPlayback();
    }

    @Override
    public void onStepRedirect(StepResult result) {

        if (stepIndex == startIndex) {
            // signal the start of each promotion
            for (StepPlayer.StepListener listener : listeners) {
                listener.onPlayStart(currentPromotion);
                notified = true;
            }
        }

        EventTracker.sendStepClk(currentPromotion, currentStep, previousStep, 0);
        // Redirect results must be YesNoOutcome; a null outcome step makes playStep log the
        // problem and do nothing.
        final PromotionStep2 nextStep = ((YesNoOutcome) result).getOutcomeValue();
        if (swtMode && nextStep != null) {
            stepIndex = nextStep.getStepUuid();
            currentPromotion.setCurrentStepId(stepIndex);
        }
        playStep(nextStep);
    }


    @Override
    public void onMessageStep() {
        String conCampaign = currentStep.getConnectedCampaign();
        for (final StepPlayer.StepListener listener : listeners) {
            listener.onStepMessage(currentPromotion, conCampaign);
        }

    }

    @Override
    public PromotionStep2 getNextStep() {
        // Linear example: with 4 steps and current id 3, the next id 4 is not below 4, so the
        // result is null. In SWT mode a missing or non-positive next id also gives null.
        if (!swtMode) {
            int nextId = currentPromotion.getCurrentStepId() + 1;
            return nextId >= currentPromotion.getStepCount()
                    ? null
                    : currentPromotion.getStep(nextId);
        }
        int nextId = currentPromotion.getCurrentStep()
                .getNextStepId() != null ? currentPromotion.getCurrentStep()
                .getNextStepId() : -1;
        return nextId > 0
                ? currentPromotion.getStepById(nextId)
                : null;
    }
}
