/*
 * Captures one UI element, either a native View or an element inside a WebView, as a walkthrough
 * step and serializes it into a JSON artifact. Each constructor records the current screen id, the
 * action and label, and the element and parent sizes and left/top offsets from SpotlightTarget. It
 * then derives a readable view name from the action bar title, or from the screen id when there is
 * no title. Setters, applySettings and applyCustomData adjust the step afterwards, and toJson
 * reads all of this state to build the artifact, hashing the element JSON for its id.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughElement {
    private CaptureContext element;
    private final String currentScreen;
    private String elementLabel;
    private boolean skippable;
    private String action;
    private int swipeSensitivity;
    private String swipeDirection;
    private String viewName="";
    private String position;
    private String webDescription;
    private JSONObject customData;
    private JSONObject customStyle;
    private MatchOptions options;

    /**
     * A native view gets action "input" when it is an EditText and "click" otherwise.
     * currentScreen must be set before resolveViewName, which falls back to it.
     */
    public WalkthroughElement(View element,  Activity activity) throws JSONException {
        this.element = ElementFactory.create(element, true);
        currentScreen = EventTracker.getInstance().getCurrentView();
        this.action = element instanceof EditText ? "input" : "click";
        elementLabel = ViewUtils2.getViewLabel(element);
        computePosition(element, activity);
        resolveViewName(activity);
    }

    /**
     * The caller supplies the action and label here; the ElementInfo's description is kept so
     * toJson can emit it as web_element_description.
     */
    public WalkthroughElement(WebView element,  Activity activity, ElementInfo elementJson, String action, String label) throws JSONException {
        this.element = ElementFactory.create(element, true);
        this.webDescription = elementJson.getDesc();
        this.element.setElementInfo(elementJson);
        currentScreen = EventTracker.getInstance().getCurrentView();
        this.action = action;
        this.elementLabel = label;
        computePosition(element, activity);
        resolveViewName(activity);
    }


    /**
     * An AppCompat activity reads the support action bar, and any other activity reads the
     * platform one. An empty result falls back to the screen id.
     */
    private void resolveViewName(Activity activity) {
        try {
            if (activity instanceof AppCompatActivity) {
                ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (supportActionBar != null && supportActionBar.getTitle() != null) {
                    viewName = supportActionBar.getTitle().toString();
                }
            } else {
                android.app.ActionBar actionBar = activity.getActionBar();
                if (actionBar != null)
                    viewName = actionBar.getTitle().toString();
                else
                    viewName = "";
            }
        } catch (Throwable throwable) {
            Logger.logError(throwable.toString());
        }

        try {
            // Every "Activity" and "Fragment" substring is removed before splitting. For example,
            // "UserProfileFragment" becomes "UserProfile" and then "User Profile", and
            // "MainActivity" becomes "Main".
            if (viewName.isEmpty()) {
                viewName = currentScreen.replace("Activity", "")
                        .replace("Fragment", "");
                viewName = splitCamelCase(viewName);
            }
        } catch (Exception exception) {
            Logger.logError(exception.toString());
        }
    }

    private void computePosition(View element,  Activity activity) throws JSONException {
        SpotlightTarget target = new SpotlightTarget(activity, element);
        final JSONObject position = new JSONObject();
        position.put("screenWidth", target.getParentWidth());
        position.put("screenHeight", target.getParentHeight());
        position.put("elementWidth", target.getWidth());
        position.put("elementHeight", target.getHeight());
        position.put("x", target.getLeft());
        position.put("y", target.getTop());

        // Stored as a JSON string, so toJson writes "position" as a string value rather than a
        // nested object.
        this.position = position.toString();
    }

    private String splitCamelCase(String str)
    {
        // Inserts a space only where a lowercase letter is followed by an uppercase one.
        // "MyHomeScreen" becomes "My Home Screen", while "URLView" stays unchanged.
        return str.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    public JSONObject toJson() throws JSONException {

        // For a native view webDescription is null, and org.json's put with null drops the key.
        // The hash below is taken after this key is added, so a different description gives a
        // different artifact_id.
        JSONObject elementJson = element.toJson();
        elementJson.put("web_element_description", webDescription);
        final String elementString = elementJson.toString();

        JSONObject dbArtifact = new JSONObject();
        dbArtifact.put("artifact_data", elementString);
        dbArtifact.put("artifact_id", StringEncoder.hash(elementString));

        // Without a label, the first non-empty idName along the element's path is used, and the
        // label becomes "" when none has one. With no path at all it stays null, and the
        // artifact_label key is then omitted.
        if (elementLabel == null || elementLabel.equals("")) {
            JSONArray elementPath =elementJson.optJSONArray("path");
            if (elementPath != null && elementPath.length() > 0) {
                for (int i = 0; i < elementPath.length(); i++) {
                    String idName = elementPath.getJSONObject(i).optString("idName");
                    if (idName != null && !idName.isEmpty()) {
                        elementLabel = idName;
                        break;
                    }
                    elementLabel = "";
                }
            }
        }
        dbArtifact.put("artifact_label", elementLabel);
        dbArtifact.put("view_id", currentScreen);
        dbArtifact.put("view_name", viewName);
        dbArtifact.put("action", action);
        dbArtifact.put("position", position);
        dbArtifact.put("type", "element");
        dbArtifact.put("is_hybrid", element.isHybrid());
        dbArtifact.put("skippable", skippable);
        if (customData != null) {
            dbArtifact.put("custom_data", customData);
        }
        if (customStyle != null) {
            dbArtifact.put("custom_style", customStyle);
        }
        if (options != null) {
            dbArtifact.put("options", options.toJson());
        }
        // Swipe fields are written only for the "swipe" action. Sensitivity is inverted and
        // written as a string, so a stored 30 becomes "70".
        if ("swipe".equals(action))
        {
            dbArtifact.put("swipe_direction", swipeDirection);
            dbArtifact.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
        }
        return dbArtifact;
    }

    /** Keeps the customization of the step's element the capture replaces. */
    public void applyCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public void setCustomStyle(JSONObject customStyle) {
        this.customStyle = customStyle;
    }

    /** Takes over the step settings of the element the capture replaces (see Element.getSettings()). */
    public void applySettings(JSONObject settings) {
        if (settings == null) {
            return;
        }
        // A missing key keeps the current value, because each opt call uses that value as its
        // default.
        this.skippable = settings.optBoolean("skippable", skippable);
        this.swipeDirection = settings.optString("swipe_direction", swipeDirection);
        // Undoes the inversion toJson applies: a setting of 70 is stored as 30, and an absent key
        // leaves swipeSensitivity as it was.
        this.swipeSensitivity = 100 - settings.optInt("swipe_sensitivity", 100 - swipeSensitivity);
    }

    public void setOptions(MatchOptions options) {
        this.options = options;
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setAction(String action){
        this.action = action;
    }

    public void setSkippable(boolean isSkippable){
        this.skippable = isSkippable;
    }

    public CaptureContext getElement() {
        return element;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public String getAction() {
        return action;
    }

    public String getPosition() {
        return position;
    }

    @Override
    public String toString() {
        // Only the element, label, screen, action and position are shown; the other fields are
        // left out.
        return "WalkthroughElement{" +
                "mElementJson=" + element +
                ", mElementLabel='" + elementLabel + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}
