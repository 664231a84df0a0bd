/*
 * Lazily created shared holder for promotions, campaigns, list rows and tips. Setters store the
 * caller's list by reference and getters return that same list, so any change to it is seen by
 * every holder. Lookups scan linearly, promotions by id and campaigns by exact name. Only tips
 * starts as an empty list; the other lists stay null until set.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

public class PromotionStore {
    private ArrayList<WMPromotionObject> promotions;
    private List<CampaignItem> campaigns;
    private List<ListRow> primaryItems;
    private List<ListRow> secondaryItems;
    private static PromotionStore instance;
    private ArrayList<CampaignLabel> tips = new ArrayList<>();

    /**
     * Created on the first call and reused by every later one.
     */
    public static PromotionStore getInstance() {
        if (instance == null) {
            instance = new PromotionStore();
        }
        return instance;
    }

    /**
     * Returns the first campaign whose name equals campaignName; entries with null names are
     * skipped, and a null campaignName matches nothing.
     */
    public CampaignItem findCampaignByName(String campaignName) {
        for (int i = 0; i < campaigns.size(); i++) {
            if (campaigns.get(i).getName() != null) {
                if (campaigns.get(i).getName().equals(campaignName)) {
                    return campaigns.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no list is set or no id matches; with duplicate ids, the first one wins.
     */
    public WMPromotionObject findPromotion(long promoId) {
        if (promotions == null) return null;

        for (WMPromotionObject p : promotions) {
            if (p.getPromotionId() == promoId) {
                return p;
            }
        }
        return null;
    }

    /**
     * Replaces only the first entry with the same id; when no entry matches, the list is left
     * unchanged rather than appended to.
     */
    public void updatePromotion(WMPromotionObject promotion) {
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).getPromotionId() == promotion.getPromotionId()) {
                promotions.set(i, promotion);
                break;
            }
        }
    }

    public void setPromotions(ArrayList<WMPromotionObject> promotions) {
        this.promotions = promotions;
    }

    public void setCampaigns(List<CampaignItem> campaigns) {
        this.campaigns = campaigns;
    }

    public ArrayList<WMPromotionObject> getPromotions() {
        return promotions;
    }

    public void setTips(ArrayList<CampaignLabel> tips) {
        this.tips = tips;
    }

    public void setPrimaryItems(List<ListRow> primaryItems) {
        this.primaryItems = primaryItems;
    }

    public List<CampaignItem> getCampaigns() {
        return this.campaigns;
    }

    public void setSecondaryItems(List<ListRow> secondaryItems) {
        this.secondaryItems = secondaryItems;
    }

    public List<ListRow> getPrimaryItems() {
        return this.primaryItems;
    }

    public List<ListRow> getSecondaryItems() {
        return this.secondaryItems;
    }

    public ArrayList<CampaignLabel> getTips() {
        return this.tips;
    }
}
