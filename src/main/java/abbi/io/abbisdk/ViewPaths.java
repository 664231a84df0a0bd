/*
 * Builds and resolves paths that locate a view by its place in the hierarchy. buildPath walks up
 * from a view and records one node per level, holding the view's id, its type name and its index
 * among same-type siblings, together with a parallel list of raw child indices. findByPath replays
 * the nodes from a top view by type name and same-type index, while findByIndices replays only the
 * raw indices. Both finders return null for an empty path, a non-group before the last step, or a
 * step with no matching child.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPaths {

    /**
     * Levels are inserted at the front, so the path runs root-first. The topmost group, whose own
     * parent is null or not a ViewGroup, isn't recorded, which matches replaying from that group
     * as top. For example, in group > LinearLayout > [TextView, Button, TextView], the last
     * TextView gets same-type index 1 and raw index 2.
     */
    public static ElementPath buildPath(View source) {

        // reset current view to source
        View current = source;

        List<PathNode> path = new ArrayList<>();
        List<Integer> indexPath = new ArrayList<>();

        ViewGroup currentParent;

        while (current.getParent() instanceof ViewGroup) {
            currentParent = (ViewGroup) current.getParent();
            String currentViewType = ViewUtils.getTypeName((current.getClass()));
            int currentResId = current.getId();
            int index = 0;
            for (int i = 0 ; i < currentParent.getChildCount() ; i++) {
                if (currentParent.getChildAt(i) == current) {
                    break;
                }
                else if (ViewUtils.getTypeName((currentParent.getChildAt(i).getClass())) != null
                        && ViewUtils.getTypeName((currentParent.getChildAt(i).getClass())).equalsIgnoreCase(currentViewType)) {
                    index++;
                }
            }

            path.add(0, new PathNode(currentResId, currentViewType,index));
            indexPath.add(0, currentParent.indexOfChild(current));

            if (currentParent.getParent() == null || !(currentParent.getParent() instanceof ViewGroup)) {
                break;
            } else {
                current = currentParent;
            }
        }

        return new ElementPath(path, indexPath);
    }

    /**
     * At each step only children matching the step's type are counted, and the one whose count
     * equals the step's index becomes the next root.
     */
    public static View findByPath(View top, ElementPath path) {
        if (path == null || path.getNodes() == null || path.getNodes().size() == 0) {
            return null;
        }

        View result = top;
        for (PathNode pathStep : path.getNodes()) {
            if (result instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) result;
                result = null;
                int index = 0;
                for (int i = 0 ; i < parent.getChildCount() ; i++) {
                    View child = parent.getChildAt(i);
                    // A child qualifies when its type name equals the step's class name ignoring
                    // case, or when it has no type name and the step's class name is empty; all
                    // others are skipped without being counted.
                    if (!matchesEmptyStep(child,pathStep) &&
                            (ViewUtils.getTypeName((child.getClass())) == null
                                    || !(ViewUtils.getTypeName((child.getClass()))).equalsIgnoreCase(pathStep.getClassName())
                            )) {
                        continue;
                    }
                    else if (index == pathStep.getIndex()) {
                        result = child;
                        break;
                    }
                    index++;
                }
                if (result == null) {
                    break;
                }
            } else {
                return null;
            }
        }

        return  result;
    }

    private static boolean matchesEmptyStep(View child, PathNode pathStep) {
        return ViewUtils.getTypeName(child.getClass()) == null
                && TextUtils.isEmpty(pathStep.getClassName());
    }

    /**
     * Follows raw child positions only, ignoring type names; ViewLocator uses it when the type is
     * to be ignored.
     */
    public static View findByIndices(View top, ElementPath path) {
        if (path == null || path.getIndexPath() == null || path.getIndexPath().size() == 0) {
            return null;
        }

        View result = top;
        for (Integer pathStepIndex : path.getIndexPath()) {
            if (result instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) result;
                result = null;
                // An index beyond the child count ends the walk with null.
                if (pathStepIndex < parent.getChildCount()) {
                    result = parent.getChildAt(pathStepIndex);
                } else {
                    break;
                }

            } else {
                return null;
            }
        }

        return  result;
    }
}
