/*
 * ActivityViewFinder resolves a captured element to a live view. It first looks for the first path
 * entry marked suspect and finds it directly in the activity. Without one, it starts at the
 * activity's root view. From there it steps toward index 0, picking each child by list position or
 * child index. With verify set, the result must have the captured class. Any missing link or
 * exception gives null.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Finds a captured element in the current activity by its mapped path (element first, root last):
 * from the nearest ancestor that has an id of its own, down to the element by child index (or, in a
 * list, by the captured list position).
 */
public class ActivityViewFinder {
    private final Activity activity;
    private final ElementData element;
    private final boolean verify;

    public ActivityViewFinder(Activity activity, ElementData element, boolean verify) {
        this.activity = activity;
        this.element = element;
        this.verify = verify;
    }

    public View findView() {
        try {
            if (activity == null || element == null || element.getCaptureContext() == null) {
                return null;
            }
            CaptureContext context = element.getCaptureContext();
            List<MappedView> path = context.getPath();
            if (path == null || path.isEmpty()) {
                return null;
            }

            // The search starts at the element end, so the suspect entry closest to the element is
            // chosen.
            int anchorIndex = -1;
            for (int i = 0; i < path.size(); i++) {
                if (path.get(i).isSuspect()) {
                    anchorIndex = i;
                    break;
                }
            }

            View current;
            int start;
            if (anchorIndex >= 0) {
                current = path.get(anchorIndex).findViewInActivity(activity);
                // The walk continues with the entry just below the anchor.
                start = anchorIndex - 1;
            } else {
                current = ViewUtils.getRootView(activity);
                // the last mapped view is the root's child
                start = path.size() - 1;
            }

            // A null child ends the loop, and null is returned.
            for (int i = start; i >= 0 && current != null; i--) {
                if (!(current instanceof ViewGroup)) {
                    return null;
                }
                current = childFor((ViewGroup) current, path.get(i), context.getPosition());
            }

            // The check compares the found view's canonical class name with the class captured for
            // the element, path entry 0.
            if (current != null && verify) {
                String className = path.get(0).getClassName();
                if (className != null && !className.equals(current.getClass().getCanonicalName())) {
                    Logger.logDebug("ActivityViewFinder: found view of class %s instead of %s", current.getClass().getCanonicalName(), className);
                    return null;
                }
            }
            return current;
        } catch (Exception e) {
            Logger.logError("ActivityViewFinder: " + e.getMessage());
            return null;
        }
    }

    private static View childFor(ViewGroup parent, MappedView mapped, int listPosition) {
        // A list item is found by the captured position only when that position is 0 or more. An
        // AdapterView holds only its visible rows, so position 12 with first visible 10 gives
        // child 2. An off-screen row gives null.
        if (mapped.isAdapterItem() && listPosition >= 0) {
            if (parent instanceof AdapterView) {
                AdapterView adapterView = (AdapterView) parent;
                return adapterView.getChildAt(listPosition - adapterView.getFirstVisiblePosition());
            }
            if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() != null) {
                return ((RecyclerView) parent).getLayoutManager().findViewByPosition(listPosition);
            }
        }
        // Otherwise the stored child index is used. Null is returned when that index is out of
        // range.
        int index = mapped.getIndexOfChild();
        return index >= 0 && index < parent.getChildCount() ? parent.getChildAt(index) : null;
    }
}
