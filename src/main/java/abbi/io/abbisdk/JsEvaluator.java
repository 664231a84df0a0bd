package abbi.io.abbisdk;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Evaluates the JavaScript expression a campaign filter or split step becomes once
 * {@link AbbiExpressionParser} has put in the values it names (NOT(x) stands for !x).
 */
public class JsEvaluator {

    private static final String HELPERS = "function NOT(value) { return !value; }";

    /**
     * @param expression the resolved expression
     * @return the result as a string ("true"/"false" for a condition), or "false" when it can't be evaluated
     */
    public static String evaluateExpression(String expression) {
        if (expression == null) {
            return String.valueOf(false);
        }
        Context context = Context.enter();
        try {
            // interpreted mode: no class generation at runtime
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initSafeStandardObjects();
            context.evaluateString(scope, HELPERS, "helpers", 1, null);
            Object result = context.evaluateString(scope, expression, "expression", 1, null);
            if (result == null || result instanceof Undefined) {
                return String.valueOf(false);
            }
            String value = Context.toString(result);
            Logger.logDebug("Expression %s evaluated to %s", expression, value);
            return value;
        } catch (Exception e) {
            Logger.logError("Failed to evaluate expression %s: %s", expression, e.getMessage());
            return String.valueOf(false);
        } finally {
            Context.exit();
        }
    }
}
