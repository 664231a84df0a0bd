/*
 * Turns a link into a display target. It takes a promotion id either from a safe-start link's
 * parameters or from the text after "promotion/". It then looks the id up through PromotionManager
 * and pairs the promotion's name with an icon path chosen by its class. It returns null when no id
 * is found or no promotion matches.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class PromotionResolver {

    public static PromotionTarget resolvePromotion(String url) {
        // -1 marks "no id", so a link that carries -1 itself is treated the same as one with no
        // id.
        long promotionId = -1L;

        if (CtaClickHandler.isSafeStartLink(url)) {
            SafeStartParams params = new SafeStartParams(url);

            if (!TextUtils.isEmpty(params.getPromotionId())) {
                // Long.valueOf throws NumberFormatException if the parameter is not a whole
                // number.
                promotionId = Long.valueOf(params.getPromotionId());
            } else {
                promotionId = -1L;
            }

        } else if (CtaClickHandler.isPromotionLink(url)) {
            // For "…/promotion/42", parts[1] is "42" and gives id 42; the whole text after the
            // marker must parse as a number.
            String[] parts = url.split("promotion/");
            if(parts.length > 1) {
                promotionId = Long.valueOf(parts[1]);
            }
        }

        if(promotionId != -1L) {
            WMPromotionObject promotion = PromotionManager.getInstance().findPromotion(promotionId);
            if (promotion != null) {
                String cls = null;
                switch (promotion.getCls()) {
                    case LAUNCHER:
                        cls = ImagePaths.connectedLauncherIcon;
                        break;
                    case PROMOTION:
                        cls = ImagePaths.connectedShoutoutIcon;
                        break;
                    case SURVEY:
                    case NATIVE_SURVEY:
                        cls = ImagePaths.connectedSurveyIcon;
                        break;
                    case WALKTHROUGH:
                        cls = ImagePaths.connectedWtIcon;
                        break;
                    case SWT:
                        cls = ImagePaths.connectedSwtIcon;
                        break;
                    // Any other class leaves cls null, so the target's type is null.
                    default:
                        break;
                }
                return new PromotionTarget(promotion.getName(), cls);
            }
        }

        return null;
    }

    /**
     * Holds a promotion's name and the icon path for its class; both are stored as given.
     */
    public static class PromotionTarget {

        private String name;
        private String type;

        public PromotionTarget(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
