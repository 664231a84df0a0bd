package abbi.io.abbisdk;

public interface StepHandler {

    int getInitialDelay();

    void execute(PromotionStep2 step, StepScheduler.StepCallback callback);

    int getTimeout();
}
