/*
 * Chooses where the PowerMode entry screen goes on registration. If either simulate default is
 * stored, it opens the simulator; otherwise it checks the current user's token with a who-am-I
 * request. On success it applies simulate data for that user, and on failure it clears the stored
 * session. Every dispatched touch goes to a hold detector, and a hold opens the login screen.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

/**
 * Controller for the PowerMode "entry" screen. If simulate data is already
 * stored, it goes straight to {@link PowerModeSimulator}; otherwise it checks the
 * stored user token. A hold gesture opens {@link PowerModeLogin}.
 */
public class PowerModeEntry extends BaseCampaign implements PromotionApi.WhoAmICallback, HoldGestureDetector.GestureListener {

    private HoldGestureDetector myHoldGesture = new HoldGestureDetector(this);
    public PowerModeEntry(PowerModeSession sdk) {
        super(sdk);
    }

    /**
     * With no stored user, no request is sent and cb.onFailure runs at once, so the session is
     * cleared.
     */
    private void fetchWhoAmI(PromotionApi.WhoAmICallback cb) {
        if(sdk == null)
            return;
        JSONObject user = sdk.getStore().getCurrentUser();
        if (user != null) {
            new PromotionApi().fetchWhoAmI(cb, user.optString("token"));
        } else if (cb != null)
            cb.onFailure();
    }

    @Override
    public void register() {
        super.register();
        try {
            if(sdk == null)
                return;
            Object simulatePromotions = PromoStore.getInstance().getDefaultValue("WalkMeUser","POWER_MODE_SIMULATE_PROMOTIONS");
            Object simulateGoals = PromoStore.getInstance().getDefaultValue("WalkMeUser","POWER_MODE_SIMULATE_GOALS_IDS");
            // One non-null key is enough to skip the who-am-I token check.
            if(simulateGoals != null || simulatePromotions != null) {
                navigateTo(new PowerModeSimulator(sdk));
            } else {
                fetchWhoAmI(this);
            }
        } catch (Exception e) {
            // Exceptions from the store lookups or navigation are logged by message only and not
            // rethrown.
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onTouchDispatched(MotionEvent motionEvent){
        // The detector reports back through onHoldDetected.
        myHoldGesture.onTouchEvent(motionEvent);
    }

    @Override
    public void onSuccess() {
        if(sdk == null)
            return;
        applySimulateData(sdk.getStore().getCurrentUser());
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onFailure() {
        if(sdk == null)
            return;
        sdk.getStore().clearSession();
    }

    @Override
    public void onHoldDetected() {
        navigateTo(new PowerModeLogin(sdk));
    }
}
