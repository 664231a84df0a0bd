/*
 * Extends Goal with a rule expression and an attributes object read from the same JSON, plus a
 * matched flag that starts false and changes only through setMatched.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class RuleBasedGoal extends Goal {
    private JSONObject attributes;
    private boolean matched = false;
    private String expression;

    public RuleBasedGoal(JSONObject jo) {
        super(jo);
        try {
            // A missing expression becomes an empty string, while a missing or non-object
            // attributes value becomes null, so getAttributes can return null.
            this.expression = jo.optString("expression");
            this.attributes = jo.optJSONObject("attributes");

        } catch (Exception e) {
            Logger.logError("WMRuleBasedGoalObject " + e.getMessage());
        }

    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public JSONObject getAttributes() {
        return this.attributes;
    }

    public boolean isMatched() {
        return matched;
    }

    public String getExpression() {
        return expression;
    }

}
