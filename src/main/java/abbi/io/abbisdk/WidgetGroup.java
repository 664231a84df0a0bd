/*
 * A widget holding child widgets built from the widgets object of its JSON definition. Child keys
 * are sorted with ViewUtils2.widgetKeyComparator and each child is built through WidgetFactory.
 * toJson writes the children back under keys numbered from 0 in list order.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetGroup extends Widget {
    private List<Widget> widgets;
    private String groupType;

    public WidgetGroup(JSONObject jsonObject, long eventId){
        super(jsonObject, eventId);

        groupType = jsonObject.optString("groupType");
        final JSONObject widgetsObj = jsonObject.optJSONObject("widgets");

        // A missing or empty widgets object leaves the list null, not empty, which is why
        // SurveyItem checks for null.
        if(widgetsObj != null && widgetsObj.length() != 0){
            widgets = new ArrayList<>();

            final ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = widgetsObj.keys(); it.hasNext(); ) {
                final String key = it.next();

                if(key != null){
                    keys.add(key);
                }
            }

            // JSON object keys have no set order, so sorting fixes the child order.
            Collections.sort(keys, ViewUtils2.widgetKeyComparator());

            for (String key : keys) {
                try {
                    widgets.add(WidgetFactory.create(widgetsObj.getJSONObject(key), eventId));
                } catch (Exception e) {
                    // A child that fails to parse is logged and skipped, and the rest are still
                    // added.
                    Logger.logError("Can't add widget object from JSON - " +  e.getMessage());
                }
            }
        }
    }

    public String getGroupType() { return groupType; }

    public List<Widget> getWidgets() {
        return widgets;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            if(widgets != null) {
                final JSONObject widgetsObj = new JSONObject();
                for(int i=0; i<widgets.size(); i++){
                    widgetsObj.put(String.valueOf(i), widgets.get(i).toJson());
                }
                json.put("widgets", widgetsObj);
            }
            json.put("groupType", groupType);
        } catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return json;
    }
}
