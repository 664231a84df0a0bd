package abbi.io.abbisdk;

public class SkipStep implements StepHandler {
    @Override
    public int getInitialDelay() {
        return 0;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        if (callback != null)
            callback.onStepDone();
    }

    @Override
    public int getTimeout() {
        return 0;
    }
}
