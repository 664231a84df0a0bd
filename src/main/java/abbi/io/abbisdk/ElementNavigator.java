/*
 * Moves a highlight outward from a selected view through its ancestors and back, tracking how many
 * levels (depth) it is away from the view passed to start. For native views, resolveView climbs
 * depth parents from the weakly held start view and reports the result through NavigationCallback.
 * For WebView content, element data comes asynchronously from JsBridgeController, and fetched
 * ancestors are cached in visited so that revisiting a level reuses it by index. setCurrentPath
 * turns an ElementInfo into the CaptureContext returned by getCurrentPath and records stopDepth
 * when no further ancestor exists. start must run before prepare, stepForward or stepBack, and
 * reset clears all of this state.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElementNavigator {
    /**
     * Weak so the navigator does not keep the selected view alive; once it is collected, prepare
     * returns false and resolveView returns null.
     */
    private WeakReference<View> viewRef;
    private CaptureContext currentPath;
    private int depth; // how many levels up the tree we moved
    /**
     * While this is -1, canGoDeeper allows any depth; otherwise it allows only depths below this
     * value.
     */
    private int stopDepth = -1; // where we can't go deeper anymore
    private ElementNavigator.NavigationCallback callback;
    /**
     * In walkthrough mode, index 0 is the tapped web element and index n is its n-th fetched
     * ancestor, so advance can look a level up directly by depth.
     */
    private List<ElementInfo> visited;

    public ElementNavigator(ElementNavigator.NavigationCallback callback){
        this.callback = callback;
        visited = new ArrayList<>();
    }

    /**
     * Starts navigation from a newly selected view.
     */
    public void start(View view, int x, int y, boolean isWalkthrough){
        viewRef = new WeakReference<>(view);
        depth = 0;

        // Screen coordinates minus the WebView's on-screen origin give the point inside it; a tap
        // at (300, 500) on a WebView at (0, 200) is queried as (300, 300).
        if(view instanceof WebView){
            // Compute coordinates relative to WebView
            int[] webViewLocation = new int[2];
            view.getLocationOnScreen(webViewLocation);
            int relativeX = x - webViewLocation[0];
            int relativeY = y - webViewLocation[1];

           JsBridgeController.getInstance().describeElementAt(relativeX, relativeY,view, new JsBridgeController.ElementCallback() {
                @Override
                public void onNotFound() {
                    callback.onFinished();
                }

                @Override
                public void onFound(ElementData element){
                    // A null element is ignored, so neither a highlight nor onFinished is sent.
                    if(element != null) {
                        try {
                            setCurrentPath(element.getCaptureContext().getElementInfo(),true);
                            // A walkthrough keeps the tapped element as visited[0]; otherwise the
                            // cache is emptied.
                            if(isWalkthrough){
                                visited.add(element.getCaptureContext().getElementInfo());
                            }else{
                                visited.clear();
                            }
                            RectF rect =  element.getCaptureContext().getElementInfo().getFrame();
                            callback.onHighlight(null,rect, isWalkthrough);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }else{
            // A parent that is null or not a View means the selected view is already the outermost
            // level, so stopDepth becomes 0.
            boolean canGoDeeper = view.getParent() != null && view.getParent() instanceof View;
            if(!canGoDeeper){
                stopDepth = depth;
            }
            callback.onHighlight(view, null, isWalkthrough);
        }
    }

    /**
     * Ensures current path is ready.
     * Returns false if something invalid.
     */
    public boolean prepare(){
        if (viewRef.get() == null) {
            return false;
        }
       if(viewRef.get() instanceof WebView && currentPath == null){
            return false;
       }
            View v = resolveView(false);// never highlight inside prepare
            if (v == null) return false;
        if(v instanceof WebView){
            return true;
        }else {
            try {
                currentPath = ElementFactory.create(v, true);
            } catch (Exception e) {
                Logger.logError(e.toString());
                return false;
            }
            return true;
        }
    }

    /**
     * A WebView is returned as is, whatever the depth; a native view is climbed depth times, with
     * null returned if the chain ends first.
     */
    private View resolveView(boolean highlight){
        View current = viewRef.get();
        if(current instanceof WebView){
           if(highlight){
                callback.onHighlight(current,null, true);
            }
            return current;
        }
        if(current == null){
            if(highlight){
                callback.onHighlight(null,null, true);
            }
            return null;
        }

        // Try to go up as many levels as depth
        try{
            // With depth 2 this returns the grandparent; if a cast fails, the error is logged and
            // current stays at the last View reached.
            for(int i=0; i<depth; i++){
                if(current == null || current.getParent() == null){
                    return null;
                }
                current = (View) current.getParent();
            }
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }

        // If parent is not a View = reached the hierarchy stop level
        boolean canGoDeeper = current.getParent() != null && current.getParent() instanceof View;
        if(!canGoDeeper){
            stopDepth = depth;
        }

        // update highlight if requested by navigation calls
        if (highlight) {
            callback.onHighlight(current,null, true);
        }

        return current;
    }

    /**
     * Returns null when the start view has been collected or depth exceeds its ancestors.
     */
    public View getCurrentView(){
        return resolveView(false); // important: no highlight
    }

    public CaptureContext getCurrentPath(){
        return currentPath;
    }

    /**
     * Navigate up the view tree
     */
    public void stepForward(){
        // Depth is raised before dispatch so that both the cached web path and the parent walk
        // target the new level.
        depth++;
        if(currentPath != null && currentPath.isWebElement()){
            advance();
        }else {
            resolveView(true);
        }
    }

    /**
     * A cached level keeps any known stopDepth; a new level is requested from the bridge and
     * appended, so the cache grows by one entry per miss.
     */
    private void advance(){
        if(viewRef.get() == null){
            return;
        }

        if(depth < visited.size()){
            ElementInfo info = visited.get(depth);
            // True while no limit is known or the level is below it; otherwise stopDepth is pinned
            // to this depth.
            setCurrentPath(info,stopDepth == -1 || depth < stopDepth);
            RectF rect =  info.getFrame();
            callback.onHighlight(null,rect, true);
        }else {
            JsBridgeController.getInstance().getParentElement(new StepListener() {
                @Override
                public void onStep(ElementInfo element, boolean hasDeeper) {
                    if(element != null) {
                        setCurrentPath(element, hasDeeper);
                        visited.add(element);
                        RectF rect = element.getFrame();
                        callback.onHighlight(null, rect, true);
                    }
                }

                @Override
                public void onEnd() {
                    // The bridge reports no further parent, which ends navigation.
                    callback.onFinished();
                }

            });
         }

        viewRef.get();
    }

    /**
     * Each call replaces currentPath with a fresh CaptureContext; the activity name is set only
     * when a current activity exists.
     */
    public void setCurrentPath(ElementInfo info,boolean canGoDeeper){
        Activity currentActivity = EventManager.getInstance().getCurrentActivity();
        currentPath = new CaptureContext();
        currentPath.setElement(info);

        if(currentActivity != null){
            currentPath.setActivityName(currentActivity.getClass().getCanonicalName());
        }

        currentPath.setCurrentView(EventTracker.getInstance().getCurrentView());

        if(!canGoDeeper){
            stopDepth = depth;
        }
    }

    /**
     * Navigate down the view tree
     */
    public void stepBack(){
        // Mirrors stepForward with depth lowered first, so web levels already seen come from the
        // visited cache.
        depth--;
        if(currentPath != null && currentPath.isWebElement()){
            advance();
        }else {
            resolveView(true);
        }
    }

    public int getDepth(){
        return depth;
    }

    /**
     * With stopDepth 3, this returns true at depth 2 and false at depth 3.
     */
    public boolean canGoDeeper(){
        int lastDepthPossibleForSelection = stopDepth;
        if(lastDepthPossibleForSelection == -1){
            return true;
        }else{
            return depth < lastDepthPossibleForSelection;
        }
    }

    public void reset() {
        // With viewRef null, start must be called again before any other navigation call.
        viewRef = null;
        currentPath = null;
        depth = 0;
        stopDepth = -1;
        visited.clear();
    }

    public interface NavigationCallback{
        /**
         * Receives either a view or a frame rect; start passes its isWalkthrough flag as animate,
         * while stepping always passes true.
         */
        void onHighlight(View view,RectF rect, boolean animate);
        void onFinished();
    }

    public interface StepListener {
        /**
         * hasDeeper is passed on as setCurrentPath's canGoDeeper, so false fixes stopDepth at that
         * level.
         */
        void onStep(ElementInfo element, boolean hasDeeper);
        void onEnd();
    }

}
