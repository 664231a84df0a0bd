/*
 * Parses a safe-start CTA link of the form "...safestart/<Base64 JSON>" into the deep-link URL,
 * target promotion id, step id and optional package that handleSafeStartLink reads.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SafeStartParams {

  private String url;
  private String promotionId;
  private Integer stepId;
  private String ctaInternalPackage;

  public SafeStartParams(String url) {
    try {
      String[] parts = url.split("safestart/");
      // Without a "safestart/" part all fields stay null.
      if (parts.length > 1) {
        String params = parts[1];
        JSONObject jsonParams = ViewUtils.decodeBase64Json(params);

        this.url = jsonParams.optString("url");
        this.promotionId = jsonParams.optString("promotion_id");
        // optString and optInt yield "" and 0 for missing keys.
        this.stepId = jsonParams.optInt("step_id");

        ctaInternalPackage = "";
        if (jsonParams.optBoolean("ctaInternalPackageEnabled", false)) {
          ctaInternalPackage = jsonParams.optString("ctaInternalPackage", ABBI.getApp().getPackageName());
        }
      }
    } catch (Exception e) {
      Logger.logError("Error: %s", e.getMessage());
      // On a parse failure the campaign queue is released.
      CampaignController.releaseQueue();
    }
  }

  public String getUrl() {
    return url;
  }

  public String getPromotionId() {
    return promotionId;
  }

  int getStepId() {
    return stepId;
  }

  String getCtaInternalPackage() {
    return ctaInternalPackage;
  }
}
