/*
 * Ends its step at once through onStepDone; with zero attempts the scheduler does not retry it.
 */
package abbi.io.abbisdk;

public class SkipStep implements StepHandler {
    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        if (callback != null)
            callback.onStepDone();
    }

    @Override
    public int getRetryDelayMs() {
        return 0;
    }
}
