/*
 * Decides whether a promotion's filter passes, and turns a promotion's step filters into resolved
 * expression strings. evalPromotionFilter reads the promotion's "filter" expression from a lazily
 * loaded AppConfig context, resolves it with AbbiExpressionParser and hands it to JsEvaluator.
 * parseStepExpression finds the promotion in PromotionStore in interactive mode, or in
 * PromotionManager otherwise. It reads one keyed step expression and, only in interactive mode,
 * first rewrites its conditions to literal true through simplifyExpression. The cached context is
 * the one piece of shared state, guarded by the instance lock that every public instance method
 * takes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {
    /**
     * Built on the first getInstance call; the class-level lock on getInstance keeps two threads
     * from creating separate instances.
     */
    private static volatile PromotionEvaluator instance;
    /**
     * Either injected by setPromotionContext or parsed from stored preferences on first need; it
     * is only read and written under the instance lock.
     */
    private AppConfig promotionContext;

    private PromotionEvaluator() {
    }

    public static synchronized PromotionEvaluator getInstance() {
        if (instance == null) {
            instance = new PromotionEvaluator();
        }

        return instance;
    }

    // Replaces every supported condition in the expression with "true".
    static String simplifyExpression(String expression) {
        // A null expression throws on the first contains call, and the catch logs it and returns
        // null. Any other exception midway returns the expression as rewritten so far.
        try {
            // The APP_PUBLIC, APP and VISITED_VIEW rules are matched against the unmodified input.
            String original = expression;
            // For the first four rules, the loop count comes from matches in the original input,
            // while each pass rewrites the first remaining match in the working copy. Extra passes
            // do nothing, because replaceFirst leaves a string with no match unchanged.
            if (original.contains("APP_PUBLIC")) {
                // The name runs to a closing parenthesis with no whitespace in it, the operator
                // needs whitespace on both sides, and the value is the shortest quoted text, so
                // "APP_PUBLIC(id)=='1'" without spaces is left as is.
                String regex = "APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(original);
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            // contains("APP") also holds whenever APP_PUBLIC is present, but this regex needs
            // "APP(" and so never matches inside "APP_PUBLIC(". Example: "APP(ver) == '2' &&
            // APP(os) != 'x'" counts two matches, and two passes give "true && true".
            if (original.contains("APP")) {
                String regex = "APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(original);
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            // The negated form must run before the plain one, or "!VISITED_VIEW(a)" would become
            // "!true". For "!VISITED_VIEW(a) && VISITED_VIEW(b)", this rule gives "true &&
            // VISITED_VIEW(b)". The next rule counts two matches in the original, one inside the
            // negated call, replaces VISITED_VIEW(b) on the first pass and finds nothing on the
            // second.
            if (original.contains("!VISITED_VIEW")) {
                // The lazy group ends the argument at the first ")", here and in every later rule,
                // so arguments may not contain a closing parenthesis: "VISITED_VIEW(f(x))" becomes
                // "true)".
                String regex = "!VISITED_VIEW\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(original);
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (original.contains("VISITED_VIEW")) {
                String regex = "VISITED_VIEW\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(original);
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            // From here on, both the contains test and the match count use the already rewritten
            // and trimmed expression, so each rule sees the output of the ones before it. Each
            // positive and negated name differs before its "(", so the order among these rules
            // does not change the result.
            if (expression.contains("ELEMENT_WAS_INTERACTED")) {
                String regex = "ELEMENT_WAS_INTERACTED\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("ELEMENT_WAS_NOT_INTERACTED")) {
                String regex = "ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("ELEMENT_WAS_SHOWN")) {
                String regex = "ELEMENT_WAS_SHOWN\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("ELEMENT_WAS_NOT_SHOWN")) {
                String regex = "ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
                String regex = "CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
                String regex = "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
                String regex = "CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
                String regex = "CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
                String regex = "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
                String regex = "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
                String regex = "CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
                String regex = "CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
            // The operator must be >, < or == with whitespace around it, so "GOAL_COUNT(g) >= 3"
            // is not rewritten. The greedy count part reaches the last digit on the line:
            // "GOAL_COUNT(g) > 3 && A(7)" becomes "true)", which consumes the text that follows.
            if (expression.contains("GOAL_COUNT")) {
                String regex = "GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst(regex, "true");
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return expression;
    }

    /**
     * On any failure, such as a missing, non-string or malformed stored value, the error is logged
     * and an empty JSONObject is returned. The field stays null, so the next call tries the load
     * again.
     */
    private JSONObject getPromotionContextJsonObject(long promotionId) {
        try {
            if (promotionContext == null) {
                String promotionContext = (String) PromoStore.getInstance().getValue(
                        PromoStore.sdkPrefsName, "abbi.io.local_notifications.ctx");
                JSONObject ctx = new JSONObject(promotionContext);
                this.promotionContext = new AppConfig(ctx);
            }
            return this.promotionContext.getPromotionData(promotionId);
        } catch (Exception e) {
            Logger.logError("getPromotionContextJsonObject() error: %s", e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Returns "" when the key is missing or empty in the steps filter. Returns null when the
     * promotion is not found, has no steps filter or any step throws, including the StepsPromotion
     * cast for a promotion of another type. Otherwise it returns the resolved expression.
     */
    public synchronized String parseStepExpression(long promotionId, String key) {
        try {
            String exp = null;
            Logger.logVerbose(String.format("Eval promotion expression: %s", promotionId));

            WMPromotionObject promotion;
            // The same interactive flag chooses the lookup source here and whether simplification
            // runs below.
            if (StateManager.getInstance().isInteractive()) {
                promotion = PromotionStore.getInstance().findPromotion(promotionId);
            } else {
                promotion = PromotionManager.getInstance().getPromotion(promotionId);
            }
            if (promotion != null) {
                StepsPromotion stepsPromotion = (StepsPromotion) promotion;
                JSONObject stepsJsonObject = stepsPromotion.getStepsFilter();

                if (stepsJsonObject != null) {
                    exp = stepsJsonObject.optString(key, null);
                    if (TextUtils.isEmpty(exp)) {
                        return "";
                    }
                    if (StateManager.getInstance().isInteractive()) {
                        exp = simplifyExpression(exp);
                    }
                    // In interactive mode, the expression reaching the parser already has every
                    // supported condition replaced by literal true.
                    exp = AbbiExpressionParser.resolveExpression(exp);
                } else {
                    Logger.logError("failed to eval promotion: promoId is empty");
                    return null;
                }
            } else {
                Logger.logError("failed to eval promotion: promoId is empty");
                return null;
            }

            return exp;
        } catch (Exception e) {
            Logger.logError("parsedStepExpression() error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Later filter checks use this context instead of the stored preference, and passing null
     * makes the next evalPromotionFilter reload from storage.
     */
    public synchronized void setPromotionContext(AppConfig promotionContext) {
        this.promotionContext = promotionContext;
    }

    /**
     * Returns true when the filter's expression is missing or empty. Returns false on any
     * exception, which includes an entry without a "filter" object, because optJSONObject then
     * yields null and the optString call throws. Otherwise the resolved expression is evaluated by
     * JsEvaluator and its result is converted with Boolean.valueOf.
     */
    public synchronized boolean evalPromotionFilter(long promotionId) {
        try {
            Logger.logVerbose(String.format("Eval promotion expression: %s", promotionId));

            JSONObject promotionJsonObject = getPromotionContextJsonObject(promotionId);

            // getPromotionContextJsonObject returns an empty object on its own errors, so a failed
            // load reaches the "filter" lookup rather than this else branch.
            if (promotionJsonObject != null) {
                JSONObject filter = promotionJsonObject.optJSONObject("filter");

                String exp = filter.optString("expression", null);
                if (TextUtils.isEmpty(exp)) {
                    return true;
                }

                exp = AbbiExpressionParser.resolveExpression(exp);
                return Boolean.valueOf(JsEvaluator.evaluateExpression(exp));
            } else {
                Logger.logError("failed to eval promotion: promoId is empty");
                return false;
            }
        } catch (Exception e) {
            Logger.logError("evalPromotionFilter() error: %s", e.getMessage());
        }
        return false;
    }
}
