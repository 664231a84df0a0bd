// Stand-in for recyclerview-fastscroll's com.futuremind.recyclerviewfastscroll.Utils (not served here).
package com.futuremind.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Utils {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
