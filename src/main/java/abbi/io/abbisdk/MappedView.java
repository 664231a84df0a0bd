/*
 * Records enough about a view to find it again later and stores that record as JSON: the numeric
 * resource id, the id's entry name, the view's canonical class name, its index in its parent and a
 * list type. resolveView turns a record back into a view. It searches a root both by the numeric
 * id and by the id looked up from the name, then breaks ties with the recorded class and child
 * index. The find methods choose which root to search: the activity window, the fragment's view or
 * the top window. equals compares records field by field rather than live views.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MappedView {
    /**
     * ID means the view can be found by its own id. INDEX means it has to be matched by position
     * instead.
     */
    private static final int SUSPECT_TYPE_ID = 0;
    private static final int SUSPECT_TYPE_INDEX = 1;
    /**
     * isAdapterItem treats 10 and 20 as list rows. 30 is stored but not treated as a row.
     */
    public static final int LIST_TYPE_ADAPTER_VIEW = 10;
    public static final int LIST_TYPE_RECYCLER_VIEW = 20;
    public static final int LIST_TYPE_VIEW_PAGER = 30;
    private int suspectType;
    private int listType;
    private int indexOfChild;
    private int viewId;
    private String idName;
    private String className;
    /**
     * When set, findViewInFragment searches the top window instead of the fragment or the
     * activity.
     */
    private boolean useDecorView = false;

    public MappedView(View view) {
        this(view, -1);
    }

    //region init
    public MappedView(View view, int indexOfChild) {
        this.viewId = view.getId();
        if (this.viewId != View.NO_ID && resolveView(view.getRootView()) == view && viewId > 1000) {
            this.suspectType = MappedView.SUSPECT_TYPE_ID;
            this.idName = getResourceName(view.getContext(), this.viewId);
        } else {
            this.suspectType = MappedView.SUSPECT_TYPE_INDEX;
        }

        this.indexOfChild = indexOfChild;
        this.className = view.getClass().getCanonicalName();
    }

    /*
     * data recovered from json is used in MappedView to identify the view.
     * each view has either an id or its index in its parent view.
     */
    public MappedView(JSONObject jsonObject) {
        // Missing keys default to listType -1, index 0, an empty idName and id -1. An absent
        // suspectType is inferred from whether an id was stored, while className can come back
        // null.
        this.listType = jsonObject.optInt("listType", -1);
        this.indexOfChild = jsonObject.optInt("indexOfChild", 0);
        this.idName = jsonObject.optString("idName", "");
        this.viewId = jsonObject.optInt("id", -1);
        this.suspectType = jsonObject.optInt("suspectType", viewId != -1 ? SUSPECT_TYPE_ID : SUSPECT_TYPE_INDEX);
        this.className = jsonObject.optString("viewClassCanonicalName", null);

        Logger.logDebug("findViewById() initialized MappedView with data: %s", toString());
    }

    /**
     * Looks the name up as an id in the app's resources, then in the system resources. It returns
     * 0 when neither has the name, and -1 for a null name or any other failure.
     */
    private static int getResourceId(Context context, String idName) {
        int resID = -1;
        try {
            if (idName == null) {
                Logger.logDebug("resource name returned null. stopping.");
                throw new NullPointerException("ID name is null.");
            }
            resID = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            if (resID == 0)
                resID = Resources.getSystem()
                        .getIdentifier(idName, "id", context.getPackageName());
        } catch (Exception e) {
            Logger.logError("ERR  getResourceInt , Couldn't find id of resource name");
            resID = -1;
        }
        return resID;
    }

    /**
     * Returns only the entry part of the resource name, or "" when the id has no resource entry.
     */
    private static String getResourceName(Context context, int resId) {
        String resIdName = "";
        try {
            resIdName = context.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            Logger.logError("ERR getResourceName ," + "Couldn't find id of resource name" + e.getLocalizedMessage());
        }

        return resIdName;
    }
    //endregion

    //region conversion
    public static List<MappedView> fromJsonArray(JSONArray jsonArray) throws JSONException {
        // Throws JSONException if any element is not an object. Both conversions keep list order.
        List<MappedView> viewList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            viewList.add(new MappedView(jsonObject));
        }
        return viewList;
    }

    public static JSONArray toJsonArray(List<MappedView> viewList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (MappedView view : viewList) {
            jsonArray.put(view.toJson());
        }
        return jsonArray;
    }

    public View findViewInActivity(Activity activity) {
        View decorView = ViewUtils.getRootView(activity);
        return resolveView(decorView);
    }

    /**
     * Searches the fragment's own tree first so a match inside the fragment is preferred over one
     * elsewhere in the activity. It falls back to the activity when the fragment has no view or
     * nothing matches there.
     */
    public View findViewInFragment(Activity activity, Fragment fragment) {
        View returnValue;

        if (this.useDecorView) {
            returnValue = findInCurrentWindow();
        } else if (fragment != null && fragment.getView() != null) {
            returnValue = resolveView(fragment.getView());
            if (returnValue == null)
                returnValue = findViewInActivity(activity);
        } else {
            returnValue = findViewInActivity(activity);
        }
        return returnValue;
    }

    /**
     * Finds two candidates, one by numeric id and one by the id resolved from idName. If only one
     * exists it wins, and if both are the same view that view wins. Otherwise the view whose class
     * matches the recorded class wins, and when both match, the recorded child index decides,
     * defaulting to the name-based view. Returns null only when both lookups fail or the outer
     * catch is reached.
     */
    public View resolveView(View rootView) {
        View viewFromInt = null;
        try {
            viewFromInt = rootView.findViewById(viewId);

            View viewFromString = null;

            if (idName != null)
                try {
                    // The name-based lookup still finds the view when the numeric id now assigned
                    // to that name differs from the recorded one.
                    viewFromString = rootView.findViewById(getResourceId(rootView.getContext(), idName));
                } catch (Exception e) {
                    Logger.logDebug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }

            //If the view couldn't be found, check the decorView as a last resort before failing.
            if (viewFromInt == null) {
                Logger.logDebug("findViewById()  viewFromInt is null try getDecorView");
                // Last resort: the current activity's decor view, searched by numeric id only.
                viewFromInt = EventManager.getInstance().getCurrentActivity().getWindow().getDecorView().findViewById(viewId);
            }

            if (viewFromInt == null) {
                Logger.logDebug("findViewById() viewFromInt is null.");
                //use viewFromString without further validation.
                return viewFromString;
            } else if (viewFromString == null) {
                Logger.logDebug("findViewById() viewFromInt and viewFromString are null.");
                //use viewFromInt without further validation.
                return viewFromInt;
            } else if (viewFromInt == viewFromString) {
                Logger.logDebug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            } else { //viewFromInt and viewFromString are different, try to use the recorded data to determine which fits.
                try {
                    // Loads the class by its recorded canonical name. A nested class, whose
                    // canonical name differs from its binary name, or a null className fails here,
                    // and the catch falls through to returning viewFromString.
                    Class clazz = Class.forName(className);
                    if (clazz != null) {
                        boolean isStringViewType = clazz.isAssignableFrom(viewFromString.getClass());
                        boolean isViewViewType = clazz.isAssignableFrom(viewFromInt.getClass());

                        Logger.logDebug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s", viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), className);
                        //check class
                        //      - if both have a matching class, search by index.
                        //      - else, use the view with the matching class.
                        if (isStringViewType) {
                            //check if viewFromInt also has the requested class.
                            if (!isViewViewType) {
                                Logger.logDebug("findViewById() view-string has the same class, view-int doesn't.");
                                return viewFromString;
                            } else {
                                Logger.logDebug("findViewById() both views had the same classes. searching via index");
                                //since both have the class, check which of them has the recorded index in its parent.
                                if (this.indexOfChild == -1) {
                                    return viewFromString;
                                } else if (viewFromString.getParent() instanceof ViewGroup && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == this.indexOfChild) {
                                    Logger.logDebug("findViewById() view-string has the right index of %s", this.indexOfChild);
                                    return viewFromString;
                                } else if (viewFromInt.getParent() instanceof ViewGroup && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == this.indexOfChild) {
                                    Logger.logDebug("findViewById() view-int has the right index of", this.indexOfChild);
                                    return viewFromInt;
                                } else {
                                    Logger.logDebug("findViewById() no view had the right index. returning default view-string.");
                                    return viewFromString;
                                }
                            }
                        } else if (isViewViewType) {
                            Logger.logDebug("findViewById() view-int has the right class.");
                            return viewFromInt;
                        } else {
                            Logger.logDebug("findViewById() both views have the wrong type of class. returning view-string");
                            return viewFromString;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("Failed to get proper view in findViewById#1. error: %s", e.getMessage());
                }
            }

            return viewFromString;
        } catch (Exception e) {
            Logger.logError("Failed to get proper view in findViewById#2. error: %s", e.getMessage());
        }
        return null;
    }
    //endregion

    //region methods
    public JSONObject toJson() throws JSONException {
        // org.json's put drops a key whose value is null. A null idName is therefore read back as
        // "" and a null className as null.
        JSONObject object = new JSONObject();
        object.put("suspectType", suspectType);
        object.put("listType", listType);
        object.put("indexOfChild", indexOfChild);
        object.put("idName", idName);
        object.put("id", viewId);
        object.put("viewClassCanonicalName", className);
        return object;
    }

    public void setUseDecorView(boolean useDecorView) {
        this.useDecorView = useDecorView;
    }

    /**
     * Compares the numeric id only, ignoring name, class and index.
     */
    public boolean matchesId(int viewId) {
        return viewId == this.viewId;
    }

    /**
     * Returns null when there is no top window to search.
     */
    public View findInCurrentWindow() {
        if (ViewUtils.hasTopWindow()) {
            View rootView = ViewUtils.getTopWindowRootView();
            return resolveView(rootView);
        }
        return null;
    }

    public void setListType(int type) {
        this.listType = type;
    }

    public final boolean isSuspect() {
        return this.suspectType == MappedView.SUSPECT_TYPE_ID;
    }

    public final boolean isAdapterItem() {
        return this.listType == LIST_TYPE_RECYCLER_VIEW || this.listType == LIST_TYPE_ADAPTER_VIEW;
    }

    public int getListType() {
        return this.listType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MappedView)) {
            return false;
        }

        MappedView other = (MappedView) obj;
        boolean result;

        if (this.viewId == other.viewId && this.suspectType == other.suspectType && this.listType == other.listType) {
            // Ids, suspect types and list types must agree. For list rows the child index is
            // ignored. Otherwise the indices must be equal, with -1 on either side acting as a
            // wildcard. Then idName and className must also be equal.
            if (this.isAdapterItem() || (this.indexOfChild == other.indexOfChild || (other.indexOfChild == -1 || this.indexOfChild == -1))) {
                result = this.idName.equals(other.idName) && this.className.equals(other.className);
                return result;
            }
        }
        result = false;
        return result;
    }

    public int getIndexOfChild() {
        return this.indexOfChild;
    }
    //endregion

    public String getClassName() {
        return this.className;
    }

    @Override
    public String toString() {
        return "MappedView{" + "type=" + this.suspectType + ", listType=" + listType + ", indexOfChild=" + this.indexOfChild + ", id=" + this.viewId + ", idName='" + this.idName + '\'' + ", className='" + this.className + '\'' + '}';
    }
}
