/*
 * Ends its step at once with a null result, and has no retries and no delay.
 */
package abbi.io.abbisdk;

public class NoopStep implements StepHandler {
    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        callback.onStepResult(null);
    }

    @Override
    public int getRetryDelayMs() {
        return 0;
    }
}
