/*
 * Static helpers that read a view's window or screen position as an {x, y} pair and test whether a
 * view is attached to a window.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class ViewLocationUtils {

    public static int[] getWindowLocation(View view){
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    public static int[] getWindowLocationOf(WeakReference<? extends View> ref){
        // A null or cleared reference yields the origin {0, 0} instead of throwing.
        if(ref==null || ref.get()==null){
            return new int[]{0,0};
        }
        return getWindowLocation(ref.get());
    }

    public static int[] getScreenLocation(View view){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }


    public static boolean isViewAttached(View view) {
        if (view == null) {
            return false;
        }
        // Below KitKat the ViewCompat helper answers instead of View.isAttachedToWindow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        }

        return ViewCompat.isAttachedToWindow(view);
    }
}
