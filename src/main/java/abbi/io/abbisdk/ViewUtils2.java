package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Comparator;

/**
 * Display and view helpers: dp/px conversion, screen size and density, the window the app shows now
 * (the current activity, or a dialog window on top of it), view names and rectangles.
 */
public class ViewUtils2 {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        return Math.round(px / metrics().density);
    }

    /**
     * Scales a design value (given in px of the editor) to the screen's density.
     */
    public static double scaleToScreen(Context context, double pixels) {
        return pixels * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The density folder name of the SDK's remote images for this screen.
     */
    public static String getDensityBucket() {
        int dpi = metrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static Point getScreenSize() {
        if (ABBI.getApp() != null) {
            WindowManager wm = (WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                return ViewUtils.getScreenSize(wm);
            }
        }
        return new Point(metrics().widthPixels, metrics().heightPixels);
    }

    private static Configuration configuration() {
        return ABBI.getApp() != null ? ABBI.getApp().getResources().getConfiguration() : Resources.getSystem().getConfiguration();
    }

    /** A phone-sized screen: the power-mode bubbles take their small form. */
    public static boolean isCompactMode() {
        return configuration().smallestScreenWidthDp < 600;
    }

    /** The screen is wide (landscape): the bubbles may open fully. */
    public static boolean isExpandedMode() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyBackground(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static Integer parseColor(String color, float alpha) {
        try {
            return ViewUtils.applyAlpha(Color.parseColor(color), alpha);
        } catch (Exception e) {
            Logger.logError("bad color %s", color);
            return null;
        }
    }

    /**
     * Orders keys by their number ("2" before "10"), others by text.
     */
    public static Comparator<String> numericKeyComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                Long na = trailingNumber(a);
                Long nb = trailingNumber(b);
                if (na != null && nb != null && !na.equals(nb)) {
                    return na.compareTo(nb);
                }
                return a.compareTo(b);
            }
        };
    }

    public static Comparator<String> widgetKeyComparator() {
        return numericKeyComparator();
    }

    private static Long trailingNumber(String key) {
        int i = key.length();
        while (i > 0 && Character.isDigit(key.charAt(i - 1))) {
            i--;
        }
        if (i == key.length()) {
            return null;
        }
        try {
            return Long.parseLong(key.substring(i));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Walks up from a view to the first ancestor (or itself) of one of the classes. */
    public static View findViewOfClasses(View view, Class[] classes) {
        View current = view;
        while (current != null) {
            for (Class cls : classes) {
                if (cls != null && cls.isInstance(current)) {
                    return current;
                }
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    public static String getElementName(View view) {
        return ViewUtils.getDisplayName(view);
    }

    public static String getViewLabel(View view) {
        String text = ViewUtils.getText(view);
        if (text != null && !text.isEmpty()) {
            return text;
        }
        if (view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }
        return ViewUtils.getIdName(view);
    }

    /** The view's rectangle on the screen. */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static View getRootView(Activity activity) {
        return activity != null ? activity.getWindow().getDecorView() : null;
    }

    /** Playing inside a container: a dialog window is on top of the activity. */
    public static boolean isInsideContainer() {
        return ViewUtils.hasTopWindow();
    }

    /** The content view of the window on top: a dialog's, or the current activity's. */
    public static View getContentView() {
        View top = ViewUtils.getTopView();
        if (top == null) {
            return null;
        }
        View content = top.findViewById(android.R.id.content);
        return content != null ? content : top;
    }

    public static View findContentView(View decorView) {
        return decorView.findViewById(android.R.id.content);
    }

    /** The root of the window showing the view. */
    public static View findWidgetView(View view) {
        return view.getRootView();
    }

    public static void detachView(View view) {
        ViewUtils.removeFromParent(view);
    }

    public static void attachToActivity(Activity activity, View view, boolean onTop) {
        ViewUtils.addToActivity(activity, view, onTop);
    }

    /** The id of the view a fragment is stamped into. */
    public static int getContainerId(Activity activity, boolean legacy) {
        return android.R.id.content;
    }

    /** Nothing can be captured when no activity is shown. */
    public static boolean isCaptureUnavailable() {
        Activity activity = EventManager.getInstance().getCurrentActivity();
        return activity == null || activity.isFinishing() || activity.getWindow().getDecorView().getWidth() == 0;
    }

    /** A framed rectangle (stroke of the given width in dp) over the given screen area. */
    public static RelativeLayout createHighlightView(RectF rect, int color, int strokeWidth) {
        RelativeLayout view = new RelativeLayout(ABBI.getApp());
        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.RECTANGLE);
        frame.setStroke(dpToPx(strokeWidth) / 4 + 1, color);
        frame.setColor(Color.TRANSPARENT);
        view.setBackground(frame);
        view.setTag("WALKME_VIEW");
        view.setLayoutParams(new ViewGroup.LayoutParams((int) rect.width(), (int) rect.height()));
        view.setX(rect.left);
        view.setY(rect.top);
        return view;
    }
}
