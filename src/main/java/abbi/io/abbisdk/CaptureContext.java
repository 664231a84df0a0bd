package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a capture knows about the element it took: the screen (activity, fragment, current view
 * name), the path of mapped views from the element up to its root, the list position, whether it
 * sat on a dialog, and for a web element its description from the page.
 */
public class CaptureContext {

    private String activityName;
    private String fragmentName;
    private String fragmentClass;
    private String currentView;
    private List<MappedView> path = new ArrayList<>();
    private int listPosition = -1;
    private int indexOfChild = -1;
    private boolean onDialog;
    private ElementInfo elementInfo;
    private CaptureContext parentContext;
    private ElementPath elementPath;
    private int filterType = 2;
    private int stepOffset;
    private boolean overlayShown;

    public CaptureContext() {
    }

    /**
     * Screens are kept by canonical class name. The mapped views are copied, so later changes to
     * the caller's list leave this path alone.
     */
    public CaptureContext(Activity activity, Fragment fragment, List<MappedView> mappedViews, int listPosition,
                          int indexOfChild, String fragmentName, boolean isOnDialog) {
        if (activity != null) {
            this.activityName = activity.getClass().getCanonicalName();
        }
        if (fragment != null) {
            this.fragmentClass = fragment.getClass().getCanonicalName();
        }
        if (mappedViews != null) {
            this.path = new ArrayList<>(mappedViews);
        }
        this.listPosition = listPosition;
        this.indexOfChild = indexOfChild;
        this.fragmentName = fragmentName;
        this.onDialog = isOnDialog;
    }

    /** Reads a capture saved with {@link #toJson()}. */
    public CaptureContext(JSONObject json) {
        // A null object leaves every default: empty path, list position and child index -1, filter
        // type 2.
        if (json == null) {
            return;
        }
        activityName = json.optString("activity", null);
        fragmentClass = json.optString("fragment", null);
        fragmentName = json.optString("fragmentName", null);
        currentView = json.optString("currentView", null);
        listPosition = json.optInt("listPosition", -1);
        indexOfChild = json.optInt("indexOfChild", -1);
        onDialog = json.optBoolean("isOnDialog", false);
        filterType = json.optInt("filterType", 2);
        stepOffset = json.optInt("stepOffset", 0);
        overlayShown = json.optBoolean("overlayShown", false);
        // A bad path is logged and leaves the path empty, while the fields read above and below
        // still load.
        try {
            JSONArray jsonPath = json.optJSONArray("path");
            if (jsonPath != null) {
                path = MappedView.fromJsonArray(jsonPath);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        JSONObject info = json.optJSONObject("elementInfo");
        if (info != null) {
            elementInfo = new ElementInfo(info.toString(), new int[]{0, 0});
        }
        JSONObject xPath = json.optJSONObject("xPath");
        if (xPath != null) {
            elementPath = new ElementPath(xPath);
        }
        // Nested "parent" objects are read one level per object, as deep as they go.
        JSONObject parent = json.optJSONObject("parent");
        if (parent != null) {
            parentContext = new CaptureContext(parent);
        }
    }

    /**
     * Only the path list is copied. The element info, element path and parent are shared with the
     * other context. A null source gives the defaults.
     */
    public CaptureContext(CaptureContext other) {
        if (other != null) {
            this.activityName = other.activityName;
            this.fragmentName = other.fragmentName;
            this.fragmentClass = other.fragmentClass;
            this.currentView = other.currentView;
            this.path = new ArrayList<>(other.path);
            this.listPosition = other.listPosition;
            this.indexOfChild = other.indexOfChild;
            this.onDialog = other.onDialog;
            this.elementInfo = other.elementInfo;
            this.parentContext = other.parentContext;
            this.elementPath = other.elementPath;
            this.filterType = other.filterType;
            this.stepOffset = other.stepOffset;
            this.overlayShown = other.overlayShown;
        }
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setCurrentView(String currentView) {
        this.currentView = currentView;
    }

    /**
     * setElement, setElementInfo and bind all write the same field. The getters below all read it
     * back.
     */
    public void setElement(ElementInfo info) {
        this.elementInfo = info;
    }

    public void setElementInfo(ElementInfo info) {
        this.elementInfo = info;
    }

    /** Binds the description a web page gave of the element. */
    public void bind(ElementInfo info) {
        this.elementInfo = info;
    }

    public ElementInfo getElementInfo() {
        return elementInfo;
    }

    /** The element's description when it lives in a web view, else null. */
    public ElementInfo getWebElement() {
        return elementInfo;
    }

    public ElementInfo getElementDescriptor() {
        return elementInfo;
    }

    public ElementInfo getTargetRect() {
        return elementInfo;
    }

    /**
     * Both this and isHybrid are true whenever element info is set.
     */
    public boolean isWebElement() {
        return elementInfo != null;
    }

    public boolean isHybrid() {
        return elementInfo != null;
    }

    /** The screen the element was captured on: the app's current view name, else the activity. */
    public String getScreen() {
        // With no current view and no activity this gives the text "null".
        return !TextUtils.isEmpty(currentView) ? currentView : String.valueOf(activityName);
    }

    public boolean hasAutomationId() {
        return !TextUtils.isEmpty(getAutomationId());
    }

    /** The resource id name of the captured view, when the app gave it one. */
    public String getAutomationId() {
        // The first entry of the path is the captured view itself. Its id name is read through its
        // JSON form, and an empty name counts as none.
        try {
            if (!path.isEmpty()) {
                String idName = path.get(0).toJson().optString("idName", "");
                return TextUtils.isEmpty(idName) ? null : idName;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return null;
    }

    public List<MappedView> getPath() {
        return path;
    }

    /** The descriptor path (classes and indexes) of the captured view. */
    public ElementPath getElementPath() {
        return elementPath;
    }

    public void setElementPath(ElementPath elementPath) {
        this.elementPath = elementPath;
    }

    public boolean isOnDialog() {
        return onDialog;
    }

    public int getDepth() {
        return path.size();
    }

    public int getViewId() {
        try {
            // -1 when the path is empty, when the view has no "id", or when its JSON can't be
            // read.
            return path.isEmpty() ? -1 : path.get(0).toJson().optInt("id", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getType() {
        return path.isEmpty() ? null : path.get(0).getClassName();
    }

    public String getText() {
        return elementInfo != null ? elementInfo.getLabel() : null;
    }

    public int getPosition() {
        return listPosition;
    }

    /** How the element is found again: 1 by the activity's view path, 2 by its description. */
    public int getFilterType() {
        return filterType;
    }

    /** The highlight offset saved with the step's capture. */
    public int getStepOffset() {
        return stepOffset;
    }

    /** Whether the step's capture asked for the overlay to be shown. */
    public boolean isOverlayShown() {
        return overlayShown;
    }

    public CaptureContext getParentContext() {
        return parentContext;
    }

    /**
     * Keys match the JSON constructor. The element path goes under "xPath" and the fragment class
     * under "fragment". Optional objects are written only when set. On an error the object built
     * so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", activityName);
            json.put("fragment", fragmentClass);
            json.put("fragmentName", fragmentName);
            json.put("currentView", currentView);
            json.put("listPosition", listPosition);
            json.put("indexOfChild", indexOfChild);
            json.put("isOnDialog", onDialog);
            json.put("filterType", filterType);
            json.put("stepOffset", stepOffset);
            json.put("overlayShown", overlayShown);
            json.put("path", MappedView.toJsonArray(path));
            if (elementInfo != null) {
                json.put("elementInfo", elementInfo.toJson());
            }
            if (elementPath != null) {
                json.put("xPath", elementPath.toJson());
            }
            if (parentContext != null) {
                json.put("parent", parentContext.toJson());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
