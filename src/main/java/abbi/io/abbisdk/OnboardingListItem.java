/*
 * A widget group that also holds a done style, parsed by ViewStyleParser from the optional
 * doneStyle object.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class OnboardingListItem extends WidgetGroup {
    private ElementProperties doneStyle;

    public OnboardingListItem(JSONObject jsonObject, long eventId){
        super(jsonObject, eventId);
        try {
            final JSONObject doneStyleObj = jsonObject.optJSONObject("doneStyle");
            // With no doneStyle object, or if parsing throws, doneStyle stays null.
            if(doneStyleObj != null){
                doneStyle = ViewStyleParser.parseViewStyle(doneStyleObj);
            }
        }catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    public ElementProperties getDoneStyle() {
        return doneStyle;
    }
}
