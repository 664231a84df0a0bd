/*
 * Reads carousel settings from the promo JSON after the group parent has parsed it: whether
 * indicators show, their color and whether swipe is enabled. It also keeps a current slide index
 * that callers set.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CarouselElement extends WidgetGroup {

    private boolean showIndicators;
    private boolean enableSwipe;
    private String indicatorColor;
    private int currentIndex = 0;

    public CarouselElement(JSONObject data, long promoId) {
        super(data, promoId);
        try {
            JSONObject styleJson = data.optJSONObject("style");
            if (styleJson != null) {
                JSONObject indicators = styleJson.optJSONObject("indicators");
                if (indicators != null) {
                    showIndicators = indicators.optBoolean("show");
                    indicatorColor = indicators.optString("color");
                }
                // Swipe defaults to true only when a style object exists; with no style the field
                // keeps its default of false.
                enableSwipe = styleJson.optBoolean("enableSwipe", true);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void setCurrentIndex(int index) {
        // The index is stored as given, with no range check here.
        currentIndex = index;
    }

    public boolean isShowIndicators() {
        return showIndicators;
    }

    public boolean isEnableSwipe() {
        return enableSwipe;
    }


    public Integer getIndicatorColor() {
        // Trims the stored color string and passes it to ViewUtils2.parseColor with 1.0f;
        // indicatorColor is only assigned when an indicators object was present in style.
        return ViewUtils2.parseColor(indicatorColor.trim(), 1.0f);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
