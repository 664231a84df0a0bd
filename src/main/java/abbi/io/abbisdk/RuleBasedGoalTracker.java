/*
 * Polls the rule-based goals on the main thread. The constructor keeps only the actions that have
 * an expression and schedules sampleTask. Each run resolves every unmatched goal's expression,
 * evaluates it, and sends the goal to GoalsManager with source "RBG" the first time it yields
 * true. The task reposts itself until stopSampling clears the flag and drops the pending post.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Samples the app's rule-based goals (the actions with an expression) every few seconds and sends a
 * goal the first time its expression holds.
 */
public class RuleBasedGoalTracker {

    /**
     * Milliseconds between samples; the first sample also waits this long.
     */
    private static final long sampleInterval = 2000L;
    private final List<RuleBasedGoal> goals = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sampling = false;

    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            sample();
            // The flag is checked after sample(), so a stop that happens during a run still
            // prevents the repost.
            if (sampling) {
                handler.postDelayed(this, sampleInterval);
            }
        }
    };

    public RuleBasedGoalTracker(AppDefinition appData) {
        JSONArray actions = appData.getActions();
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null && !TextUtils.isEmpty(action.optString("expression"))) {
                goals.add(new RuleBasedGoal(action));
            }
        }
        // With no goal, nothing is posted and sampling stays false.
        if (!goals.isEmpty()) {
            sampling = true;
            handler.postDelayed(sampleTask, sampleInterval);
        }
    }

    private void sample() {
        for (RuleBasedGoal goal : goals) {
            // A goal fires at most once for this tracker's life.
            if (goal.isMatched()) {
                continue;
            }
            try {
                String expression = AbbiExpressionParser.resolveExpression(goal.getExpression());
                // Boolean.valueOf is true only for the text "true", ignoring case. Any other
                // result, including null, leaves the goal unmatched so it is tried again next
                // time.
                if (Boolean.valueOf(JsEvaluator.evaluateExpression(expression))) {
                    goal.setMatched(true);
                    GoalsManager.getInstance().addGoal(goal.getName(), toMap(goal.getAttributes()), "RBG");
                }
            } catch (Exception e) {
                Logger.logError("rule based goal %s: %s", goal.getName(), e.getMessage());
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            // Copies only the top-level keys. Nested objects and arrays go in as the JSON values
            // themselves.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    public void stopSampling() {
        sampling = false;
        handler.removeCallbacks(sampleTask);
    }
}
