package abbi.io.abbisdk;

/**
 * Common ground of the classes that map an app view to its place in the view hierarchy: the list
 * and pager classes of the app, looked up by name so the SDK does not need them at build time.
 */
public abstract class BaseViewMapper {

    private static final class Missing {
    }

    private static Class<?> findClass(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (Throwable ignored) {
            }
        }
        // a class no view is assignable to
        return Missing.class;
    }

    protected Class<?> getRecyclerViewClass() {
        return findClass("androidx.recyclerview.widget.RecyclerView", "android.support.v7.widget.RecyclerView");
    }

    protected Class<?> getViewPagerClass() {
        return findClass("androidx.viewpager.widget.ViewPager", "android.support.v4.view.ViewPager");
    }
}
