package abbi.io.abbisdk;

import android.text.TextUtils;

/**
 * A "wait for" step: checks the step's condition (its filter expression) every half second, for up
 * to five minutes; the walkthrough moves on as soon as it holds and ends if it never does.
 */
public class WaitForStepHandler implements StepHandler {

    @Override
    public int getMaxAttempts() {
        // With the 500 ms retry delay below, 600 attempts give the five minutes: 600 × 0.5 s = 300
        // s.
        return 600;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        try {
            String expression = PromotionEvaluator.getInstance().parseStepExpression(step.getPromotionId(), step.getFilterId());
            // A step without an expression counts as fulfilled at once.
            boolean fulfilled = TextUtils.isEmpty(expression) || Boolean.valueOf(JsEvaluator.evaluateExpression(expression));
            if (fulfilled) {
                callback.onStepResult(null);
            } else {
                callback.onStepDone();
            }
        } catch (Exception exception) {
            // A failing parse or evaluation is reported like an unmet condition.
            Logger.logError("WaitForStep exception: " + exception.getMessage());
            callback.onStepDone();
        }
    }

    @Override
    public int getRetryDelayMs() {
        return 500;
    }
}
