/*
 * Records named goal events per user, persists them as one JSON object in PromoStore, and answers
 * counting queries over them by session and attribute. Each addGoal reports the goal to the event
 * tracker, appends a record holding trigger, time, session id and optional data under the goal's
 * name, saves the whole object, and then checks the onboarding goal lists from the dynamic
 * promotions. When a goal matches an item of such a list, the item is stored as done, and the
 * list's completion percentage is written as a user attribute and reported once for that item.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {


    private static GoalsManager instance;

    public static String storeName = "GOALS_MANAGER";
    private static String goalsKey = "GOALS";
    private static String timestampKey = "timestamp";
    private static String sessionIdKey = "session_id";
    private static String dataKey = "data";
    private static String triggerKey = "trigger";


    /**
     * Maps each goal name to a JSON array of records, oldest first, each with trigger, timestamp,
     * session_id and, when attributes were given, data.
     */
    private JSONObject goals;

    /**
     * Restores the goals saved under the store name; a stored value that is not a String starts an
     * empty object, and a parse failure is logged.
     */
    public GoalsManager() {

        Object goals = PromoStore.getInstance().getValue(storeName,goalsKey);

        try {
            if(goals != null  && goals instanceof String){
                this.goals = new JSONObject((String)goals);
            }else{
                this.goals = new JSONObject();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }


    /**
     * Finds the onboarding list whose timestamp equals the given one and returns the share of its
     * item keys that have a non-empty stored value; no matching list, or any failure, gives 0.
     */
    private int goalPercentage(long timestamp) {
        try {
            Map<Map<String,String> , Long > goalsMap = PromotionManager.getInstance().getDynamicPromotions().getOnboardingGoals();

            for (Map<String , String> goals: goalsMap.keySet()){

                long t =  goalsMap.get(goals);

                if( t == timestamp) {

                    int count = 0;

                    int goalSize = goals.size();

                    for (String k:goals.keySet()){

                        if(!TextUtils.isEmpty(PromoStore.getInstance().getUserValue(GoalsManager.storeName, k))){
                            count++;
                        }

                    }

                    // Integer cast truncates: 2 of 3 items done gives 66. An empty list gives
                    // 0/0f, which is NaN and casts to 0.
                    return (int) ((( count * 100) / (float) goalSize));
                }
            }

        }catch (Exception e) {
            Logger.logError("failed to countPercentage "+e.getMessage());
        }
     return  0;
    }


    public static GoalsManager getInstance() {
        if (instance == null) {
            instance = new GoalsManager();
        }

        return instance;
    }

    /**
     * Drops the cached instance and builds a new one right away, so goals are reloaded from
     * PromoStore.
     */
    public static void resetInstance() {

        instance = null;
        getInstance();
    }

    /**
     * Each onboarding list maps item keys to goal names and is keyed to its timestamp; every item
     * whose goal name equals the given goal is reported with that list's timestamp.
     */
    private  void addObGoalEvents(String goal) {

        try {

            Map<Map<String,String> , Long > goalsMap = PromotionManager.getInstance().getDynamicPromotions().getOnboardingGoals();

            for (Map<String , String> goals: goalsMap.keySet()){

                long timestamp =  goalsMap.get(goals);

                if( goals.containsValue(goal)) {
                    for (String key :goals.keySet()) {
                        if (goals.get(key).equals(goal)) {
                            sendObGoalEvent(timestamp, goal, key);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.logError("failed to add OB goal event "+e.getMessage());
        }

    }

    /**
     * Rewrites the entire goals object under one key on every call, so its size grows with each
     * stored record.
     */
    private void saveGoals() {

        try {
            PromoStore.getInstance().putValue(storeName, goalsKey, goals.toString());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }


    public int getGoalCount(String goalName) {

        try {
            JSONArray goalArray = goals.optJSONArray(goalName);
            if(goalArray != null) {
                return goalArray.length();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return 0;
    }


    /**
     * Chooses records by scope, then, only when sk, sign and sv are all given, counts records
     * whose data value under sk passes the comparison; otherwise returns how many records were
     * chosen.
     */
    public int countValidGoalAtts(String goalName, String scope, String sk, String sign, String sv) {
        int count = 0;
        try {
            JSONArray goalArray = new JSONArray() ;
            // An unknown scope leaves the empty array; "any" for a goal never recorded gives null,
            // whose length call fails and ends in the catch, returning 0.
            switch (scope){
                case "current":
                    goalArray = getSessionGoals(goalName,true);
                    break;

                case "previous":
                    goalArray = getSessionGoals(goalName,false);
                    break;

                case "any":
                    goalArray = goals.optJSONArray(goalName); // get full goal
                    break;
            }

            if (sk != null && sign != null && sv != null) {

                for (int j = 0; j < goalArray.length(); j++) {

                    JSONObject g = (JSONObject) goalArray.get(j);

                    // goals stored without attributes have no data object
                    JSONObject data = g.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }

                    String v = data.optString(sk,"");

                    if(TextUtils.isEmpty(v)) {
                        continue;
                    }

                    // Equality and inequality compare text, so "05" and "5" count as different.
                    if (sign.equals("==") && v.equals(sv) || sign.equals("!=") && !v.equals(sv)) {
                        count += 1;
                    }

                    // Greater and less apply only when both values are numeric: data {level:"5"}
                    // with ">" and "3" counts 1. A value that Integer.valueOf cannot parse ends
                    // the loop through the catch, returning the count reached so far.
                    if(   ViewUtils.isNumeric(""+v) && ViewUtils.isNumeric(""+sv)){
                        if(sign.equals(">") && Integer.valueOf(v) > Integer.valueOf(sv) || sign.equals("<") && Integer.valueOf(v) < Integer.valueOf(sv)){
                            count += 1;
                        }
                    }

                }


                return  count;
            } else {
                return goalArray.length();
            }


        } catch (Exception e) {
            Logger.logError("Failed to get validGoalAtts"+e.getMessage());

        }
        return count;
    }

    /**
     * Splits a goal's records by session: true keeps those whose session_id equals SdkManager's
     * current session id, false keeps all others; an unknown goal gives an empty array.
     */
    public JSONArray getSessionGoals(String goalName , boolean isCurrent ){

        JSONArray sessionGoalsArray = new JSONArray();

        try {
            JSONArray goalArray = goals.optJSONArray(goalName);

            if (goalArray != null) {

                for (int i = 0; i < goalArray.length(); i++) {

                    JSONObject g = (JSONObject) goalArray.get(i);

                    if(isCurrent && g.optString(sessionIdKey).equals(SdkManager.getInstance().getSessionId())){
                        sessionGoalsArray.put(g);
                    }

                    if(!isCurrent && !g.optString(sessionIdKey).equals(SdkManager.getInstance().getSessionId())){
                        sessionGoalsArray.put(g);
                    }

                }
            }

        }catch (Exception e ){
            Logger.logError(e.getMessage());
        }

        return  sessionGoalsArray;
    }



    /**
     * Stores the goal under the item key in the goals store and reports it only when the stored
     * value is missing or different, so each item is reported once per goal change.
     */
    public void sendObGoalEvent(long timestamp, String goal, String key) {

        try {
            String g = PromoStore.getInstance().getUserValue(storeName, key);
            if (TextUtils.isEmpty(g) || !g.equals(goal)) {
                PromoStore.getInstance().putValue(storeName, key, goal);
                // The attribute name carries the list timestamp, as in oblist_<timestamp>; the
                // percentage is computed after the item is stored, so it already includes this
                // item.
                ABBI.setUserAttribute(String.format("oblist_%d",timestamp), goalPercentage(timestamp));
                EventTracker.getInstance().sendOBItemCompleted(goal,timestamp,key);
            }

        } catch (Exception e) {
            Logger.logError("failed to send OB goal event "+e.getMessage());
        }

    }


    /**
     * Sends the goal event before storing it; null data is sent as an empty JSON object.
     */
    public void addGoal(String goalName, Map<String, Object> data, String trigger){

        try {
            EventTracker.getInstance().sendGoal(goalName,data != null ? new JSONObject(data) : new JSONObject(),trigger);

            JSONObject goal = new JSONObject();
            goal.put(triggerKey,trigger); // trigger name
            goal.put(timestampKey,System.currentTimeMillis());
            goal.put(sessionIdKey, SdkManager.getInstance().getSessionId()); // session id

            JSONObject dataObj = null;
            if(data != null  && data.size() > 0) {
                dataObj = new JSONObject();
                for (String key : data.keySet()) {
                    dataObj.put(key, data.get(key));
                }
            }

            // JSONObject.put with a null value leaves the key out, so records without attributes
            // have no data entry.
            goal.put(dataKey,dataObj);

            JSONArray goalArray = goals.optJSONArray(goalName);
            if(goalArray == null){
                goalArray = new JSONArray();
            }

            goalArray.put(goal);


            // Puts the array back in case a new one was created for a first occurrence of this
            // goal.
            goals.put(goalName, goalArray);

            saveGoals();

            // Runs after the save, so onboarding checks happen only once the record is persisted.
            addObGoalEvents(goalName);

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

}
