/*
 * Holds a multi-step promotion built from JSON, tracks which step is current, and tracks the
 * on-screen target the promotion points at. The constructor turns each entry of "steps" into a
 * PromotionStep2 and keeps it in an ordered list. When isSWT() holds and the step has a uuid, the
 * step also goes into a map keyed by that uuid, and isSWT() then decides whether currentStepId is
 * a map key or a list index. setTargetInfo derives navigation, scroll, offset and overlay flags
 * from the target view and the current step's capture context. toJson and getStepsJson write the
 * steps back out in two different JSON shapes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepsPromotion extends WMPromotionObject {

    /**
     * Target of the spotlight; getTargetLocation, getTargetSize, isScrollTarget and
     * hasNavigationMenuView all dereference it, so they need it to be non-null.
     */
    private SpotlightTarget targetInfo;
    private ViewGroup targetContainer;
    private ViewGroup scrollView;
    private int highlightOffset;
    private List<PromotionStep2> steps = new ArrayList<>();
    /**
     * Same PromotionStep2 instances as in steps, keyed by uuid; only filled when isSWT() holds,
     * and steps without a uuid are left out.
     */
    private HashMap<Integer,PromotionStep2> stepsById = new HashMap<>();
    private JSONObject stepsFilter;
    private AnimationStyle animation;
    private JSONObject context;
    /**
     * Map key when isSWT() holds, otherwise an index into steps; it defaults to 0, the first list
     * entry.
     */
    private int currentStepId;
    private Integer initialStepId;
    private boolean navigationMenu;
    private boolean scrollable;
    /**
     * Caches the NavigationMenuView class (or its TextView fallback) once it has been resolved.
     */
    private Class navigationViewClass = null;
    /**
     * Caches the NavigationView class (or its TextView fallback) once it has been resolved.
     */
    private Class navigationViewClassFallback = null;
    private boolean overlayShown;
    private int stepOffset;

    public StepsPromotion(JSONObject jsonObject, int version) {
        super(jsonObject);
        JSONArray steps = jsonObject.optJSONArray("steps");
        if (steps != null && steps.length() != 0) {
            for (int i = 0; i< steps.length(); i++) {
                // A step that fails to parse is logged and skipped, so later steps shift down one
                // list index.
                try {
                    PromotionStep2 step2 =
                            new PromotionStep2(steps.getJSONObject(i), version, getPromotionId());
                    this.steps.add(step2);
                    if (step2.getStepUuid() != null && isSWT()) {
                        this.stepsById.put(step2.getStepUuid(), step2);
                    }
                } catch (JSONException e) {
                    Logger.logError("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }

        // optInt yields 0 when the key is missing, so initialStepId is never null after
        // construction.
        this.initialStepId = jsonObject.optInt("initial_step_id");
        if (isSWT()) {
            this.currentStepId = initialStepId;
        }

        // Derives the same flags as setTargetInfo when a target is already present; it needs
        // getCurrentStep() to resolve.
        if (getTargetInfo() != null) {
            this.navigationMenu = hasNavigationMenuView();
            this.scrollable = isScrollTarget();
            this.stepOffset = getCurrentStep().getElement().getCaptureContext().getStepOffset();
            this.overlayShown = getCurrentStep().getElement().getCaptureContext().isOverlayShown();
        }

        this.stepsFilter = jsonObject.optJSONObject("steps_filter");
        JSONObject steps_styles = jsonObject.optJSONObject("elements");
        // Returns without styling when either "elements" or "steps_filter" is absent.
        applyElementStyles(steps_styles, this.stepsFilter);

        try {
            JSONObject animation = jsonObject.optJSONObject("animation");
            // A malformed animation object is logged and leaves animation null.
            this.animation = animation != null ? new AnimationStyle(animation) : null;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        this.context = jsonObject.optJSONObject("context");

    }

    /**
     * Returns true only when findViewOfClasses returns a view for either navigation class; any
     * exception, including a null target, yields false. When the material classes cannot be
     * loaded, the TextView fallbacks are searched instead, so a TextView match also counts.
     */
    private boolean hasNavigationMenuView() {
        boolean hasRecycleView = false;
        try{
            Class NAVIGATION_VIEW_CLASS_NAME = getNavigationViewClass();
            Class NAVIGATION_MENU_VIEW_CLASS_NAME = getNavigationMenuViewClass();
            Class[] navigationClasses = new Class[]{NAVIGATION_MENU_VIEW_CLASS_NAME, NAVIGATION_VIEW_CLASS_NAME};
            View targetView = getTargetInfo().getTargetView();
            View result = ViewUtils2.findViewOfClasses(targetView, navigationClasses);
            if (result != null) {
                hasRecycleView = true;
            }
        } catch (Exception err){
            // ignore
        }

        return hasRecycleView;
    }

    /**
     * True when findViewOfClasses finds a ScrollView or NestedScrollView from the target view, or
     * when the target itself is a WebView. Callers must ensure targetInfo is set.
     */
    private boolean isScrollTarget() {
        View targetView = getTargetInfo().getTargetView();
        View scrollView = ViewUtils2.findViewOfClasses(targetView,
                new Class[]{ScrollView.class, NestedScrollView.class});
        return scrollView != null ||
                targetView instanceof WebView;
    }

    /**
     * Returns {0, 0} when there is no scroll view, otherwise the scroll view's screen coordinates.
     */
    private int[] getScrollViewLocation() {
        int[] location = new int[2];
        if (getScrollView() != null) {
            getScrollView().getLocationOnScreen(location);
            Logger.logError("Current location of scroll view on screen: x: " + location[0] + " y: " + location[1]);
        }
        return location;
    }

    private Class getNavigationViewClass() {
        // The class is resolved with Class.forName only once; later calls return the cached
        // result, including a cached fallback.
        if (this.navigationViewClassFallback != null) {
            return this.navigationViewClassFallback;
        }
        try {
            // Check if NavigationView is available, otherwise fall back to TextView
            String NAVIGATION_VIEW_CLASS_NAME = "com.google.android.material.navigation.NavigationView";
            // Class.forName fails when the material library is absent at runtime, which selects
            // the fallback.
            navigationViewClassFallback = Class.forName(NAVIGATION_VIEW_CLASS_NAME);
        } catch (Exception e) {
            Logger.logError("Couldn't find AppBarLayout class. error: %s", e.getMessage());
            navigationViewClassFallback = TextView.class;
        }

        return navigationViewClassFallback;
    }

    private Class getNavigationMenuViewClass() {
        if (this.navigationViewClass != null) {
            return this.navigationViewClass;
        }
        try {
            // Check if NavigationMenuView is available, otherwise fall back to TextView
            String NAVIGATION_VIEW_CLASS_NAME = "com.google.android.material.internal.NavigationMenuView";
            navigationViewClass = Class.forName(NAVIGATION_VIEW_CLASS_NAME);
        } catch (Exception e) {
            Logger.logError("Couldn't find AppBarLayout class. error: %s", e.getMessage());
            navigationViewClass = TextView.class;
        }

        return navigationViewClass;
    }

     /**
      * Gathers element ids from every value in stepsFilter and styles them in one applyStyles
      * call. optString turns nested arrays or objects into their JSON text before extraction. Any
      * exception, including one from applyStyles itself, is only logged.
      */
     private void applyElementStyles(JSONObject styles, JSONObject stepsFilter) {
         if (styles == null) return;
         if (stepsFilter == null) return;

         List<String> ids = new ArrayList<>();
          try {
             Iterator<String> keys = stepsFilter.keys();
             while (keys.hasNext()) {
                 String key = keys.next();
                 String targetsJson = stepsFilter.optString(key);
                 ids.addAll(ViewUtils.extractInteractedElements(targetsJson));
             }
             ElementStateManager.getInstance().applyStyles(ids,styles,0);

          } catch(Exception err) {
              Logger.logError(err.getMessage());
          }
     }


    /**
     * Starts from the base promotion JSON and adds "steps" as an array plus "version" 1. In SWT
     * mode the array follows HashMap iteration order and includes only uuid-keyed steps. "style"
     * is set to an empty string only when at least one step exists. If super.toJson() throws, an
     * empty object is returned.
     */
    private JSONObject buildStepsJson() {
        JSONObject wmPromotionObJson = new JSONObject();
        try {
            wmPromotionObJson = super.toJson();

            if (isSWT() && stepsById != null) {
                JSONArray jsonArray = new JSONArray();
                for (Map.Entry<Integer, PromotionStep2> entry : this.stepsById.entrySet()) {
                    wmPromotionObJson.put("style", "");
                    jsonArray.put(entry.getValue().toJson());
                }
                wmPromotionObJson.put("steps", jsonArray);
                wmPromotionObJson.put("version", 1);
                if (initialStepId != null) {
                    wmPromotionObJson.put("initial_step_id", initialStepId);
                }
            } else if (this.steps != null){
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < this.steps.size(); i++) {
                    wmPromotionObJson.put("style", "");
                    jsonArray.put(this.steps.get(i).toJson());
                }
                wmPromotionObJson.put("steps", jsonArray);
                wmPromotionObJson.put("version", 1);
            }
        } catch (Exception e) {
            Logger.logError("JSONException: " + e.getMessage());
        }
        return wmPromotionObJson;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..getStepCount()-1.
     */
    public PromotionStep2 getStep(int index) {
        return this.steps.get(index);
    }

    /**
     * Returns null when no step has that uuid, including whenever isSWT() is false.
     */
    public PromotionStep2 getStepById(Integer id) {
        return this.stepsById.get(id);
    }


    /**
     * steps is assigned at construction and never reassigned, so this always delegates to
     * buildStepsJson unless super.toJson() throws.
     */
    public JSONObject getStepsJson() {
        JSONObject wmPromotionObJson = new JSONObject();
        try {
            wmPromotionObJson = super.toJson();
            if (this.steps != null || this.stepsById != null) {
                return buildStepsJson();
            }
        } catch (Exception e) {
            Logger.logError("JSONException: " + e.getMessage());
        }
        return wmPromotionObJson;
    }


    /**
     * Sets the capture context of the current step's state.
     * @param newStepSettings new step settings object
     */
    public void setStepSettings(CaptureContext newStepSettings) {
        // Requires a current step; a missing map key or a bad index throws here.
        this.getCurrentStep().getElement().setPayload(newStepSettings);
    }

    /**
     * Stores the target and, for a non-null target, recomputes the derived flags. currentStepId
     * must therefore already point at an existing step. Passing null keeps the previously derived
     * values.
     */
    public void setTargetInfo(SpotlightTarget targetInfo) {
        this.targetInfo = targetInfo;
        if (targetInfo != null) {
            this.navigationMenu = hasNavigationMenuView();
            this.scrollable = isScrollTarget();
            this.stepOffset = getCurrentStep().getElement().getCaptureContext().getStepOffset();
            this.overlayShown = getCurrentStep().getElement().getCaptureContext().isOverlayShown();
        }
    }

    public void setNavigationMenu(boolean navigationMenu) {
        this.navigationMenu = navigationMenu;
    }

    /**
     * The first branch returns false unless offset > y and either y >= displayHeight or y >
     * displayHeight - scrollViewLocation[1]. Example: displayHeight 2000, scroll y 300, offset
     * 2500, target y 1800: 1700 < 1800 and 2500 > 1800, so the method continues. With no scroll
     * view it returns true. With a scroll view it also needs y above that view's bottom on screen.
     */
    public boolean isTargetInView(int[] targetPtsLocation, int displayHeight, int[] scrollViewLocation, int offset) {
        boolean result;
        boolean isScrollViewBelowTargetView = offset > targetPtsLocation[1];
        boolean isScrollViewAboveTopOfScreen = displayHeight - targetPtsLocation[1] <= 0;
        boolean isTargetBelowMiddle = displayHeight - scrollViewLocation[1] < targetPtsLocation[1];
        if ((!isScrollViewAboveTopOfScreen && !isTargetBelowMiddle) ||
                !isScrollViewBelowTargetView) {
            result = false;
        }
        else {
            ViewGroup scrollview = this.getScrollView();
            if (scrollview != null) {
                 // Uses the scroll view's own screen position rather than the scrollViewLocation
                 // argument.
                 int[] scrollViewLocationInRoot = getScrollViewLocation();
                 int scrollViewHeight = scrollview.getHeight();
                 result = targetPtsLocation[1] < scrollViewLocationInRoot[1] + scrollViewHeight;

            } else {
                result = true;
            }
        }
        Logger.logError("TargetView: is targetView visible: " + result);
        return result;
    }

    /**
     * Returns true when (target y >= scroll y or target y > scroll y - container y), target y <
     * height, and target y is above scroll y plus the container height; a null container satisfies
     * that last test. Example: scroll y 200, container y 100, height 1500, container height 800,
     * target y 150: 100 < 150, 150 < 1500 and 150 < 1000, so the result is true.
     */
    public boolean isTargetViewVisible(int[] targetViewLocation, int[] scrollViewLocation, int[] containerLocation, int height) {
        boolean result;
        boolean isAboveBottomOfScreen = scrollViewLocation[1] - targetViewLocation[1] <= 0;
        boolean isBelowMiddleOfScreen = scrollViewLocation[1] - containerLocation[1] < targetViewLocation[1];
        boolean isBelowTopOfScreen = height > targetViewLocation[1];
        boolean isAboveTopOfScreen = getTargetContainer() == null || scrollViewLocation[1] + getTargetContainer().getHeight() > targetViewLocation[1];

        if ((isAboveBottomOfScreen || isBelowMiddleOfScreen) && isBelowTopOfScreen && isAboveTopOfScreen) {
            result = true;
        } else {
            result = false;
        }
        Logger.logDebug("TargetView: is targetView visible: " + result);
        return result;
    }

    public void setCurrentStepId(int stepId) {
        this.currentStepId = stepId;
    }

    /**
     * Reports the current step's hybrid flag. Any failure resolving the step or its context, such
     * as an empty list, yields false.
     */
    public boolean isCurrentStepEnabled() {
            try {
                    return getCurrentStep().getElement().getCaptureContext().isHybrid();
            } catch (Exception e) {
                    return false;
            }
    }


    /**
     * Screen coordinates as {x, y}; requires a target to be set.
     */
    public int[] getTargetLocation() {
        int[] pts = new int[2];
        getTargetInfo().getTargetView().getLocationOnScreen(pts);
        return pts;
    }

    public PromotionStep2 getCurrentStep() {
        if (isSWT()) {
            // Returns null when currentStepId is not a known uuid.
            return this.stepsById.get(currentStepId);
        } else {
            // Throws IndexOutOfBoundsException when currentStepId is out of range, for example on
            // an empty step list.
            return this.steps.get(currentStepId);
        }
    }




    /**
     * Width and height are 0 until the view has been laid out.
     */
    public int[] getTargetSize() {
        int width = getTargetInfo().getTargetView().getWidth();
        int height = getTargetInfo().getTargetView().getHeight();
        Logger.logDebug("Current target view size: width" + width + " height: " + height);
        return new int[]{width, height};
    }

    /**
     * Returns {0, 0} when there is no container.
     */
    public int[] getContainerLocation() {
        int[] pts = new int[2];
        if (getTargetContainer() != null) {
            getTargetContainer().getLocationOnScreen(pts);
        }
        return pts;
    }

    /**
     * In SWT mode, counts steps with state among the uuid-keyed steps only, and logs each uuid;
     * otherwise it counts over the list and logs list indexes.
     */
    public int countEditedSteps() {
        int count = 0;
        if (isSWT() && this.stepsById != null) {
            for (Map.Entry<Integer, PromotionStep2> entry : this.stepsById.entrySet()) {
                if (entry.getValue().hasState()) {
                    Logger.logDebug("step " + entry.getKey() + " was edited");
                    count++;
                }
            }
        } else if (this.steps != null) {
            for (int i = 0; i<this.steps.size(); i++) {
                if ( this.steps.get(i).hasState()) {
                    Logger.logDebug("step " + i + " was edited");
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Walks only the list, but the map holds the same instances, so SWT steps are reset too.
     */
    public void clearEdits() {
        if (this.steps != null) {
            for (int i = 0; i<this.steps.size(); i++) {
                if ( this.steps.get(i).hasState()) {
                    this.steps.get(i).reset();
                    Logger.logDebug("step " + i + " clear edit");
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers that change it change this promotion.
     */
    public List<PromotionStep2> getSteps() {
        return steps;
    }

    /**
     * Counts every parsed step, including steps without a uuid that the map leaves out.
     */
    public int getStepCount() {
        return this.steps.size();
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, PromotionStep2> getStepsById() {
        return stepsById;
    }

    public int getCurrentStepId() {
        return currentStepId;
    }

    public SpotlightTarget getTargetInfo() {
        return targetInfo;
    }

    public CaptureContext getStepSettings() {
        return this.getCurrentStep().getElement().getCaptureContext();
    }

    public boolean isNavigationMenu() {
        return navigationMenu;
    }

    public ViewGroup getTargetContainer() {return targetContainer; }

    public int getHighlightOffset() {return highlightOffset;}

    public ViewGroup getScrollView() { return scrollView; }

    public boolean isScrollable() { return scrollable; };

    public boolean isOverlayShown() { return overlayShown; }

    public int getStepOffset() {return stepOffset;}

    public JSONObject getStepsFilter() {
        return stepsFilter;
    }

    public AnimationStyle getAnimation() {
        return animation;
    }

    public JSONObject getContext() {
        return this.context;
    }

    public Integer getInitialStepId() {
        return this.initialStepId;
    }

    /**
     * Unlike buildStepsJson, writes "steps" as an object keyed "0", "1", and so on, with each
     * value wrapping the step under the same key. For example, two steps give
     * {"0":{"0":step0},"1":{"1":step1}}. In SWT mode the numbering follows HashMap iteration
     * order. "initial_step_id" is always written. On an exception the partly built object is
     * returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject wmPromotionObJson = new JSONObject();
        try {
            wmPromotionObJson = super.toJson();
            if (isSWT() && this.stepsById != null) {
                JSONObject jsonObject = new JSONObject();
                int i = 0;
                for (Map.Entry<Integer, PromotionStep2> entry : this.stepsById.entrySet()) {
                    JSONObject tempJson = new JSONObject();
                    tempJson.put(String.valueOf(i), entry.getValue().toJson());
                    jsonObject.put(String.valueOf(i), tempJson);
                    i++;
                }

                wmPromotionObJson.put("steps", jsonObject);
            } else if (this.steps != null) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < this.steps.size(); i++) {
                    JSONObject tempJson = new JSONObject();
                    tempJson.put(String.valueOf(i), this.steps.get(i).toJson());
                    jsonObject.put(String.valueOf(i), tempJson);
                }
                wmPromotionObJson.put("steps", jsonObject);
            }
            wmPromotionObJson.put("initial_step_id", initialStepId);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return wmPromotionObJson;
    }
}
