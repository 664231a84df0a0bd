/*
 * Tracks a string naming the current screen, built from the activity's simple class name plus a
 * visible fragment name where one is found, or from a tab or list index. getScreenPath returns the
 * override path when one is set; otherwise it returns the current path, with "|www|" and the web
 * URL appended only when web inclusion is on and a URL is set. Each setter replaces its piece of
 * state, so the latest call decides the result, and the path reads "AB_START" until a screen is
 * set.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public final class ScreenTracker {
    private String currentPath = "AB_START";
    private String overridePath;
    private boolean includeWeb = false;
    private String webUrl;

    /**
     * Example: activity Main showing fragment Home gives "Main#Home", and with no visible fragment
     * just "Main"; if an exception is thrown the method returns null.
     */
    private synchronized String buildScreenPath(Activity activity) {
        String path = null;
        if (activity == null)
            return path;
        try {
            String currentActivityFullPath = activity.getClass().getSimpleName();

            String currentFragmentFullPath = getVisibleFragmentName(activity);
            if (currentFragmentFullPath.contentEquals("")) {
                path = currentActivityFullPath;
            } else {
                path = currentActivityFullPath + '#' + currentFragmentFullPath;
            }

        } catch (Exception e) {
            Logger.logError("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }
        return path;
    }

    private String getVisibleFragmentName(Activity activity) {
        String name = "";
        try {
            // AndroidX fragments
            if (activity instanceof FragmentActivity) {
                FragmentActivity fa = (FragmentActivity) activity;
                List<Fragment> ff = fa.getSupportFragmentManager().getFragments();
                if (ff != null && ff.size() > 0) {
                    for (Fragment f : ff) {
                        if (f != null &&
                                f.getUserVisibleHint() && f.isVisible()) {
                            name = f.getClass().getSimpleName();
                        }
                    }
                }
            } else {
                // Only the bottom back-stack entry (index 0) is inspected; entries named
                // "ABCaptureViewFragment" or "ABPromotionFragment" give an empty name, as if no
                // fragment were shown.
                FragmentManager fm = activity.getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    if (fm.getBackStackEntryAt(0).getName().contentEquals(
                            "ABCaptureViewFragment") || fm.getBackStackEntryAt(0).getName().contentEquals("ABPromotionFragment"))
                        name = "";
                    else
                        name = fm.getBackStackEntryAt(0).getClass().getSimpleName();
                }


            }
        } catch (Error e) {
            // Only Error is caught here; an Exception passes up to the caller's catch, which logs
            // it and keeps that caller's earlier result.
            Logger.logError("===ERR getVisibleFragmentName " + e.getLocalizedMessage());
        }
        return name;
    }

    public String getScreenPath() {
        // Example: current path "Main", includeWeb true and webUrl "page" give "Main|www|page";
        // with includeWeb false or an empty URL the result is "Main", and any non-empty override
        // replaces the whole result.
        return TextUtils.isEmpty(overridePath) ? currentPath + (TextUtils.isEmpty(webUrl) || !includeWeb ? "" : "|www|" + webUrl) : overridePath;
    }


    public void setTabbedViewPath(int i, Activity activity) {
        if (activity != null) {
            try {
                String currentActivityFullPath = activity.getClass().getSimpleName();
                String currentFragmentFullPath = getVisibleFragmentName(activity);
                // Example: activity Home, tab 2 and visible fragment Feed give
                // "Home/TabLayout#2/Feed"; without a fragment the path ends at "#2".
                String fullPath = currentActivityFullPath + "/" + "TabLayout" + "#" + i;
                if (!currentFragmentFullPath.contentEquals(""))
                    fullPath = fullPath + "/" + currentFragmentFullPath;
                // Assigned last, so any failure above keeps the previous path.
                this.currentPath = fullPath;
            } catch (Exception e) {
                Logger.logError("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setCurrentScreen(Activity activity) {
        if (activity != null) {
            // A null activity leaves the path unchanged, but a non-null one whose path cannot be
            // built stores null.
            this.currentPath = buildScreenPath(activity);
        }
    }

    public void setIncludeWeb(Boolean include) {
        // include must not be null: unboxing a null Boolean throws NullPointerException.
        this.includeWeb = include;
    }

    public void setOverridePath(String screenPath) {
        // A non-empty override hides all other state in getScreenPath; passing null or "" brings
        // the built path back.
        this.overridePath = screenPath;
    }

    public void setListViewPath(int i, Activity activity) {
        if (activity != null) {
            try {
                String currentActivityFullPath = activity.getClass().getSimpleName();
                String currentFragmentFullPath = getVisibleFragmentName(activity);
                // Same shape as the tab path, e.g. activity Home and row 5 give
                // "Home/ListLayout#5".
                String fullPath = currentActivityFullPath + "/" + "ListLayout" + "#" + i;
                if (!currentFragmentFullPath.contentEquals(""))
                    fullPath = fullPath + "/" + currentFragmentFullPath;
                this.currentPath = fullPath;
            } catch (Exception e) {
                Logger.logError("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setWebUrl(String url) {
        this.webUrl = url;
    }

    @Override
    public String toString() {
        return getScreenPath();
    }
}
