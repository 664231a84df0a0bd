/*
 * Holds one promotion parsed from a JSON definition: the constructor reads identity, trigger,
 * kind, caps, actions, labels and accessibility settings, and promotionWithData picks a subclass
 * from the "cls" string. The trigger and "key" values go into a PromotionStep that the object
 * owns. Capping combines an overall cap, checked against impression counts from PromoStore, with
 * an in-session cap, checked against a display counter kept in the object. Kind checks such as
 * isWalkthrough decide the casts to StepsPromotion or PromotionStep2 in the step and animation
 * helpers, and toJson writes a subset of the fields back out.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.AnimationStyle;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.LauncherPromotion;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionKinds;
import abbi.io.abbisdk.PromotionStep;
import abbi.io.abbisdk.PromotionStep2;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.StepsPromotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMPromotionObject {
    /**
     * Protected so subclasses built by promotionWithData can read the trigger, id, kind and cap
     * directly.
     */
    protected PromotionKinds.Trigger mTrigger;
    protected long mPromotionId;
    protected PromotionKinds.PromotionKind mCls;
    /**
     * Total impression cap; a JSON value of -1 becomes Integer.MAX_VALUE, so didReachCappingLimit
     * is then never true in practice.
     */
    protected int mCap;
    private String mUrl;
    private int mPriority;
    private String mName;
    private boolean mIsActive;
    private long mPromotionRevisionId;
    /**
     * Receives the trigger type from parseTrigger and the "key" tag, and supplies "key" again in
     * toJson.
     */
    private PromotionStep mPromotionEventsData;

    private String mDirection;
    /**
     * Counts displays in this object only, unlike the impression count that PromoStore keeps per
     * promotion id.
     */
    private int mDisplayCount;
    private String mLastCta;
    private long mLastCtaId;
    private boolean mWasImpressionSent;
    private String mRevisionId;
    private String mUiType;
    /**
     * Boxed so it can be null when the JSON has no "accessibility" object, as opposed to an
     * explicit false.
     */
    private Boolean mIsRequestAccessibilityFocus;
    private String mCampaignRevisionId;
    private ArrayList<Long> mLabels;
    /**
     * Null only when the no-argument constructor is used; the JSON constructor always replaces it
     * with a list, possibly empty.
     */
    private List<PromotionAction> mActions = null;
    /**
     * Stays 1 unless "frequency.inSession" has type "impressions"; -1 there becomes
     * Integer.MAX_VALUE.
     */
    private int mInSessionCap = 1;

    public WMPromotionObject() {
        // The events data must exist before parseTrigger runs, since parseTrigger writes the
        // trigger type into it.
        mPromotionEventsData = new PromotionStep();
    }

    public WMPromotionObject(JSONObject json) {
        // Runs the no-argument constructor first so mPromotionEventsData is set when parseTrigger
        // is called below.
        this();
        mPromotionId = json.optLong("_id");
        // An unknown code gives a null trigger and leaves the events data's trigger type unset; a
        // missing key reads as 0, the happy-moment trigger.
        mTrigger = parseTrigger(json.optInt("trigger"));
        mUrl = json.optString("url");
        mPriority = json.optInt("priority", 1);
        mCap = json.optInt("cap", 1);

        if(mCap == -1){
            mCap = Integer.MAX_VALUE;
        }

        // Any exception while reading the frequency block is logged and mInSessionCap keeps its
        // default of 1.
        try {
            JSONObject frequencyJson = json.optJSONObject("frequency");
            if (frequencyJson != null) {
                JSONObject inSession = frequencyJson.optJSONObject("inSession");
                if (inSession != null) {
                    // Other frequency types are ignored; for example
                    // {"type":"impressions","interval":3} sets the in-session cap to 3.
                    if (inSession.optString("type").equals("impressions")) {
                        mInSessionCap = inSession.optInt("interval", 1);

                        if (mInSessionCap == -1) {
                            mInSessionCap = Integer.MAX_VALUE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage() + "");
        }

        mName = json.optString("name");
        mIsActive = json.optBoolean("enabled");
        mCls = parseCls(json.optString("cls"));
        String expression = json.optString("key", "");
        mPromotionEventsData.setTag(expression);
        mCampaignRevisionId = json.optString("campaign_revision_id");
        // Defaults differ by field: the promotion revision id falls back to 1, the revision id
        // string to "-1", the direction to "ltr".
        mPromotionRevisionId = json.optLong("promotion_revision_id", 1);
        mRevisionId = json.optString("revision_id", "-1");
        mUiType = json.optString("ui_type");

        mActions = new ArrayList<>();
        JSONArray actions = json.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    // A malformed entry is logged and skipped, and the remaining actions are still
                    // added.
                    mActions.add(new PromotionAction(actions.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.logError("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }

        if (mName == null) {
            mName = json.optString("name");
        }
        // fall back to the "promotionID" key when "_id" is missing
        if (mPromotionId == 0) {
            mPromotionId = json.optLong("promotionID");
        }

        JSONObject accessibilityJson = json.optJSONObject("accessibility");
        // Absent "accessibility" yields null; present but without the flag yields false.
        mIsRequestAccessibilityFocus = accessibilityJson != null ? accessibilityJson.optBoolean("requestAccessibilityFocus") : null;
        mDirection = json.optString("direction", "ltr");

        mLabels = new ArrayList<>();
        setLabels(json);
    }

    /**
     * Maps the server "cls" code to a kind; any other string, including the empty string from a
     * missing key, gives null.
     */
    private static PromotionKinds.PromotionKind parseCls(String cls) {
        switch (cls) {
            case "PROMOTION_BUILDER":
                return PromotionKinds.PromotionKind.PROMOTION;
            case "LAUNCHER":
                return PromotionKinds.PromotionKind.LAUNCHER;
            case "SWT":
                return PromotionKinds.PromotionKind.SWT;
            case "SWT_SPLIT":
                return PromotionKinds.PromotionKind.SPLIT;
            case "WAIT_FOR":
                return PromotionKinds.PromotionKind.WAIT_FOR;
            case "SURVEY":
                return PromotionKinds.PromotionKind.SURVEY;
            case "NATIVE_SURVEY":
                return PromotionKinds.PromotionKind.NATIVE_SURVEY;
            case "WALKTHROUGH":
                return PromotionKinds.PromotionKind.WALKTHROUGH;
            case "WM_DATA":
                return PromotionKinds.PromotionKind.DATA;
            case "SWT_PENDING":
                return PromotionKinds.PromotionKind.PENDING;
        }
        return null;
    }

    /**
     * Sets the trigger type on the events data as a side effect and returns the matching Trigger;
     * codes other than 0, 1 and -1 give null.
     */
    private PromotionKinds.Trigger parseTrigger(int trigger) {
        switch (trigger) {
            case 0:
                mPromotionEventsData.setTriggerType(PromotionStep.TriggerType.HAPPY_MOMENT);
                return PromotionKinds.Trigger.HAPPY_MOMENT;
            case 1:
                mPromotionEventsData.setTriggerType(PromotionStep.TriggerType.STATIC);
                return PromotionKinds.Trigger.STATIC;
            case -1:
                mPromotionEventsData.setTriggerType(PromotionStep.TriggerType.TRIGGER_API);
                return PromotionKinds.Trigger.TRIGGER_API;
        }
        return null;
    }

    /**
     * Factory choosing the subclass from "cls": a null result means the kind is unknown or has no
     * class here (SPLIT, WAIT_FOR, DATA and PENDING).
     */
    public static WMPromotionObject promotionWithData(JSONObject json) {
        int version = json.optInt("version");
        String cls = json.optString("cls");
        PromotionKinds.PromotionKind type = parseCls(cls);
        if (type == null) {
            return null;
        }

        switch (type) {
            case LAUNCHER:
                return new LauncherPromotion(json, version, 0L);
            case NATIVE_SURVEY:
            case SURVEY:
            case PROMOTION:
                return new PromotionStep2(json, version, 0L);
            case WALKTHROUGH:
            case SWT:
                return new StepsPromotion(json, version);
            default:
                return null;
        }
    }

    private void setLabels(JSONObject json) {
        try {
            // A non-numeric entry throws from getLong and ends the loop; labels added before it
            // stay in the list.
            JSONArray labelsJSON = json.optJSONArray("campaign_labels");
            if (labelsJSON != null) {
                for (int i = 0; i < labelsJSON.length(); i++) {
                    mLabels.add(labelsJSON.getLong(i));
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to handle with promotion label " + e.getMessage());
        }
    }

    /**
     * Writes only these keys; in-session cap, labels, accessibility and campaign revision id are
     * not included. Any exception, such as a null kind or trigger, is logged and the partly filled
     * object is returned.
     */
    public JSONObject toJson(){
        JSONObject promotionJson = new JSONObject();
        try {
            promotionJson.put("cls", mCls.getCode());
            // The trigger code is written as a string, not as a number.
            promotionJson.put("trigger", java.lang.Integer.toString(mTrigger.getCode()));
            promotionJson.put("key", mPromotionEventsData.getName());
            promotionJson.put("_id", mPromotionId);
            promotionJson.put("url",mUrl);
            promotionJson.put("priority", mPriority);
            promotionJson.put("cap", mCap);
            promotionJson.put("name", mName);
            promotionJson.put("enabled", mIsActive);
            promotionJson.put("promotion_revision_id",mPromotionRevisionId);
            promotionJson.put("direction", mDirection);
            promotionJson.put("revision_id", mRevisionId);
            if(mUiType != null) {
                promotionJson.put("ui_type", mUiType);
            }
            JSONArray actionsJson = new JSONArray();
            // Actions are written only when the list exists, so an object from the no-argument
            // constructor has no "actions" key.
            if (mActions != null) {
                for (int i=0;i<mActions.size();i++) {
                    actionsJson.put(i, mActions.get(i).toJson());
                }
                promotionJson.put("actions", actionsJson);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return promotionJson;
    }

    public boolean wasImpressionSent() {
        return mWasImpressionSent;
    }

    public void setImpressionSent() {
        this.mWasImpressionSent = true;
    }

    public String getDirection() {
        return mDirection;
    }

    public int getCap() {
        return mCap;
    }

    public int getPriority() {
        return mPriority;
    }


    public boolean didReachCappingLimit() {
        // Example: with a cap of 3, stored impression counts of 0, 1 and 2 allow display and 3
        // reaches the limit.
        int cap = PromoStore.getInstance().getImpressionCount(mPromotionId);

        return cap >= mCap;
    }

    public int getPromotionCount() {
        return PromoStore.getInstance().getImpressionCount(mPromotionId);
    }

    public String getName() {
        return mName;
    }

    public PromotionKinds.PromotionKind getCls() {
        return mCls;
    }


    public String getCampaignRevisionId() {
        return mCampaignRevisionId;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public void increaseDisplayCount() {
        this.mDisplayCount++;
    }

    public boolean isShoutout() {
        return mCls == PromotionKinds.PromotionKind.PROMOTION;
    }

    public boolean isLauncher() {
        return mCls == PromotionKinds.PromotionKind.LAUNCHER;
    }

    public boolean isSWT() {
        return mCls == PromotionKinds.PromotionKind.SWT;
    }

    public boolean isNativeSurvey() {
        return mCls == PromotionKinds.PromotionKind.NATIVE_SURVEY;
    }

    /** A survey: its view asks questions and takes input. */
    public boolean isQuestion() {
        // Covers both the web-based SURVEY kind and the native survey kind.
        return mCls == PromotionKinds.PromotionKind.SURVEY || isNativeSurvey();
    }

    /** The calls to action start enabled, except in a survey, where they wait for valid answers. */
    public boolean isCtaEnabled() {
        return !isQuestion();
    }

    public boolean isWalkthrough() {
        // Both WALKTHROUGH and SWT kinds count, and callers below cast such objects to
        // StepsPromotion.
        return mCls == PromotionKinds.PromotionKind.WALKTHROUGH || isSWT();
    }

    public boolean isCurrentStepWT() {
        try {
            // A failed cast or missing current step is caught and logged, and the method returns
            // false.
            if (isWalkthrough() && ((StepsPromotion) this).getCurrentStep().isBasicStep()) {
                return true;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return false;
    }

    public boolean didReachInSessionCappingLimit() {
        // Compares against one less than the in-session cap: with the default cap of 1 the limit
        // is reached even at a display count of 0, and with a cap of 3 once the count is 2.
        return this.mDisplayCount >= mInSessionCap - 1;
    }

    public boolean isCampaignHasAutoSteps() {
        boolean isCampaignHasAutoSteps = false;
        if (isWalkthrough()) {
            // Relies on walkthrough kinds being StepsPromotion instances, as promotionWithData
            // creates them; the loop stops at the first step with automation.
            StepsPromotion wtPromotion = (StepsPromotion) this;
            List<PromotionStep2> steps = wtPromotion.getSteps();
            for (PromotionStep2 step : steps) {
                if (step.hasAutomation()) {
                    isCampaignHasAutoSteps = true;
                    break;
                }
            }
        } else {
            isCampaignHasAutoSteps = false;
        }
        return isCampaignHasAutoSteps;
    }

    public boolean shouldAnimate() {
        AnimationStyle animation = null;
        if (isWalkthrough()) {
            StepsPromotion wtPromotion = (StepsPromotion) this;
            // The current step's animation wins, and the promotion-wide animation is used only
            // when the step sets none.
            animation = wtPromotion.getCurrentStep().getAnimation();
            if (animation == null) {
                animation = wtPromotion.getAnimation();
            }
        } else if (this instanceof PromotionStep2) {
            PromotionStep2 promotion = (PromotionStep2) this;
            animation = promotion.getAnimation();
        }
        // Animation is on unless a style is found whose type is -1; having no style at all means
        // animate.
        return (animation == null || animation.getType() != -1);
    }

    public List<PromotionAction> getActions() {
        return mActions;
    }

    public void setCls(PromotionKinds.PromotionKind cls) {
        this.mCls = cls;
    }

    public void setPromotionId(long promotionId) {
        this.mPromotionId = promotionId;
    }

    public PromotionKinds.Trigger getTrigger() {
        return mTrigger;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getPromotionRevisionId() {
        return mPromotionRevisionId;
    }

    public PromotionStep getPromotionEventsData() {
        return mPromotionEventsData;
    }

    @Override
    public String toString() {
        // Prints only id, trigger, url, priority, cap and name.
        return "WMPromotionObject {" +
                "mPromotionId=" + mPromotionId +
                ", mTrigger='" + mTrigger + '\'' +
                ", mUrl=" + mUrl + '\'' +
                ", mPriority=" + mPriority + '\'' +
                ", mCap=" + mCap + '\'' +
                ", mName=" + mName +
                '}';
    }

    public String getLastCta() {
        return mLastCta;
    }

    public void setLastCta(String lastCta) {
        this.mLastCta = lastCta;
    }

    public void setLastCtaId(long mLastCtaId) {
        this.mLastCtaId = mLastCtaId;
    }

    public long getLastCtaId() {
        return mLastCtaId;
    }

    public Boolean getIsRequestAccessibilityFocus() {
        return mIsRequestAccessibilityFocus;
    }

    public ArrayList<Long> getLabels() {
        return mLabels;
    }
}
