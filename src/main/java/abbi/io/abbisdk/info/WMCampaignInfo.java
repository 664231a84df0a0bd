package abbi.io.abbisdk.info;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What the app's campaign listener is told when a campaign is dismissed: the user, the CTA that
 * closed it, the campaign id and the user's public and private attributes.
 */
public class WMCampaignInfo {
    private final JSONObject user;
    private final String cta;
    private final String ctaId;
    private final String campaignId;
    private final HashMap<String, Object> publicAttributes;
    private final HashMap<String, Object> privateAttributes;

    public WMCampaignInfo(JSONObject user, String cta, String ctaId, String campaignId,
                          HashMap<String, Object> publicAttributes, HashMap<String, Object> privateAttributes) {
        this.user = user;
        this.cta = cta;
        this.ctaId = ctaId;
        this.campaignId = campaignId;
        this.publicAttributes = publicAttributes;
        this.privateAttributes = privateAttributes;
    }

    public JSONObject getUser() {
        return user;
    }

    public String getCta() {
        return cta;
    }

    public String getCtaId() {
        return ctaId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public HashMap<String, Object> getPublicAttributes() {
        return publicAttributes;
    }

    public HashMap<String, Object> getPrivateAttributes() {
        return privateAttributes;
    }

    @Override
    public String toString() {
        return "WMCampaignInfo{campaignId=" + campaignId + ", cta=" + cta + ", ctaId=" + ctaId + "}";
    }
}
