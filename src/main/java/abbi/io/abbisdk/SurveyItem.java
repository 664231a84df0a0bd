/*
 * A widget group with a mandatory flag that is read from JSON, pushed down to its direct
 * InputWidget children and written back by toJson.
 */
package abbi.io.abbisdk;

import java.util.List;

import org.json.JSONObject;

public class SurveyItem extends WidgetGroup{
    private boolean mandatory;

    public SurveyItem(JSONObject jsonObject, long eventId){
        super(jsonObject, eventId);
        mandatory = jsonObject.optBoolean("mandatory");

        // Runs after super has built the children; only direct children change, and their own
        // parsed flag is replaced.
        if(getWidgets() != null) {
            final List<Widget> widgets = getWidgets();
            for (Widget w : widgets) {
                if (w instanceof InputWidget) {
                    final InputWidget inputWidget = (InputWidget) w;
                    inputWidget.setMandatory(mandatory);
                }
            }
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Changes only this item, not its children.
     */
    public void setMandatory(boolean value){
        mandatory = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("mandatory", mandatory);
        } catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return json;
    }
}
