/*
 * Evaluates a split step's filter expression to a yes/no outcome. If the expression has no
 * STEP_ELEMENT_VISIBLE(id) tokens, it is evaluated in JavaScript at once. Otherwise each
 * referenced sub-step is run through its own StepScheduler, and each one records true or false in
 * results. Once every id in pendingIds has a result, the tokens are replaced with those booleans,
 * and the evaluated expression becomes the outcome sent through the weak callback. Any failure
 * gives a false outcome.
 */
package abbi.io.abbisdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitStep implements StepHandler {
    private static String elementVisibleToken = "STEP_ELEMENT_VISIBLE";

    private PromotionStep2 step;
    private String stepData;
    private long promotionId;

    private WeakReference<StepScheduler.StepCallback> callbackRef;
    /**
     * Sub-step ids found in the expression; the final evaluation waits until each of them has an
     * entry in results.
     */
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    private HashMap<Integer, Boolean> results = new HashMap<Integer, Boolean>();

    SplitStep() {
    }

    /**
     * Returns null for a sub-step that has not reported, so the substituted expression then
     * contains the text "null".
     */
    private Boolean getResult(Integer stepId) {
        return !results.containsKey(stepId) ? null : results.get(stepId);
    }

    /**
     * Almost every host event counts as visible (true), including a request for the next step.
     * onStepEnded records false on every call, including one that reports a retry is pending.
     */
    private void scheduleVisibilityCheck(PromotionStep2 current) {
        new StepScheduler(new StepScheduler.StepHost() {

            @Override
            public void onStepResult(StepResult arg) {
                recordResult(current.getStepUuid(), true);
            }

            @Override
            public void onStepEnded(boolean stepEnd) {
                recordResult(current.getStepUuid(), false);
            }

            @Override
            public void onStepRedirect(StepResult arg) {
                recordResult(current.getStepUuid(), true);
            }

            @Override
            public void onSkipStep() {
                recordResult(current.getStepUuid(), true);
            }

            @Override
            public void onFinishStep() {
                recordResult(current.getStepUuid(), true);
            }

            @Override
            public void onMessageStep() {
                recordResult(current.getStepUuid(), true);
            }

            @Override
            public PromotionStep2 getNextStep() {
                recordResult(current.getStepUuid(), true);
                return null;
            }
        }).schedule(current);
    }

    /**
     * Keyed by step uuid; a second report for the same id overwrites the first. Once all pending
     * ids are present, each later call evaluates and reports again.
     */
    private void recordResult(Integer index, Boolean result) {
        try {
            results.put(index, result);

            // wait until every sub step has reported
            for (Integer processingIndex : pendingIds) {
                if (!results.containsKey(processingIndex)) {
                    return;
                }
            }

            String evaluatedResult = JsEvaluator.evaluateExpression(substituteResults(stepData));
            StepResult outcome = new YesNoOutcome(step, Boolean.valueOf(evaluatedResult));
            callbackRef.get().onStepResult(outcome);

        }catch (Exception exception){
            // Evaluation or callback errors give a "no" outcome, so the flow always gets a result.
            Logger.logError("failed to handle with split step "+ exception.getMessage());
            StepResult outcome = new YesNoOutcome(step, false);
            callbackRef.get().onStepResult(outcome);
        }
    }

    /**
     * For "STEP_ELEMENT_VISIBLE(12)", the substring runs from just after "(" to the last ")",
     * which yields 12. Each id is added before its sub-step is scheduled, and schedule only posts
     * the sub-step, so it is not run inside this loop.
     */
    private void collectSubStepIds(String stepData) {
        if (stepData.contains(elementVisibleToken)) {
            Pattern pattern = Pattern.compile(elementVisibleToken + "\\((.*?)\\)");
            Matcher matcher = pattern.matcher(stepData);

            while (matcher.find()) {
                String sub = matcher.group();
                int subId = Integer.valueOf(sub.substring(elementVisibleToken.length() + 1, sub.lastIndexOf(')')));
                pendingIds.add(subId);

                StepsPromotion promotion;
                // Interactive mode looks the promotion up in PromotionStore, and normal play looks
                // it up in PromotionManager.
                if (StateManager.getInstance().isInteractive()) {
                    promotion = (StepsPromotion) PromotionStore.getInstance().findPromotion(promotionId);
                } else {
                    promotion = (StepsPromotion) PromotionManager.getInstance().getPromotion(promotionId);
                }
                scheduleVisibilityCheck(promotion.getStepById(subId));
            }
        }
    }

    /**
     * The matcher walks the original text, while replaceFirst edits the copy from the left, so the
     * tokens are replaced in order. With results 12→true and 15→false, "STEP_ELEMENT_VISIBLE(12)
     * && STEP_ELEMENT_VISIBLE(15)" becomes "true && false".
     */
    private String substituteResults(String stepData) {
        if (stepData.contains(elementVisibleToken)) {
            String regex = elementVisibleToken + "\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(stepData);

            while (matcher.find()) {
                String sub = matcher.group();
                int subId = Integer.valueOf(sub.substring(elementVisibleToken.length() + 1, sub.lastIndexOf(')')));
                stepData = stepData.replaceFirst(regex, String.valueOf(getResult(subId)));
            }
        }
        return stepData;
    }

    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public void execute(PromotionStep2 step, StepScheduler.StepCallback callback) {
        try {
            this.callbackRef = new WeakReference<>(callback);
            this.step = step;
            this.promotionId = step.getPromotionId();
            this.stepData = PromotionEvaluator.getInstance().parseStepExpression(promotionId, step.getFilterId());
            // Without tokens there is nothing to wait for, so the result is evaluated and reported
            // synchronously.
            if (stepData.contains(elementVisibleToken)) {
                collectSubStepIds(stepData);
            } else {
                StepResult result = new YesNoOutcome(step, Boolean.valueOf(JsEvaluator.evaluateExpression(stepData)));
                callback.onStepResult(result);
            }
        }catch (Exception exception){
            // For example, a null expression or a failed parse becomes a "no" outcome instead of
            // an exception.
            StepResult result = new YesNoOutcome(step, false);
            callback.onStepResult(result);
        }
    }

    @Override
    public int getRetryDelayMs() {
        return 0;
    }
}
