package abbi.io.abbisdk;

public class PassStep implements StepHandler {
    @Override
    public int getInitialDelay() {
        return 40;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        callback.onStepResult(null);
    }

    @Override
    public int getTimeout() {
        return 500;
    }
}
