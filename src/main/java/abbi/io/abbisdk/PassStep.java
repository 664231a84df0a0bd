/*
 * Reports a null result at once; its 40 attempts at 500 ms never come into play, because
 * onStepDone is never called.
 */
package abbi.io.abbisdk;

public class PassStep implements StepHandler {
    @Override
    public int getMaxAttempts() {
        return 40;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        callback.onStepResult(null);
    }

    @Override
    public int getRetryDelayMs() {
        return 500;
    }
}
