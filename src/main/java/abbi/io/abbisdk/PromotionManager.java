package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

/**
 * Holds the campaigns of the session: the {@link PromotionLoader} built from the last promotions
 * response (the "dynamic promotions"), the promotion context it came with, the happy moment
 * campaign chosen for the current screen, the campaign on screen and the launcher waiting to show.
 */
public class PromotionManager {

    private static PromotionManager instance;

    private PromotionLoader dynamicPromotions;
    private AppConfig promotionData;
    private WMPromotionObject currentPromotion;
    private WMPromotionObject pendingPromotion;
    private boolean promotionsPending = true;
    private boolean sidebarPending = false;

    private PromotionManager() {
    }

    public static synchronized PromotionManager getInstance() {
        if (instance == null) {
            instance = new PromotionManager();
        }
        return instance;
    }

    /**
     * Builds the campaigns from a promotions response ("__ctx__" and the "*" list). A response fetched
     * from the server (not from the cache) is kept for the next start.
     *
     * @param data             the promotions response
     * @param triggerImmediate true for the cached response: the campaigns are taken from the cached content
     */
    public void loadPromotions(JSONObject data, boolean triggerImmediate) {
        if (data == null) {
            Logger.logError("loadPromotions() stopped: no promotions data");
            return;
        }
        try {
            promotionsPending = true;
            PromotionLoader loader = new PromotionLoader(data, triggerImmediate);
            synchronized (this) {
                dynamicPromotions = loader;
                if (promotionData != null && promotionData == loader.getContext()) {
                    // the loader finished while it was built (cached content)
                    setDynamicPromotionsList();
                }
            }
            if (!triggerImmediate && !StateManager.getInstance().isPaused()) {
                ConfigStore.getInstance().save("PROMOTION_DATA", data.toString());
            }
        } catch (Exception e) {
            Logger.logError("loadPromotions() failed: " + e.getMessage());
            BroadcastHub.getInstance().send("walkme.sdk.DATA_FETCHED", null);
        }
    }

    /**
     * Called by the loader when every campaign was fetched: its promotion context becomes the one the
     * filters are evaluated with, the happy moment campaign of the current screen is chosen, and the
     * controllers are told the data is there.
     */
    public void start(AppConfig context) {
        synchronized (this) {
            promotionData = context;
            promotionsPending = false;
            PromotionEvaluator.getInstance().setPromotionContext(context);
            if (dynamicPromotions != null && dynamicPromotions.getContext() == context) {
                setDynamicPromotionsList();
            }
        }
        Logger.logInfo("Campaigns loaded");
        BroadcastHub.getInstance().send("walkme.sdk.DATA_FETCHED", null);
    }

    public PromotionLoader getDynamicPromotions() {
        return dynamicPromotions;
    }

    public AppConfig getPromotionData() {
        return promotionData;
    }

    public WMPromotionObject getPromotion(long promotionId) {
        PromotionLoader loader = dynamicPromotions;
        return loader != null ? loader.getPromotionById(promotionId) : null;
    }

    /** The campaign with that id: in power mode from the campaigns under test, else from the session's. */
    public WMPromotionObject findPromotion(long promotionId) {
        if (StateManager.getInstance().isInteractive()) {
            return PromotionStore.getInstance().findPromotion(promotionId);
        }
        return getPromotion(promotionId);
    }

    /**
     * Chooses the happy moment campaign for the current screen, weighted by priority and by its
     * statistics on the current path.
     */
    public synchronized void setDynamicPromotionsList() {
        if (dynamicPromotions == null) {
            return;
        }
        DynamicPromotionSelector selector = new DynamicPromotionSelector();
        selector.setDynamicPromotionsList(dynamicPromotions);
        currentPromotion = selector.getCurrentDynamicPromotion();
    }

    public WMPromotionObject getCurrentPromotion() {
        return currentPromotion;
    }

    public void setCurrentPromotion(WMPromotionObject promotion) {
        this.currentPromotion = promotion;
    }

    /** The launcher campaign on screen (or waiting to be shown again). */
    public WMPromotionObject getPendingPromotion() {
        return pendingPromotion;
    }

    public void setPendingPromotion(WMPromotionObject promotion) {
        this.pendingPromotion = promotion;
    }

    public void clearPendingPromotion() {
        this.pendingPromotion = null;
    }

    public void setSidebarPending(boolean sidebarPending) {
        this.sidebarPending = sidebarPending;
    }

    public void setPromotionsPending(boolean promotionsPending) {
        this.promotionsPending = promotionsPending;
    }

    /**
     * A campaign was seen: counts the display and drops it from the lists once it reached its
     * in-session cap.
     */
    public void removePromotion(long promotionId) {
        PromotionLoader loader = dynamicPromotions;
        if (loader != null) {
            loader.recordDisplay(promotionId);
            loader.removePromotion(promotionId);
        }
    }

    public void resetFlags() {
        promotionsPending = false;
        sidebarPending = false;
    }

    /**
     * The screen configuration changed while no walkthrough plays: the campaigns on screen were
     * dismissed, so the happy moment campaign is chosen again for the new configuration.
     */
    public void handleConfigurationChange() {
        sidebarPending = false;
        setDynamicPromotionsList();
    }

    public void clearCache() {
        currentPromotion = null;
        pendingPromotion = null;
    }
}
