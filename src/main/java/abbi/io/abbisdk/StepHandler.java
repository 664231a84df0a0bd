/*
 * A step type's behaviour: its run logic, plus the retry count and delay that StepScheduler uses
 * when it runs the step.
 */
package abbi.io.abbisdk;

public interface StepHandler {

    int getMaxAttempts();

    void execute(PromotionStep2 step, StepScheduler.StepCallback callback);

    int getRetryDelayMs();
}
