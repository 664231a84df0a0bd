/*
 * Records the chain from a touched view up through its parents as MappedView entries and packs it,
 * with a list index, the matching fragment and a dialog flag, into a CaptureContext. The
 * constructor runs the steps in order: inspectParentView climbs the hierarchy and fills
 * mappedViews, then resolveListIndex or findLastListIndex trims that shared list and picks an
 * index, and then findFragment matches the topmost recorded view. Each step reads the list the
 * previous one left.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ViewHierarchyMapper extends BaseViewMapper {
    /**
     * Index 0 is the touched view, and each later entry is the parent of the one before it. The
     * trimming steps may replace the list with a prefix subList.
     */
    private List<MappedView> mappedViews = new ArrayList<>();
    private final CaptureContext capture;

    public ViewHierarchyMapper(View view, Activity activity, boolean useListPosition) {
        MappedView mappedView = new MappedView(view);
        mappedViews.add(mappedView);

        int indexOfChild = inspectParentView(view);

        int listPosition = useListPosition ? resolveListIndex(mappedView, indexOfChild) : findLastListIndex();

        Fragment fragment = findFragment(activity);
        String fragmentName = ViewUtils.getFragmentName(view);
        // Defaults to false when the tag is absent.
        boolean isOnDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null ? (boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) : false;
        capture = new CaptureContext(activity, fragment, mappedViews, listPosition, indexOfChild, fragmentName, isOnDialog);
    }

    /**
     * Returns the raw position i for a DropDownListView parent, or for a suspect adapter-item
     * parent with a found position. For a non-suspect adapter item it ignores i and keeps climbing
     * from the parent. Otherwise it returns -1.
     */
    private int chooseIndex(int i, MappedView mappedView, ViewGroup parent) {
        if (parent.getClass().toString().contains("DropDownListView")) {
            return i;
        } else if (mappedView.isAdapterItem() && i != -1 && mappedView.isSuspect()) {
            return i;
        } else if (!mappedView.isSuspect() && mappedView.isAdapterItem()) {
            return inspectParentView(parent);
        } else {
            return -1;
        }
    }

    /**
     * With an index found, findLastListIndex's result replaces it. Without one, the list is cut
     * back and -1 is returned: to the touched view alone if it is suspect, else up to and
     * including the first suspect ancestor.
     */
    private int resolveListIndex(MappedView mappedView, int indexOfChild) {
        boolean foundIndexInAdapter = indexOfChild != -1;
        if (mappedView.isSuspect()) {
            if (!foundIndexInAdapter) {
                mappedViews.clear();
                mappedViews.add(mappedView);
                //now the capture is for the mapped view alone, no index needed.
                indexOfChild = -1;
            } else {
                indexOfChild = findLastListIndex();
            }
        } else {
            if (!foundIndexInAdapter) {
                for (int i = 1; i < mappedViews.size(); i++) {
                    if (mappedViews.get(i).isSuspect()) {
                        mappedViews = mappedViews.subList(0, i + 1);
                        indexOfChild = -1;
                        break;
                    }
                }
            } else {
                indexOfChild = findLastListIndex();
            }
        }

        return indexOfChild;
    }

    /**
     * Adds one MappedView per ViewGroup parent, with the child's index, and stops at a ViewPager
     * or a non-ViewGroup parent, which gives -1. AdapterView and RecyclerView positions go to
     * chooseIndex, which may keep climbing.
     */
    private int inspectParentView(View view) {
        ViewParent viewParent = view.getParent();
        int indexOfChild;
        int i;
        if (viewParent instanceof ViewGroup) {
            ViewGroup viewGroupParent = (ViewGroup) viewParent;
            indexOfChild = viewGroupParent.indexOfChild(view);
            MappedView parentMappedView = new MappedView(viewGroupParent, indexOfChild);
            mappedViews.add(parentMappedView);

            if (viewParent instanceof AdapterView) {
                parentMappedView.setListType(MappedView.LIST_TYPE_ADAPTER_VIEW);
                i = ((AdapterView) viewParent).getPositionForView(view);
                i = chooseIndex(i, parentMappedView, viewGroupParent);
            } else if (getRecyclerViewClass().isAssignableFrom(viewGroupParent.getClass())) {
                try {
                    parentMappedView.setListType(MappedView.LIST_TYPE_RECYCLER_VIEW);
                    i = getRecyclerPosition(view, viewGroupParent);
                    Logger.logDebug("inspectParentView() position of view inside recycler-adapter: %s", i);
                    i = chooseIndex(i, parentMappedView, viewGroupParent);
                } catch (Exception e) {
                    Logger.logError("inspectParentView() reflection error: " + e.getMessage());
                    // If the position can't be read by reflection, the climb goes on past this
                    // parent as for a plain container.
                    i = inspectParentView(viewGroupParent);
                }
            } else if (getViewPagerClass().isAssignableFrom(viewGroupParent.getClass())) {
                parentMappedView.setListType(MappedView.LIST_TYPE_VIEW_PAGER);
                // Drops the touched view when its direct parent (always at index 1) is a
                // BaselineLayout and the view itself is not.
                if (!mappedViews.get(0).getClassName().equals("com.google.android.material.internal.BaselineLayout") && mappedViews.get(1).getClassName().equals("com.google.android.material.internal.BaselineLayout")) {
                    mappedViews.remove(0);
                }
                i = viewGroupParent.indexOfChild(view);
            } else {
                i = inspectParentView(viewGroupParent);
            }

            return i;
        } else {
            indexOfChild = -1;
        }
        return indexOfChild;
    }

    private int getRecyclerPosition(View view, ViewGroup viewGroupParent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getChildLayoutPositionMethod = viewGroupParent.getClass().getMethod("getChildLayoutPosition", View.class);
        return (Integer) getChildLayoutPositionMethod.invoke(viewGroupParent, view);
    }

    /**
     * Needs mappedViews filled first. Returns the first fragment with a view that contains the
     * topmost recorded view, or null.
     */
    private Fragment findFragment(Activity activity) {
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragmentList != null && fragmentList.size() > 0) {
                MappedView lastView = mappedViews.get(mappedViews.size() - 1);
                for (int i = 0; i < fragmentList.size(); i++) {
                    Fragment fragment = fragmentList.get(i);
                    if (fragment != null && fragment.getView() != null && lastView.findViewInFragment(activity, fragment) != null) {
                        return fragment;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the list position, not the adapter position, of the last adapter-item entry from
     * index 1 on. After one is found, a later suspect non-item entry cuts the list there. For
     * example, [view, A item, B suspect] gives 1.
     */
    private int findLastListIndex() {
        //Find last list
        int indexOfChild = -1;
        for (int i = 1; i < mappedViews.size(); i++) {
            MappedView v = mappedViews.get(i);
            if (v.isAdapterItem()) {
                indexOfChild = i;
            } else if (indexOfChild != -1 && v.isSuspect()) {
                mappedViews = mappedViews.subList(0, i + 1);
                break;
            }
        }
        return indexOfChild;
    }

    public CaptureContext getCapture() {
        return capture;
    }
}
