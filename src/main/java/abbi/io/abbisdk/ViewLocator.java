/*
 * Finds a previously captured UI element in the live view hierarchy, optionally checks that it is
 * visible, and scrolls its containers toward it when it isn't. findView chooses a strategy from
 * the capture context's filter type: 1 goes to ActivityViewFinder, and 2 goes to
 * findWithDescriptor. findWithDescriptor resolves any parent context into an AdapterView or
 * RecyclerView item, then tries id, type plus text, and element path in that order. Scrolls and
 * app bar collapses are posted to the main looper, and the static scrollPending flag stops
 * findInAdapterView and scrollParentsToView from starting another while one is queued. A lookup
 * that starts a scroll returns null and relies on a later call to find the view.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewLocator {

    /**
     * Shared by every lookup; set when a scroll is queued and cleared on the main thread once the
     * queued runnable has run.
     */
    private static boolean scrollPending = false;

    /**
     * Returns null in four cases: there is no top view or capture context, a resolved parent holds
     * no matching item, every strategy fails, or anything throws. verify is passed down so
     * container lookups may start scrolling.
     */
    private static ElementBinding findWithDescriptor(ElementData desc, boolean verify) {
        try {
            Logger.logDebug("FE: using V2 with desc: " + desc);

            final View topView = ViewUtils.getTopView();

            if (topView == null || desc.getCaptureContext() == null) {
                return null;
            }

            CaptureContext captureContext = desc.getCaptureContext();
            MatchOptions matchOptions = desc.getMatchOptions();

            // All ignore flags default to false, and a text pattern is kept only when it is
            // non-empty, so an empty pattern behaves like none.
            boolean ignoreId = false;
            boolean ignoreText = false;
            boolean ignoreType = false;
            String textPattern = null;

            int idToFind = captureContext.getViewId();
            int order = captureContext.getPosition();
            String typeToFind = captureContext.getType();
            String textToFind = captureContext.getText();
            ElementPath xPathToFind = captureContext.getElementPath();

            if (matchOptions != null && matchOptions.getIgnoreOptions() != null) {
                ignoreId = matchOptions.getIgnoreOptions().isIgnoreId();
                ignoreText = matchOptions.getIgnoreOptions().isIgnoreText();
                ignoreType = matchOptions.getIgnoreOptions().isIgnoreType();
                if (!TextUtils.isEmpty(matchOptions.getIgnoreOptions().getTextPattern())) {
                    textPattern = matchOptions.getIgnoreOptions().getTextPattern();
                }
            }

            View rootView = topView;

            // The parent context is resolved recursively with the same match options. The item at
            // position order, or one carrying textToFind, then becomes the root for every search
            // below. If the parent itself isn't found, the search continues from the top view.
            if (captureContext.getParentContext() != null) {
                ElementBinding parentBinding = findWithDescriptor(new ElementData(captureContext.getParentContext(), matchOptions), verify);
                if (parentBinding != null && parentBinding.getView() != null) {
                    ViewGroup parentView = (ViewGroup) parentBinding.getView();
                    View foundView = findInContainer(parentView, order, textToFind, matchOptions, verify);
                    if (foundView != null) {
                        rootView = foundView;
                    } else {
                        return null;
                    }
                }
            }

            // attempt to find by ID
            Logger.logDebug("FE: Trying to find by id..");
            // An id of -1 means none was captured. A view found by id must still match the type
            // name, ignoring case, unless type is ignored. When a text pattern is set, its whole
            // text must also match; textToFind isn't compared on this path.
            if (!ignoreId && idToFind != -1) {
                View foundById = rootView.findViewById(idToFind);
                if (foundById != null) {
                    if ((ignoreType || (ViewUtils.getTypeName(foundById.getClass()) != null && ViewUtils.getTypeName(foundById.getClass()).equalsIgnoreCase(typeToFind)))) {
                        if (textPattern == null || matchesRegex(textPattern, ViewUtils.getText(foundById))) {
                            Logger.logDebug("FE: Found by id!");
                            return new ElementBinding(foundById, desc);
                        }
                    }
                }
            }
            // attempt to search by type
            Logger.logDebug("FE: Trying to find by type..");

            // Collects matching descendants of the root but never the root itself; a null type
            // collects every descendant.
            List<View> viewsByType = findChildrenByType((ViewGroup) rootView, ignoreType ? null : typeToFind);

            List<View> foundViewsByType = new ArrayList<>();

            // trying to find by type and text, or by type only
            if (!ignoreText) {
                // add any views that match the text to the foundViewsByType list
                for (View view : viewsByType) {
                    String currentText = ViewUtils.getText(view);
                    // Exact, case-sensitive equality; a null textToFind matches nothing, so with
                    // text not ignored the list stays empty and the path search decides.
                    if (textToFind != null && currentText != null && textToFind.equals(currentText)) {
                        foundViewsByType.add(view);
                    }
                }
            } else {
                // ignore the text, add all views by type
                foundViewsByType.addAll(viewsByType);
            }

            // For example, a single Button whose text is "OK" is accepted here without any path
            // check.
            if (foundViewsByType.size() == 1) {
                // if only 1 view is found by type, we can safely assume that that's our target view
                Logger.logDebug("FE: Found by type, one element: " + foundViewsByType.get(0));
                return new ElementBinding(foundViewsByType.get(0), desc);
            }

            else if (foundViewsByType.size() > 1) {
                Logger.logDebug("FE: Found by type number of elements: " + foundViewsByType);
                // Multiple views found by type, so need to determine which one is our target view via path+index matching
                for (View foundView : foundViewsByType) {
                    ElementPath viewPath = ViewPaths.buildPath(foundView);
                    // when the type is ignored, paths are compared by index only
                    viewPath.setCompareByIndex(ignoreType);
                    ElementPath xPath = captureContext.getElementPath();
                    // The first candidate whose rebuilt path equals the captured path wins; if
                    // none does, the xPath search below still runs.
                    if (xPath != null && viewPath.equals(xPath)) {
                        // found exact view --> has matching type, index and xPath
                        Logger.logDebug("FE: Found by type with matching xPath");
                        return new ElementBinding(foundView, desc);
                    }
                }
            }

            // if the views found by type are many, or if the view wasn't found by type, try to find by xPath+index
            Logger.logDebug("FE: Trying to find by xPath..");

            if (xPathToFind != null) {

                View foundByPath;

                if (ignoreType) {
                    // if type is missing, search must be done by indices
                    foundByPath = ViewPaths.findByIndices(rootView, xPathToFind);
                } else {
                    foundByPath = ViewPaths.findByPath(rootView, xPathToFind);
                }

                if (foundByPath != null) {
                    if (ignoreText) {
                        Logger.logDebug("FE: Found by xPath with ignore text");
                        return new ElementBinding(foundByPath, desc);
                    } else {
                        String curText = ViewUtils.getText(foundByPath);

                        // The text pattern is tried first, then exact text; a view with no text
                        // also matches when no text was captured.
                        if (textPattern != null && matchesRegex(textPattern, curText)) {
                            Logger.logDebug("FE: Found by xPath with matching text: " + textPattern);
                            return new ElementBinding(foundByPath, desc);
                        }
                        if ((curText == null && textToFind == null) || (textToFind != null && textToFind.equals(curText))) {
                            // fall back to comparing with the text from the payload
                            Logger.logDebug("FE: Found by xPath with identical text: " + textToFind);
                            return new ElementBinding(foundByPath, desc);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        // all attempts to find the view by various descriptors have failed, return null.
        return null;
    }

    /**
     * Filter types other than 1 and 2 give null. With filter type 1 the binding wraps whatever
     * ActivityViewFinder returns, even a null view. The visibility check runs only for a non-null
     * view; when verify is true it may queue a scroll and still return null on this call. Any
     * exception, including a missing capture context, yields null.
     */
    public static ElementBinding findView(Activity currentActivity, ElementData elementToFind, boolean verify, boolean verifyVisibility) {
        try {

            ElementBinding result = null;

            if (elementToFind.getCaptureContext().getFilterType() == 1) {
                ActivityViewFinder activityFinder = new ActivityViewFinder(currentActivity, elementToFind, verify);
                result = new ElementBinding(activityFinder.findView(), elementToFind);
            } else if (elementToFind.getCaptureContext().getFilterType() == 2) {
                result = findWithDescriptor(elementToFind, verify);
            }

            if (verifyVisibility && result != null && result.getView() != null && !isVisibleOnScreen(result.getView(), verify)) {
                // we're supposed to verify the view is visible, and it isn't --> element isn't found
                result = null;
            }

            return result;
        } catch (Exception e) {
            Logger.printException(e);
            return null;
        }
    }

    /**
     * Only AdapterView and RecyclerView containers are searched; any other container returns null,
     * which makes findWithDescriptor give up.
     */
    private static View findInContainer(ViewGroup container, int order, String textToFind, MatchOptions matchOptions, boolean verify) {
        // Convert container into an adapterView now and try to find the de-facto target view
        if (container instanceof AdapterView) {
            return findInAdapterView((AdapterView) container, order, textToFind, matchOptions, verify);
        } else if (container instanceof RecyclerView) {
            return findInRecyclerView(container, order, textToFind, matchOptions, verify);
        } else {
            return null;
        }
    }

    /**
     * Takes the child at the captured position. If text isn't ignored and a non-empty textToFind
     * doesn't match it, the whole adapter view is searched for that text; when nothing is found
     * there, the positional child is kept.
     */
    private static View findInAdapterView(final AdapterView adapterView, int order, String textToFind, MatchOptions matchOptions, boolean verify) {

        final int position = order;

        View foundView = ViewUtils.getViewAtPosition(position, adapterView);

        // unless text should be ignored, make sure the view at the same position matches on text
        if (matchOptions == null || matchOptions.getIgnoreOptions() == null
                || !matchOptions.getIgnoreOptions().isIgnoreText()) {
            if (!TextUtils.isEmpty(textToFind) && !ViewUtils.hasText(foundView, textToFind)) {
                // if the text doesn't match with the view at the same index,
                // try find an equivalent view anywhere in the container
                View aView = ViewUtils.findViewByText(textToFind, adapterView);
                if (aView != null) {
                    foundView = aView;
                }
            }
        }

        if (foundView != null) {
            return foundView;
        } else {
            // With still nothing found, the selected view is used when its position equals the
            // target. Otherwise, when verify is on and no scroll is queued, a scroll to the
            // position is queued and this call returns null.
            if (adapterView.getSelectedItemPosition() == position) {
                // if selected and we still haven't found, return selected view
                return adapterView.getSelectedView();
            } else if (verify && !scrollPending) {
                // selected view doesn't match, and verify is on,
                // calling setSelection might be a safe way to get to our view
                scrollPending = true;
                Handler pendingHandler = new Handler(Looper.getMainLooper());
                pendingHandler.post(new Runnable() // Make the change of adapter here so it's thread safe
                {
                    @Override
                    public void run() {
                        // AbsListView subclasses get an animated scroll; any other AdapterView is
                        // moved with setSelection.
                        if (adapterView instanceof AbsListView) {
                            AbsListView lstView = (AbsListView) adapterView;
                            lstView.smoothScrollToPosition(position);
                        } else {
                            adapterView.setSelection(position);
                        }
                        // Cleared once the scroll request is issued, not when a smooth scroll
                        // finishes.
                        scrollPending = false;
                    }
                });
                // not finding the view yet, it will be found on subsequent traversals
            }
        }


        return null;
    }

    /**
     * Returns the first direct child that is an AppBarLayout. It returns null when the class can't
     * be loaded, the parent is null, or no direct child qualifies; deeper descendants aren't
     * checked.
     */
    private static Object findAppBarLayout(ViewGroup parentView) {

        Class<?> appBarLayoutCls = null;

        try {
            appBarLayoutCls = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable t) {
            // AppBarLayout class isn't available
        }

        if (appBarLayoutCls == null) {
            try {
                appBarLayoutCls = Class.forName("com.google.android.material.appbar.AppBarLayout");
            } catch (Throwable t) {
                // AppBarLayout class isn't available
            }
        }

        if (appBarLayoutCls == null || parentView == null) {
            return null;
        }

        try {
            for (int i = 0; i < parentView.getChildCount(); i++) {
                View child = parentView.getChildAt(i);
                if (appBarLayoutCls.isInstance(child)) {
                    return child;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return null;
    }

    /**
     * Depth-first in child-index order, with a group added before its own descendants; type names
     * are compared case-sensitively, unlike the id check in findWithDescriptor.
     */
    private static List<View> findChildrenByType(ViewGroup parentView, String typeToFind) {
        List<View> foundViews = new ArrayList<>();
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View currentChild = parentView.getChildAt(i);
            if ((typeToFind == null) || (ViewUtils.getTypeName(currentChild.getClass()) != null && ViewUtils.getTypeName(currentChild.getClass()).equals(typeToFind))) {
                foundViews.add(currentChild);
            }
            if (currentChild instanceof ViewGroup) {
                foundViews.addAll(findChildrenByType((ViewGroup) currentChild, typeToFind));
            }
        }

        return foundViews;
    }

    /**
     * Walks up from the view and stops at the first ScrollView, which is scrolled directly, or
     * NestedScrollView, which also has its enclosing app bar collapsed. A CoordinatorLayout met
     * below either one has its app bar collapsed with no scroll target. When a scroll was queued
     * the flag stays set for the queued runnable to clear; otherwise it is cleared before
     * returning.
     */
    private static void scrollParentsToView(View look) {
        if (scrollPending) {
            return;
        }


        scrollPending = true;
        try {
            ViewParent parentView = look.getParent();

            Class<?> coordinatorLayoutCls = null;

            try {
                coordinatorLayoutCls = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
            } catch (Throwable t) {
                // CoordinatorLayout class isn't available
            }

            if (coordinatorLayoutCls == null) {
                try {
                    coordinatorLayoutCls = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
                } catch (Throwable t) {
                    // CoordinatorLayout class isn't available
                }
            }

            boolean done = false;
            while (parentView != null && !done) {
                // ScrollView
                if (parentView instanceof ScrollView) {
                    ScrollView parentScrollView = (ScrollView) parentView;
                    scrollGroupToView(parentScrollView, look);
                    done = true;
                }

                // NestedScrollView
                if (parentView instanceof NestedScrollView) {
                    collapseAppBarLayout((View) parentView, look);
                    done = true;
                }

                if (!done && coordinatorLayoutCls != null && coordinatorLayoutCls.isInstance(parentView)) {
                    ViewGroup coordinatorParent = (ViewGroup) parentView;
                    Object appBarLayout = findAppBarLayout(coordinatorParent);
                    // No scrolling view is known at this level, so null is passed as the target
                    // view.
                    collapseAppBarReflectively(null, appBarLayout, parentView);
                }

                parentView = parentView.getParent();
            }
            if (!done) {
                scrollPending = false;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            scrollPending = false;
        }
    }

    /**
     * Reads the app bar's layout params and their behavior by reflection. It then posts a call to
     * the behavior's onNestedPreScroll with dx 0 and dy 1000, asking the behavior to consume a
     * 1000-pixel vertical pre-scroll and so collapse the app bar. The consumed array is discarded.
     * Failures, including those inside the posted call, are only logged at debug level.
     */
    private static void collapseAppBarReflectively(View scrollableView, Object appBarLayout, Object coordinatorLayoutOb) {
        Class<?> appBarCls = null;
        try {
            appBarCls = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable t) {
            // AppBarLayout class isn't available
        }

        if (appBarCls == null) {
            try {
                appBarCls = Class.forName("com.google.android.material.appbar.AppBarLayout");
            } catch (Throwable t) {
                // AppBarLayout class isn't available
            }
        }

        if (appBarCls == null) {
            return;
        }

        try {
            if (appBarLayout != null && coordinatorLayoutOb != null && appBarCls.isInstance(appBarLayout)) {
                Method getLayoutParams = appBarLayout.getClass().getMethod("getLayoutParams");
                getLayoutParams.setAccessible(true);
                Object layoutParams = getLayoutParams.invoke(appBarLayout);
                if (layoutParams != null) {
                    Method getBehavior = layoutParams.getClass().getMethod("getBehavior");
                    getBehavior.setAccessible(true);
                    final Object behavior = getBehavior.invoke(layoutParams);

                    if (behavior != null) {

                        final Method onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll", coordinatorLayoutOb.getClass() , View.class, View.class, int.class, int.class, int[].class);
                        onNestedPreScroll.setAccessible(true);


                        // Queued on the main looper because the behavior moves views, and Android
                        // views may only be changed on the main thread.
                        Handler animHandler = new Handler(Looper.getMainLooper());
                        animHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    onNestedPreScroll.invoke(behavior, coordinatorLayoutOb, appBarLayout, scrollableView, 0, 1000, new int[2]);

                                } catch (Exception e) {
                                    Logger.logDebug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                                }
                            }
                        } );
                    }
                }

            }

        } catch (Exception ex) {
            Logger.logDebug("handleAppBarLayoutCollapseUsingReflection Exception: " + ex);
        }
    }

    /**
     * Calls the container's public smoothScrollToPosition(int); reflection errors propagate to the
     * caller, which logs them.
     */
    private static void smoothScrollReflectively(ViewGroup container, int index) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method smoothScroll = container.getClass().getMethod("smoothScrollToPosition", int.class);
        smoothScroll.setAccessible(true);
        smoothScroll.invoke(container, index);
    }

    /**
     * The offset is computed immediately on the calling thread and the scroll is posted. The
     * target's top edge is brought to the container's top, and x is ignored. The flag is cleared
     * after the runnable runs, even when the container is neither scroll view type.
     */
    private static void scrollGroupToView(final ViewGroup container, View lookFor) {
        final Point point = computeOffsetInGroup(container, lookFor);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() // Scroll on the main thread
        {
            @Override
            public void run() {
                if (container instanceof ScrollView || container instanceof NestedScrollView) {
                    container.scrollTo(0, point.y);
                }

                scrollPending = false;
            }
        });
    }

    /**
     * Hit-tests the clickable views inside the target's visible rectangle and treats the last one
     * returned as the topmost. The match is by view id, so any clickable sharing the target's id
     * passes.
     */
    private static boolean isTopVisible(View viewToTest, View topView) {
        boolean result = false;

        Rect localRect = new Rect();
        viewToTest.getGlobalVisibleRect(localRect);
        ArrayList<View> clickables = ViewHitTester.findClickableViewsIn((ViewGroup)topView, localRect);
        if (clickables != null && clickables.size() > 0) {
            View topClickable = clickables.get(clickables.size() - 1);
            if (topClickable.getId() == viewToTest.getId()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Zero-size or unshown views fail at once without scrolling. Otherwise a view counts as
     * visible when its global visible rect is non-empty and its drawing rect is within 5% of its
     * size in both dimensions, or when it is wider or taller than the screen. It must also be
     * assumed visible or be topmost in the hit test. For example, a 200-pixel-tall view tolerates
     * a height difference of up to 10.
     */
    private static boolean isVisibleOnScreen(final View view, boolean triggerScroll) {
        try {
            if (view.getWidth()<=0 || view.getHeight()<=0 || !view.isShown()) {
                return false;
            }

            Rect r = new Rect();
            View topView = ViewUtils.getTopView();
            boolean assumeVisible = ViewUtils.shouldAssumeVisible();
            Point screenSize = ViewUtils.getScreenSize();

            boolean visibleOnScreen = view.getGlobalVisibleRect(r);
            view.getDrawingRect(r);
            int wDiff = Math.abs(view.getWidth() - r.width());
            int hDiff = Math.abs(view.getHeight() - r.height());
            if (visibleOnScreen &&
                    ((hDiff <= view.getHeight() *0.05f)
                            && (wDiff <= view.getWidth() *0.05f)
                            || screenSize.x < view.getWidth()
                            || screenSize.y < view.getHeight()
                    ) ) {
                if (assumeVisible || isTopVisible(view, topView)) {
                    return true;
                }
            }

            // view isn't visible, so try to scroll to reveal it
            if (triggerScroll) {
                try {
                    scrollParentsToView(view);
                } catch (Exception e) {
                    Logger.logError("Crashed while tyring to scroll. error: %s", e.getMessage());
                }
            }
        }catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return false;
    }

    /**
     * Requires the whole text to match, via Matcher.matches, and null text never matches. An
     * invalid pattern throws PatternSyntaxException, which the callers' catch blocks turn into a
     * null result.
     */
    private static boolean matchesRegex(String pattern, String currentText) {
        if (currentText == null) return false;
        Pattern paternToMatch = Pattern.compile(pattern);
        Matcher matcher = paternToMatch.matcher(currentText);
        return matcher.matches();
    }

    /**
     * Adds the left and top of the view and of each ancestor below the container, giving its
     * position in the container's content coordinates. For example, a view at top 30 inside a
     * layout at top 400 inside the ScrollView gives y 430. If the container is never reached, the
     * exception is logged and the partial sum is returned.
     */
    private static Point computeOffsetInGroup(ViewGroup container, View lookFor) {
        Point res = new Point(lookFor.getLeft(), lookFor.getTop());

        try {
            ViewParent parent = lookFor.getParent();

            while (!((ViewGroup) parent).equals(container)) {
                res.x += ((ViewGroup) parent).getLeft();
                res.y += ((ViewGroup) parent).getTop();
                parent = parent.getParent();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return res;
    }

    /**
     * Calls findViewHolderForAdapterPosition by reflection and reads the holder's public itemView
     * field; the holder is null when that position isn't currently laid out. The same text
     * fallback as for adapter views follows. If nothing is found and verify is on, a smooth scroll
     * to the position is started without touching scrollPending, and null is returned.
     */
    private static View findInRecyclerView(ViewGroup container, int order, String textToFind, MatchOptions matchOptions, boolean verify) {
        // get the target view holder via reflection

        try {
            Method getViewForPosition = container.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            getViewForPosition.setAccessible(true);

            Object result = getViewForPosition.invoke(container, order);
            View foundView = null;
            Field itemViewField;
            if (result != null
                    && (itemViewField = result.getClass().getField("itemView")) != null) {
                foundView = (View) itemViewField.get(result);
            }

            // unless text should be ignored, make sure the view at the same position matches on text
            if (matchOptions == null || matchOptions.getIgnoreOptions() == null
                    || !matchOptions.getIgnoreOptions().isIgnoreText()) {
                if (!TextUtils.isEmpty(textToFind) && !ViewUtils.hasText(foundView, textToFind)) {
                    // if the text doesn't match with the view at the same index,
                    // try find an equivalent view anywhere in the container
                    View aView = ViewUtils.findViewByText(textToFind, container);
                    if (aView != null) {
                        foundView = aView;
                    }
                }
            }

            if (foundView != null) {
                return foundView;
            } else {
                if(verify){
                    smoothScrollReflectively(container, order);
                }
            }

        }  catch (Exception e) {
            Logger.logError("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }

        return null;
    }

    /**
     * Finds the nearest CoordinatorLayout ancestor of the scrolling view and collapses its app bar
     * when one is a direct child. It then queues the scroll to the target either way, so the
     * collapse runnable is queued before the scroll runnable. It returns without scrolling when
     * the CoordinatorLayout class can't be loaded.
     */
    private static void collapseAppBarLayout(View scrollableView, View lookFor) {

        ViewParent parent = null;
        Class<?> coordinatorClass = null;

        try {
            coordinatorClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
        } catch (Throwable t) {
            // CoordinatorLayout class isn't available
        }

        if (coordinatorClass == null) {
            try {
                coordinatorClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
            } catch (Throwable t) {
                // CoordinatorLayout class isn't available
            }
        }

        if (coordinatorClass == null) {
            return;
        }

        try {
            for (parent = scrollableView.getParent(); parent != null; parent = parent.getParent()) {
                if (coordinatorClass.isInstance(parent)) {
                    break;
                }
            }
            ViewGroup cdLayout = parent != null ? (ViewGroup) parent : null;
            Object appBarObj = cdLayout != null ? findAppBarLayout(cdLayout) : null;

            if (appBarObj != null) {
                collapseAppBarReflectively(scrollableView, appBarObj, cdLayout);
            }

            scrollGroupToView((ViewGroup) scrollableView, lookFor);

        } catch (Exception e) {
            Logger.logError(e.getMessage());
            // The flag was set by scrollParentsToView, so it is cleared here when the collapse or
            // scroll setup throws.
            scrollPending = false;
        }
    }
}
