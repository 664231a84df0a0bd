/*
 * Picks the Widget subclass for a JSON definition by its type and, for groups, its groupType;
 * WidgetGroup calls this for every child, so nested definitions are built recursively.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class WidgetFactory {
    public static Widget create(JSONObject jsonObject, long eventId) {
        Widget result = null;
        // A missing type reads as an empty string and takes the default branch, giving a plain
        // Widget.
        final String type = jsonObject.optString("type");
        if(type != null) {
            switch (type) {
                case "group":
                    final String groupType = jsonObject.optString("groupType");
                    if(groupType != null) {
                        switch (groupType) {
                            case "carousel":
                                result = new CarouselElement(jsonObject, eventId);
                                break;
                            case "onboarding-list-item":
                                result = new OnboardingListItem(jsonObject, eventId);
                                break;
                            case "survey-item":
                                result = new SurveyItem(jsonObject, eventId);
                                break;
                            // A group with a missing or unlisted groupType becomes a plain
                            // WidgetGroup.
                            default:
                                result = new WidgetGroup(jsonObject, eventId);
                                break;
                        }
                    }
                    break;
                case "input":
                    // input maps to InputWidget, which is itself a SurveyItem and so also a group.
                    result = new InputWidget(jsonObject, eventId);
                    break;
                default:
                    result = new Widget(jsonObject, eventId);
                    break;
            }
        }
        return result;
    }
}
