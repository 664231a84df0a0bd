package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the capture context of an app view: its activity and fragment, the mapped path from the
 * view up to its window's root, its position in a list, its index in its parent, whether it sits on
 * a dialog, and its descriptor path (types and indices from the root down).
 */
public class ElementFactory {

    /**
     * @param view          the captured view
     * @param mapListItems  record the list position when the view is (inside) a list item
     */
    public static CaptureContext create(View view, boolean mapListItems) {
        Activity activity = ViewUtils.getActivity(view);
        if (activity == null) {
            activity = EventManager.getInstance().getCurrentActivity();
        }

        List<MappedView> mappedViews = new ArrayList<>();
        int listPosition = -1;
        View current = view;
        ViewParent parent = current.getParent();
        while (current != null) {
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : -1;
            MappedView mapped = new MappedView(current, index);
            if (parent instanceof AdapterView) {
                mapped.setListType(MappedView.LIST_TYPE_ADAPTER_VIEW);
                if (mapListItems && listPosition == -1) {
                    listPosition = ((AdapterView) parent).getPositionForView(current);
                }
            } else if (parent instanceof RecyclerView) {
                mapped.setListType(MappedView.LIST_TYPE_RECYCLER_VIEW);
                if (mapListItems && listPosition == -1) {
                    listPosition = ((RecyclerView) parent).getChildAdapterPosition(current);
                }
            }
            mappedViews.add(mapped);
            if (!(parent instanceof ViewGroup)) {
                break;
            }
            current = (View) parent;
            parent = current.getParent();
        }

        int indexOfChild = view.getParent() instanceof ViewGroup ? ((ViewGroup) view.getParent()).indexOfChild(view) : -1;
        Fragment fragment = findFragment(activity, view);
        String fragmentName = fragment != null ? fragment.getClass().getSimpleName() : null;
        boolean onDialog = activity != null && view.getRootView() != activity.getWindow().getDecorView();

        CaptureContext context = new CaptureContext(activity, fragment, mappedViews, listPosition, indexOfChild, fragmentName, onDialog);
        context.setElementPath(ViewPaths.buildPath(view));
        context.setCurrentView(EventTracker.getInstance().getCurrentView());
        return context;
    }

    private static Fragment findFragment(Activity activity, View view) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        Fragment found = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            View fragmentView = fragment.getView();
            if (fragmentView == null) {
                continue;
            }
            for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
                if (v == fragmentView) {
                    found = fragment;
                    break;
                }
            }
        }
        return found;
    }
}
