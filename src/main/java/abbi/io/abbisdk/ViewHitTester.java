/*
 * Finds which views of an Android view tree lie under a screen point or fully cover a screen
 * rectangle. collectVisibleViewsAt and collectVisibleViewsIn walk the tree depth-first and keep
 * the deepest matching views in child-index order, replacing a group with its matching
 * descendants. findTopViewAt and findClickableViewsIn then pick the smallest-area view that covers
 * the target. They drop later entries that are not both clickable and focusable, unless those
 * entries are groups with a direct child over the target. findTopViewAt returns the last survivor;
 * findClickableViewsIn returns the whole list.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewHitTester {

    public static View findTopViewAt(ViewGroup viewTree, int x, int y) {
        ArrayList<View> allViews = collectVisibleViewsAt(viewTree, x, y);
        View topView = null;

        // smallest holds the index of the hit view with the least area; on a tie the earlier index
        // wins because the comparison is strict.
        int smallest = -1;
        Rect area_rect = null;
        // With zero or one candidate no filtering runs: a single view is returned as is, and an
        // empty list yields null.
        if (allViews.size() > 1) {

            for (int index = 0; index < allViews.size(); index++) {
                View view = allViews.get(index);
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                if (rect.contains(x, y)) {
                    if (area_rect == null || (rect.height() * rect.width() < area_rect.height() * area_rect.width())) {
                        smallest = index;
                        area_rect = rect;
                    }
                }
            }

            // Drop views above the smallest hit that are neither clickable nor hold a child under the point
            if (smallest != -1)
                for (int index = smallest + 1; (index < allViews.size()) && (index <= (allViews.size() - 1)); index++) {
                    View view = allViews.get(index);

                    // Removing shifts later entries left, so index is stepped back to revisit the
                    // same position. Example: for [A large, B small, C non-clickable overlay], B
                    // is the smallest hit, C is dropped and B is returned.
                    if (!view.isClickable() || !view.isFocusable()) {
                        if (view instanceof ViewGroup && hasChildAt(((ViewGroup) view), x, y)) continue;

                        allViews.remove(view);
                        index--;
                    }
                }
        }

        if (allViews.size() > 0) topView = allViews.get(allViews.size() - 1);
        return topView;

    }


    /**
     * Same selection as findTopViewAt, but a view's visible bounds must fully contain the
     * rectangle, and every surviving view is returned instead of only the last.
     */
    public static ArrayList<View> findClickableViewsIn(ViewGroup viewTree, Rect rect) {
        int smallest = -1;
        Rect area_rect = null;

        ArrayList<View> allViews = collectVisibleViewsIn(viewTree, rect);

        if (allViews.size() > 1) {

            for (int index = 0; index < allViews.size(); index++) {
                View view = allViews.get(index);
                Rect rect_child = new Rect();
                view.getGlobalVisibleRect(rect_child);

                if (rect_child.contains(rect)) {
                    if (area_rect == null || (rect_child.height() * rect_child.width() < area_rect.height() * area_rect.width())) {
                        smallest = index;
                        area_rect = rect_child;
                    }
                }
            }

            if (smallest != -1)
                for (int index = smallest + 1; (index < allViews.size()) && (index <= (allViews.size() - 1)); index++) {
                    View view = allViews.get(index);

                    if (!view.isClickable() || !view.isFocusable()) {
                        if (view instanceof ViewGroup && hasChildIn(((ViewGroup) view), rect))
                            continue;
                        allViews.remove(view);
                        index--;
                    }
                }
        }

        return allViews;

    }

    /**
     * Uses on-screen location plus width and height rather than the clipped visible rect, so a
     * partly scrolled-off child still matches over its full size.
     */
    private static ArrayList<View> collectVisibleViewsAt(ViewGroup viewTree, int x, int y) {
        ArrayList<View> views = new ArrayList<>();
        Rect activeRect = new Rect(0, 0, 0, 0);
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);

            // Hidden views and views tagged with the excluded marker string are skipped together
            // with their whole subtrees.
            if (child.isShown() && (child.getTag() == null || !child.getTag().equals("WALKME_VIEW"))) {

                int coordinates[] = new int[2];
                child.getLocationOnScreen(coordinates);

                int x_start_offset = coordinates[0];
                int y_start_offset = coordinates[1];
                int child_width = child.getWidth();
                int child_height = child.getHeight();
                activeRect.set(x_start_offset, y_start_offset, x_start_offset + child_width, y_start_offset + child_height);

                if (activeRect.contains(x, y)) {

                    try {
                        // Views at alpha 0.3 or below are not collected themselves, but their
                        // children are still searched.
                        if (child.getAlpha() > .3) {
                            views.add(child);
                        }

                        if (child instanceof ViewGroup) {
                            ArrayList<View> allChildViews = ViewHitTester.collectVisibleViewsAt((ViewGroup) child, x, y);
                            // A group with any matching descendant is replaced by those
                            // descendants, so only the deepest hits remain; remove does nothing if
                            // the group was never added.
                            if (allChildViews.size() > 0) {
                                views.remove(child);
                            }
                            views.addAll(allChildViews);

                        }
                    } catch (Exception exception) {

                        Logger.logDebug("capture contains || intersect" + exception);
                    }

                }
            } else {
                Logger.logDebug("view is invisible, or WALKME_VIEW");
            }
        }

        return views;
    }

    private static ArrayList<View> collectVisibleViewsIn(ViewGroup viewTree, Rect rect) {
        ArrayList<View> views = new ArrayList<>();
        Rect activeRect = new Rect(0, 0, 0, 0);
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);

            if (child.isShown() && (child.getTag() == null || !child.getTag().equals("WALKME_VIEW"))) {

                // Unlike the point search, this uses the clipped global visible rect.
                child.getGlobalVisibleRect(activeRect);

                // intersect shrinks activeRect to its overlap with rect, so the later contains
                // test passes only if the child's visible area fully covers rect. A partial
                // overlap still lets the search descend into groups.
                if (activeRect.intersect(rect)|| activeRect.contains(rect)) {

                    try {
                        if (child.getAlpha() > .3 && activeRect.contains(rect)) {
                            views.add(child);
                        }

                        if (child instanceof ViewGroup) {
                            ArrayList<View> allChildViews = collectVisibleViewsIn((ViewGroup) child, rect);
                            if (allChildViews.size() > 0) {
                                views.remove(child);
                            }
                            views.addAll(allChildViews);
                        }
                    } catch (Exception exception) {
                        Logger.logDebug("capture contains || intersect" + exception);
                    }

                }
            } else {
                Logger.logDebug("view is invisible, or WALKME_VIEW");
            }
        }

        return views;
    }

    /**
     * The child's visible rect is first clipped to the group's own visible rect, so the point must
     * fall in the part of the child that lies inside the group's visible area.
     */
    private static boolean hasChildAt(ViewGroup view, int x, int y) {
        boolean isChildExist = false;
        Rect topViewRect = new Rect();
        view.getGlobalVisibleRect(topViewRect);

        Rect childRect;
        for (int index = 0; index < view.getChildCount(); index++) {
            View child = view.getChildAt(index);
            childRect = new Rect();
            child.getGlobalVisibleRect(childRect);

            if (childRect.intersect(topViewRect)) {
                if (childRect.contains(x, y)) {
                    isChildExist = true;
                    break;
                }
            }
        }
        return isChildExist;
    }

    /**
     * Same as hasChildAt, but the clipped child area must contain the whole rectangle.
     */
    private static boolean hasChildIn(ViewGroup view, Rect rect) {
        boolean isChildExist = false;
        Rect topViewRect = new Rect();
        view.getGlobalVisibleRect(topViewRect);

        Rect childRect;
        for (int index = 0; index < view.getChildCount(); index++) {
            View child = view.getChildAt(index);
            childRect = new Rect();
            child.getGlobalVisibleRect(childRect);

            if (childRect.intersect(topViewRect)) {
                if (childRect.contains(rect)) {
                    isChildExist = true;
                    break;
                }
            }
        }
        return isChildExist;
    }

}
