/*
 * An input field of a survey, parsed from its JSON definition and written back with the same keys.
 * As a SurveyItem it also carries a mandatory flag and any nested widgets, and a containing
 * SurveyItem overwrites that flag after construction. The user's answer is kept in selectedValue,
 * which is neither read from JSON nor written by toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class InputWidget extends SurveyItem {
    private String inputType;
    private String placeholder;
    private int minOptions;
    private int maxOptions;
    private String ratingType;
    private String selectedValue;

    public InputWidget(JSONObject jsonObject, long eventId){
        super(jsonObject, eventId);

        // Missing keys give empty strings here and 0 for the option counts rather than exceptions.
        inputType = jsonObject.optString("inputType");
        placeholder = jsonObject.optString("placeholder");
        minOptions = jsonObject.optInt("minOptions");
        maxOptions = jsonObject.optInt("maxOptions");
        ratingType = jsonObject.optString("ratingType");
    }

    public int getMinOptions() {
        return minOptions;
    }
    public int getMaxOptions() {
        return maxOptions;
    }

    public String getInputType() {
        return inputType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getRatingType() { return ratingType; }

    public String getSelectedValue(){
        return selectedValue;
    }

    public void setSelectedValue(String value){
        selectedValue = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("inputType", inputType);
            json.put("placeholder", placeholder);
            json.put("minOptions", minOptions);
            json.put("maxOptions", maxOptions);
            json.put("ratingType", ratingType);
        } catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return json;
    }
}
