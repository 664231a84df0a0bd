/*
 * Turns a condition expression into literal text by replacing each function-like token, written
 * KEY(args), with a value read from the SDK singletons: user attributes, session and device data,
 * view and element tracking, campaign history, goals, and time windows. resolveExpression is the
 * entry point. It runs one regex pass per token kind, in a fixed order, and each pass sends the
 * token to an evaluate or resolve helper. Those helpers share extractInnerExpression to read the
 * arguments and replaceExpression to build the replacement. Outputs are true/false, numbers,
 * single-quoted strings or NOT(...) wrappers, returned as text that nothing here evaluates
 * further.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields. Every value comes from singletons at call time, so
 * resolving the same expression twice can give different text.
 */
public class AbbiExpressionParser {

    /**
     * Returns the milliseconds between now and the stored "user.last_session_end_ts", as decimal
     * text. For example, now 1000000 and a stored "400000" give "600000". An empty stored value
     * gives "0". So does any exception while reading or parsing, including isEmpty on a null
     * value.
     */
    private static String getMillisSinceSessionEnd(){
        String millisSinceSessionEnd = "0";

        try {
            Long currentTs = System.currentTimeMillis();
            String lastSessionEndTs = PromoStore.getInstance().getUserValue(PromoStore.appPackageName, "user.last_session_end_ts");
            if (!lastSessionEndTs.isEmpty()) {
                Long lastSessionEnd = Long.parseLong(lastSessionEndTs);
                millisSinceSessionEnd = Long.toString(currentTs - lastSessionEnd);
            }
        } catch (Exception e){

        }

        return millisSinceSessionEnd;
    }

    /**
     * Returns the input with every recognised token replaced and all other text kept. Each pattern
     * is lazy, so a token ends at its first ')'. For each match, replaceFirst swaps the leftmost
     * token of that kind still left in finalExpression, so the n-th match pairs with the n-th
     * token. Example: "VIEW(Home) && APP(tier) == 'gold'" becomes "true && 'gold' == 'gold'" when
     * Home is in view and the tier attribute is gold.
     */
    public static String resolveExpression(String expressionParam){

        String finalExpression = expressionParam;

        // Matching runs over the untouched expressionParam while the replacements go into
        // finalExpression. Earlier tokens have already been swapped out, so each replaceFirst
        // reaches the next token in order.
        if(expressionParam.contains("APP_PUBLIC")){
            Pattern p = Pattern.compile("APP_PUBLIC\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                String parsedGroup = resolvePublicAppValue(group);
                // Matcher.quoteReplacement makes any '$' or '\' in a stored value literal. Without
                // it, replaceFirst would read them as group references or escapes.
                finalExpression = finalExpression.replaceFirst("APP_PUBLIC\\((.*?)\\)", Matcher.quoteReplacement(parsedGroup));
            }
        }

        // contains("APP") is also true when only APP_PUBLIC tokens exist. The pattern needs '('
        // directly after APP, so those tokens produce no match here.
        if(expressionParam.contains("APP")){
            Pattern p = Pattern.compile("APP\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                // resolveAppValue returns one of three forms: bare true/false or a number, a
                // single-quoted string, or "" for a missing attribute.
                String parsedGroup = resolveAppValue(group);
                finalExpression = finalExpression.replaceFirst("APP\\((.*?)\\)", Matcher.quoteReplacement(parsedGroup));
            }
        }

        // See resolveAbbiValue for which ABBI values come back quoted and which bare.
        if(expressionParam.contains("ABBI")){
            Pattern p = Pattern.compile("ABBI\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(resolveAbbiValue(group)));
            }
        }

        // The negated form must be resolved first. The plain VISITED_VIEW pattern also matches
        // inside "!VISITED_VIEW(...)" and would leave the '!' in front of a bare true/false.
        // Results are wrapped as NOT(true) or NOT(false).
        if(expressionParam.contains("!VISITED_VIEW")){
            Pattern p = Pattern.compile("!VISITED_VIEW\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                group = evaluateViewExpression("!VISITED_VIEW", group, true);
                finalExpression = finalExpression.replaceFirst("!VISITED_VIEW\\((.*?)\\)", "NOT("+group+")");
            }
        }

        // This matcher reads finalExpression, where the negated tokens are already gone. Matching
        // expressionParam would also find the text inside each "!VISITED_VIEW(" and pair a wrong
        // value with each plain token. Passing true makes the check use isViewSeen.
        if(expressionParam.contains("VISITED_VIEW")){
            Pattern p = Pattern.compile("VISITED_VIEW\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression);
            while (m.find()) {
                String group = m.group();
                group = evaluateViewExpression("VISITED_VIEW", group, true);
                finalExpression = finalExpression.replaceFirst("VISITED_VIEW\\((.*?)\\)", group);
            }
        }

        // Both VIEW passes come after the VISITED_VIEW passes, because "VIEW(" also occurs inside
        // "VISITED_VIEW(". The negated pass runs first for the same reason as above. Passing false
        // selects isInView, so "!VIEW(Cart)" with Cart not in view becomes "NOT(false)".
        if(finalExpression.contains("!VIEW")){
            Pattern p = Pattern.compile("!VIEW\\((.*?)\\)");
            // The trimmed copy holds the same tokens as finalExpression, so its matches still pair
            // one-to-one with the replaceFirst calls.
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                group = evaluateViewExpression("!VIEW", group, false);
                finalExpression = finalExpression.replaceFirst("!VIEW\\((.*?)\\)", "NOT("+group+")");
            }
        }

        // The value spliced in here is only true or false. It has no '$' or '\', so replaceFirst
        // inserts it unchanged without quoteReplacement.
        if(finalExpression.contains("VIEW")){
            Pattern p = Pattern.compile("VIEW\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                group = evaluateViewExpression("VIEW", group, false);
                finalExpression = finalExpression.replaceFirst("VIEW\\((.*?)\\)", group);
            }
        }

        // Element tokens look up ElementStateManager by the inner id. A missing state gives false
        // for every element kind, the NOT kinds included. These patterns do not overlap:
        // "ELEMENT_CURRENTLY_SHOWN(" is not a substring of "ELEMENT_CURRENTLY_NOT_SHOWN(", and the
        // same holds for the WAS_SHOWN pair.
        if(finalExpression.contains("ELEMENT_CURRENTLY_SHOWN")){
            Pattern p = Pattern.compile("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_CURRENTLY_SHOWN", group));
            }
        }

        if(finalExpression.contains("ELEMENT_CURRENTLY_NOT_SHOWN")){
            Pattern p = Pattern.compile("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_CURRENTLY_NOT_SHOWN", group));
            }
        }

        if(finalExpression.contains("ELEMENT_WAS_INTERACTED")){
            Pattern p = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_INTERACTED", group));
            }
        }

        if(finalExpression.contains("ELEMENT_WAS_NOT_INTERACTED")){
            Pattern p = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_NOT_INTERACTED", group));
            }
        }

        // Unlike the other element checks, this one clears the element's interacted flag when it
        // is true. It therefore yields true once per interaction, and resolving again gives false
        // until the flag is set again.
        if(finalExpression.contains("ELEMENT_IS_INTERACTED")){
            Pattern p = Pattern.compile("ELEMENT_IS_INTERACTED\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_IS_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_IS_INTERACTED", group));
            }
        }

        if(finalExpression.contains("ELEMENT_WAS_SHOWN")){
            Pattern p = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_SHOWN", group));
            }
        }

        if(finalExpression.contains("ELEMENT_WAS_NOT_SHOWN")){
            Pattern p = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_NOT_SHOWN", group));
            }
        }

        // These campaign checks parse the inner text as a numeric promotion id. A non-numeric id
        // makes Long.parseLong in evaluateCampaignSession throw NumberFormatException, and this
        // method has no catch for it.
        if(finalExpression.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignSession("CAMPAIGN_WAS_SHOWN_IN_SESSION", group));
            }
        }

        if(finalExpression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignSession("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", group));
            }
        }

        // Interaction checks take a bracketed id list inside the token and query
        // CtaTriggerTracker; see evaluateCampaignExpression.
        if(finalExpression.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignExpression("CAMPAIGN_WAS_INTERACTED_IN_SESSION", group, CtaTriggerTracker.getInstance()));
            }
        }

        if(finalExpression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignExpression("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", group, CtaTriggerTracker.getInstance()));
            }
        }

        // The IN_SESSION patterns above never match these keys, because "SHOWN_IN_SESSION(" is not
        // a substring of "SHOWN_IN_PREVIOUS_SESSION(".
        if(finalExpression.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignSession("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", group));
            }
        }

        if(finalExpression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignSession("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", group));
            }
        }

        if(finalExpression.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignExpression("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", group, CtaTriggerTracker.getInstance()));
            }
        }

        if(finalExpression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")){
            Pattern p = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignExpression("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", group, CtaTriggerTracker.getInstance()));
            }
        }

        // GOAL_COUNT becomes an integer. GOAL_REACHED becomes text such as "3 >= 2", or "-1" when
        // evaluation fails.
        if(finalExpression.contains("GOAL_COUNT")){
            Pattern p = Pattern.compile("GOAL_COUNT\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("GOAL_COUNT\\((.*?)\\)", evaluateGoalExpression("GOAL_COUNT", group, GoalsManager.getInstance()));
            }
        }

        if(finalExpression.contains("GOAL_REACHED")){
            Pattern p = Pattern.compile("GOAL_REACHED\\((.*?)\\)");
            Matcher m = p.matcher(finalExpression.trim());
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("GOAL_REACHED\\((.*?)\\)", evaluateGoalExpression("GOAL_REACHED", group, GoalsManager.getInstance()));
            }
        }

        // SCHEDULE and TIME_METRIC match expressionParam again. No earlier pass targets these
        // tokens, so the matches still pair with those left in finalExpression. When parsing
        // fails, the token is replaced by "", leaving an empty operand.
        if(expressionParam.contains("SCHEDULE")){
            Pattern p = Pattern.compile("SCHEDULE\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("SCHEDULE\\((.*?)\\)", evaluateSchedule(group));
            }
        }

        if(expressionParam.contains("TIME_METRIC")){
            Pattern p = Pattern.compile("TIME_METRIC\\((.*?)\\)");
            Matcher m = p.matcher(expressionParam);
            while (m.find()) {
                String group = m.group();
                finalExpression = finalExpression.replaceFirst("TIME_METRIC\\((.*?)\\)", evaluateTimeMetric(group));
            }
        }

        return finalExpression;
    }

    /**
     * Returns the text between the '(' that follows key and the last ')'. Example: key
     * "GOAL_COUNT" with "GOAL_COUNT(purchase)" gives substring(11, 19) = "purchase". The text must
     * start with key and '(' and contain a later ')'; otherwise the bounds are wrong or substring
     * throws.
     */
    protected static String extractInnerExpression(String key, String expression){
        return expression.substring(key.length()+1, expression.lastIndexOf(')'));
    }

    /**
     * Checks a list of CTA ids. innerExp holds one bracketed array, such as "cta_[12,34]". For
     * each id the array text is replaced by that id, giving "cta_12" and then "cta_34", and each
     * result goes to the tracker. Interacted keys are true if any id was triggered. NOT keys are
     * true only if no id was triggered and none is empty. Any exception yields false for every
     * key, NOT forms included; one example is innerExp without brackets, which makes substring
     * throw.
     */
    protected static String evaluateCampaignExpression(String key, String expression, CtaTriggerTracker ctaTriggerTracker){

        boolean result = false;

        try {
            String innerExp = extractInnerExpression(key, expression);

            String array = extractArrayBody(innerExp);

            // An empty list "[]" gives body "", and split returns one empty string. Interacted
            // keys then skip it and give false; NOT keys treat it as a failure and also give
            // false.
            String[] cmpIds = array.split(",");

            // The body came from between the first '[' and the last ']', so re-bracketing it
            // reproduces that exact span of innerExp. String.replace can then find it.
            String arrayAsString = "[" + array + "]";

            switch (key) {
                case "CAMPAIGN_WAS_INTERACTED_IN_SESSION":
                    result = false;
                    for (String cmpId : cmpIds) {
                        // Each id is trimmed before substitution, so "[12, 34]" checks "cta_34",
                        // not "cta_ 34".
                        if (!TextUtils.isEmpty(cmpId) &&
                                ctaTriggerTracker.isTriggeredThisSession(innerExp.replace(arrayAsString, cmpId.trim()))) {
                            result = true;
                            break;
                        }
                    }

                    return replaceExpression(String.valueOf(result), expression);

                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION":

                    result = true;
                    for (String cmpId : cmpIds) {
                        if (TextUtils.isEmpty(cmpId) ||
                                ctaTriggerTracker.isTriggeredThisSession(innerExp.replace(arrayAsString, cmpId.trim()))) {
                            result = false;
                            break;
                        }
                    }

                    return replaceExpression(String.valueOf(result), expression);

                // result still holds false from its declaration, so this case has no reset.
                case "CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION":
                    for (String cmpId : cmpIds) {
                        if (!TextUtils.isEmpty(cmpId) &&
                                ctaTriggerTracker.wasTriggeredPreviousSession(innerExp.replace(arrayAsString, cmpId.trim()))) {
                            result = true;
                            break;
                        }
                    }

                    return replaceExpression(String.valueOf(result), expression);

                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION":
                    result = true;
                    for (String cmpId : cmpIds) {
                        if (TextUtils.isEmpty(cmpId) ||
                                ctaTriggerTracker.wasTriggeredPreviousSession(innerExp.replace(arrayAsString, cmpId.trim()))) {
                            result = false;
                            break;
                        }
                    }

                    return replaceExpression(String.valueOf(result), expression);

                // Any other key, which resolveExpression never passes, gives false.
                default:
                    return replaceExpression(String.valueOf(result), expression);
            }
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        return replaceExpression(String.valueOf(false), expression);
    }

    protected static String evaluateGoalExpression(String key, String expression, GoalsManager goalsManager){
        // "-1" is the value left for every failure path.
        String result = String.valueOf(-1);

        try {
            String innerExp = extractInnerExpression(key, expression);

            switch (key) {
                case "GOAL_COUNT":

                    int goalCount = goalsManager.getGoalCount(innerExp);

                    result = String.valueOf(goalCount);

                    return replaceExpression(result, expression);

                case "GOAL_REACHED":

                    try {
                        // JSON object with name, session, operator, value and optional attribute rules
                        result = String.valueOf(-1);

                        JSONObject jsonObject = ViewUtils.decodeBase64Json(extractInnerExpression("GOAL_REACHED", expression));
                        String name = jsonObject.optString("name");
                        String session= jsonObject.optString("session");

                        JSONArray rulesArray = jsonObject.optJSONArray("attributes");
                        String goalOperator = jsonObject.optString("operator");
                        String goalValue = jsonObject.optString("value");
                        // The leading space separates the count, which is prepended below, from
                        // the operator. Example: operator ">=" and value "2" give " >= 2".
                        goalOperator = " " + goalOperator + " " + goalValue;

                        if(rulesArray != null){
                            // Only the first attribute rule is used. An empty array makes get(0)
                            // throw, which lands in the catch below.
                            JSONObject rule = (JSONObject) rulesArray.get(0);
                            String key1 = rule.optString("key");
                            String operator = rule.optString("operator");
                            String value = rule.optString("value");


                            int counter = goalsManager.countValidGoalAtts(name, session, key1, operator, value);
                            result = String.valueOf(counter) + goalOperator;
                            return replaceExpression(result, expression);


                        } else {
                            int counter = goalsManager.countValidGoalAtts(name, session, null, null, null);
                            result = String.valueOf(counter) + goalOperator;
                            return replaceExpression(result, expression);
                        }

                    } catch (Exception e) {
                        // No break follows this catch, so after a failure control falls into
                        // default. That returns "-1", because result was reset at the start of
                        // this case.
                        Logger.logError("Failed to handle with GOAL_REACHED " + e.getMessage());
                    }

                default:
                    return replaceExpression(result, expression);
            }
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        return replaceExpression(result, expression);
    }

    /**
     * Returns "true" or "false" for a view name. isActivity true (VISITED_VIEW tokens) asks
     * EventTracker.isViewSeen; false (VIEW tokens) asks isInView. With key "!VIEW", the text
     * "!VIEW(Home)" gives inner "Home".
     */
    private static String evaluateViewExpression(String evaluationType, String expression, boolean isActivity) {

        String result;

        String innerExp = extractInnerExpression(evaluationType, expression);

        EventTracker am = EventTracker.getInstance();

        boolean wasInView = isActivity ? am.isViewSeen(innerExp) : am.isInView(innerExp);

        result = String.valueOf(wasInView);

        Logger.logDebug("Eval : parseView : wasInView "+ isActivity + 
                ",innerExp "+ innerExp + " , val =" + wasInView);

        return replaceExpression(result, expression);
    }

    /**
     * Returns the text between the first '[' and the last ']'; for example "cta_[12,34]" gives
     * "12,34". Without a '[' the start is index 0. Without a ']' substring throws.
     */
    public static String extractArrayBody(String expressionWithArray) {
        return expressionWithArray.substring(
                expressionWithArray.indexOf('[') + 1,
                expressionWithArray.lastIndexOf(']')
        );
    }

    /**
     * Returns result followed by whatever comes after the last ')' of expression. Groups built in
     * resolveExpression end at their ')', so the suffix is empty and the result replaces the token
     * exactly; "VIEW(Home)" with "true" gives "true".
     */
    private static String replaceExpression(String result, String expression) {

        String contentAfterExpression = expression.substring(expression.lastIndexOf(')') + 1);
        return result + contentAfterExpression;
    }

    /**
     * Resolves every ABBI token but keeps only the value of the last match. It returns null when
     * the text has no "ABBI" or no ABBI(...) token.
     */
    public static String getAbbiValue(String expression){
        if(expression.contains("ABBI")){
            Pattern p = Pattern.compile("ABBI\\((.*?)\\)");
            Matcher m = p.matcher(expression);
            String value = null;

            while (m.find()) {
                String group = m.group();
                value = resolveAbbiValue(group);
            }

            return value;
        }

        return null;
    }

    /**
     * Each kind reads one flag of the ElementState, and the NOT kinds negate their plain
     * counterparts. A missing state or an unrecognised kind keeps the default false.
     */
    private static String evaluateElementState(String evaluationType, String expression) {
        String result = String.valueOf(false);

        String innerExp = extractInnerExpression(evaluationType, expression);

        ElementState elementState = ElementStateManager.getInstance().getElementState(innerExp);

        if (elementState != null) {

            boolean wasShowPromotion;

            switch (evaluationType) {
                case "ELEMENT_CURRENTLY_NOT_SHOWN":
                    if(elementState.isCurrentlyShown()){
                        result = String.valueOf(false);
                        break;
                    }

                    result = String.valueOf(true);
                    break;
                case "ELEMENT_CURRENTLY_SHOWN":
                    if(elementState.isCurrentlyShown()){
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);
                    break;

                case "ELEMENT_WAS_INTERACTED":
                    if(elementState.wasInteracted() ){
                        Logger.logDebug("Element Interaction show promotion :  %s", elementState.getId());
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);
                    break;
                case "ELEMENT_WAS_NOT_INTERACTED":
                    if(!elementState.wasInteracted()){
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);

                    break;

                case "ELEMENT_IS_INTERACTED":
                    if (elementState.isInteracted()) {
                        elementState.setInteracted(false);
                        Logger.logDebug("Element Is Interaction show promotion :  %s", elementState.getId());
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);
                    break;
                case "ELEMENT_WAS_SHOWN":
                    wasShowPromotion = elementState.isShown();
                    if (wasShowPromotion) {
                        Logger.logDebug("Element ELEMENT_WAS_SHOWN show promotion :  %s", elementState.getId());
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);

                    break;
                case "ELEMENT_WAS_NOT_SHOWN":
                    wasShowPromotion = !elementState.isShown();
                    if (wasShowPromotion) {
                        Logger.logDebug("Element ELEMENT_WAS_NOT_SHOWN show promotion :  %s", elementState.getId());
                        result = String.valueOf(true);
                        break;
                    }

                    result = String.valueOf(false);
                    break;
            }
        } else {
            Logger.logInfo("parseElement() no WMElementStateData found.");
        }

        return replaceExpression(result, expression);
    }

    /**
     * The greedy non-whitespace pattern runs a token to the last ')' before any whitespace. Nested
     * calls such as APP_PUBLIC(getSharedPreferences("p","k")) therefore stay whole. Only the last
     * match's value is returned, or null if nothing matches.
     */
    public static String findAppPublicValue(String expression){
        if(expression.contains("APP_PUBLIC")){
            Pattern p = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)");
            Matcher m = p.matcher(expression);
            String value = null;

            while (m.find()) {
                String group = m.group();
                value = resolvePublicAppValue(group);
            }

            return value;
        }

        return null;
    }

    /**
     * Parses the inner text as a promotion id, with no catch here. IN_SESSION kinds ask
     * EventTracker.isPromoSeen, and PREVIOUS_SESSION kinds ask isPromoExpired. NOT kinds negate
     * the answer, and an unknown key gives false.
     */
    private static String evaluateCampaignSession(String key, String expression) {

        boolean result = false;

        String inner = extractInnerExpression(key, expression);

        long promotionId = Long.parseLong(inner);

        EventTracker am = EventTracker.getInstance();

        switch (key) {
            case "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION":

                if (!am.isPromoSeen(promotionId)) {
                    result = true;
                    break;
                }

                result = false;

                break;
            case "CAMPAIGN_WAS_SHOWN_IN_SESSION":
                if (am.isPromoSeen(promotionId)) {
                    result = true;
                    break;
                }
                
                result = false;

                break;

            case "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION":
                if (am.isPromoExpired(promotionId)) {
                    result = true;
                    break;
                }

                result = false;

                break;

            case "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION":
                if (!am.isPromoExpired(promotionId)) {
                    result = true;
                    break;
                }

                result = false;

                break;
        }

        return replaceExpression(String.valueOf(result), expression);
    }

    /**
     * Uses the same greedy pattern and last-match rule as findAppPublicValue, but resolves through
     * the user attribute map.
     */
    public static String findAppValue(String expression){
        if(expression.contains("APP")){
            Pattern p = Pattern.compile("APP\\(([^\\s]+)\\)");
            Matcher m = p.matcher(expression);
            String value = null;

            while (m.find()) {
                String group = m.group();
                value = resolveAppValue(group);
            }

            return value;
        }

        return null;
    }

    /**
     * Strips "APP_PUBLIC(" and the final ')' and resolves the rest as an attribute key, which may
     * be written in getSharedPreferences form.
     */
    private static String resolvePublicAppValue(String expression){
        expression = extractInnerExpression("APP_PUBLIC", expression);
        expression = resolveStoredValue(expression);

        return expression;
    }

    /**
     * Looks up the inner name in the attribute map from SdkManager. true, false and numeric text,
     * as judged by ViewUtils.isNumeric, come back bare; anything else is single-quoted. So 42
     * gives "42" and Gold gives "'Gold'". A null or empty value, or any exception, gives "".
     */
    private static String resolveAppValue(String expression){
        try {
            expression = extractInnerExpression("APP", expression);

            UserAttributes uds = SdkManager.getInstance().getAttributes();

            Object value = uds.getAttributeMap().get(expression);
            
            String valueStr = value != null ? value.toString(): null;            

            if (!TextUtils.isEmpty(valueStr)) {
                return ("true".equals(valueStr) || 
                        "false".equals(valueStr) || 
                        ViewUtils.isNumeric("" + valueStr)) ? valueStr : "'"+valueStr+ "'";
            }

            return "";
        }catch (Exception e){
            Logger.logError(e.toString());
        }

        return "";
    }

    /**
     * Maps each known inner name to a session, device or permission value. sessions_cnt,
     * session_duration, time_on_screen, app_was_used, place and user_pdr are returned bare.
     * is_push_enabled is bare and lowercased, and the rest are lowercased and single-quoted. An
     * unknown name gives "". So does a getter that throws, including a null hitting toLowerCase.
     */
    private static String resolveAbbiValue(String expression){
        try {
            String innerExp = extractInnerExpression("ABBI", expression);

            switch (innerExp){
                case "sessions_cnt":
                    return replaceExpression(PromotionManager.getInstance().getPromotionData().getSessionCount(), expression);
                case "session_duration":
                    return replaceExpression(String.valueOf(SdkManager.getInstance().getSessionDuration()), expression);
                case "time_on_screen":
                    long durationMs = EventTracker.getInstance().getViewDuration();
                    return replaceExpression(String.valueOf(durationMs), expression);

                case "app_was_used":
                    // Elapsed milliseconds since the stored session end, or "0" when that time is
                    // unknown.
                    String milliSecondsSince = getMillisSinceSessionEnd();
                    return replaceExpression(milliSecondsSince, expression);
                case "place":
                    return replaceExpression(SdkManager.getInstance().getCarrier(), expression);
                case "device_orientation":
                    // Returning directly gives the same text as replaceExpression would, since the
                    // group ends at its ')'.
                    return "'" + SdkManager.getInstance().getOrientation().toLowerCase() + "'";
                case "network":
                    return "'" + SdkManager.getInstance().getNetwork().toLowerCase() + "'";
                case "appvid":
                    return "'" + SdkManager.getInstance().getAppVersion().toLowerCase() + "'";

                case "osid":
                    return "'" + SdkManager.getInstance().getOsVersion().toLowerCase() + "'";

                case "did":
                    return "'" + SdkManager.getInstance().getDeviceModel().toLowerCase() + "'";

                case "user_pdr":
                    return replaceExpression(SdkManager.getInstance().getUserPdr(), expression);
                case "is_push_enabled":
                    return SdkManager.getInstance().isPushEnabled().toLowerCase();
                case "is_contacts_enabled":
                    return "'" + SdkManager.getInstance().getContactsPermission().toLowerCase() + "'";
                case "is_location_enabled":
                    return "'" + SdkManager.getInstance().getLocationPermission().toLowerCase() + "'";
                case "app_user_id":
                    return "'" + SdkManager.getInstance().getAppUserId().toLowerCase() + "'";

                case "is_camera_enabled":
                    return "'" + SdkManager.getInstance().getCameraPermission().toLowerCase() + "'";
                case "is_biometric_enabled":
                    return "'" + SdkManager.getInstance().getFingerprintState().toLowerCase() + "'";
                case "accessibility":
                    return "'" + SdkManager.getInstance().checkAccessibility().toLowerCase() + "'";
                case "locale":
                    return "'" + SdkManager.getInstance().getLocale().toLowerCase() + "'";


            }

            return "";
        }catch (Exception e){
            Logger.logError("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
        }

        return "";
    }

    /**
     * Resolves an attribute key through UserAttributes.getAttribute. A key written as
     * getSharedPreferences("prefs","token") first becomes "prefs.token". The text between '(' and
     * ',' minus its quotes gives the first part, and the text from ',' to ')' minus its quotes
     * gives the second. Values are formatted as in resolveAppValue, and a missing value or an
     * exception gives "".
     */
    private static String resolveStoredValue(String valueStr){

        String output = "";

        try {
            String key = valueStr;
            if(key.startsWith("getSharedPreferences")){
                String prefName = key.substring(key.indexOf('(') + 1, key.indexOf(','));
                prefName = prefName.substring(prefName.indexOf('\"') + 1, prefName.lastIndexOf('\"'));

                String value = key.substring(key.indexOf(','), key.indexOf(')'));
                value = value.substring(value.indexOf('\"') + 1, value.lastIndexOf('\"'));
                key = prefName + "." + value;
            }

            Object value = SdkManager.getInstance().getAttributes().getAttribute(key);

            String val = (value != null) ? value.toString() : null;
            if (!TextUtils.isEmpty(val)) {
                if ("true".equals(val) || "false".equals(val) || ViewUtils.isNumeric("" + val)) {
                    output = val;
                } else {
                    output = "'" + val + "'";
                }
            }
        }catch (Exception e){
            Logger.logError("Failed to parse ABBI Expression : " + valueStr + " , ERR " + e.getLocalizedMessage());
            return "";
        }

        Logger.logDebug("ABBI Expression ["+ valueStr+ "], output : [" + output + "]");

        return output;
    }

    /**
     * The inner text is "start,end" in epoch milliseconds. The result is "true" when the current
     * time lies in that range, both ends included, and "false" otherwise; at time 1500,
     * "SCHEDULE(1000,2000)" gives "true". It skips replaceExpression. A missing second field or a
     * non-numeric bound throws and gives "".
     */
    private static String evaluateSchedule(String expression) {
        try {
            String scheduleExpressionInner = extractInnerExpression("SCHEDULE", expression);
            String [] rangeData = scheduleExpressionInner.split(",");

            long curMS = System.currentTimeMillis();
            boolean isActive = curMS >= Long.parseLong(rangeData[0]) && curMS <= Long.parseLong(rangeData[1]);
            String s = String.valueOf(Boolean.valueOf(isActive));
            return s;
        }catch (Exception e){
            Logger.logError("Failed to parseSchedule : " + expression + " , ERR " + e.getLocalizedMessage());
            return "";
        }
    }


    /**
     * Each character of the inner text stands for one hour, starting Sunday 00:00, because
     * Calendar.DAY_OF_WEEK counts Sunday as 1. Calendar.getInstance uses the default time zone. A
     * '1' at (DAY_OF_WEEK - 1) * 24 + HOUR_OF_DAY gives "true". Any other character, or a length
     * other than 168, gives "false". Tuesday at 14:00 reads index 2 * 24 + 14 = 62.
     */
    private static String evaluateTimeMetric(String expression) {
        try {
            String scheduleExpressionInner = extractInnerExpression("TIME_METRIC", expression);

            // One character per hour of the week (7 * 24)
            if(scheduleExpressionInner.length() == 168) {
                Calendar calendar = Calendar.getInstance();
                int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int hour = calendar.get(Calendar.HOUR_OF_DAY);


                Logger.logDebug("innerExp - " + scheduleExpressionInner);
                Logger.logDebug("weekday*24 - " + weekday * 24);
                Logger.logDebug("hour - " + hour);
                Logger.logDebug("(innerExp.charAt((weekday*24)+hour))) - " + scheduleExpressionInner.charAt((weekday * 24) + hour));


                if (scheduleExpressionInner.charAt((weekday * 24) + hour) == '1') {
                    return String.valueOf(true);
                }
            }

            return String.valueOf(false);
        }catch (Exception e){
            Logger.logError("Failed to parseTime : " + expression + " , ERR " + e.getLocalizedMessage());
            return "";
        }
    }
}
