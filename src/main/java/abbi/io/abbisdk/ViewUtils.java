/*
 * Static helpers for an in-app overlay layer. They convert sizes between percent, dp and pixels
 * against the screen, and parse layout values such as "30%" or "12px". They build the input
 * fields, image views and highlight frames drawn over the app, and find the current activity,
 * window roots, focused windows and window callbacks, partly through reflection on framework
 * internals. They also read view texts, ids, hierarchy paths and fragments, and check, encode and
 * parse strings (numbers, URLs, Base64, JSON). The class keeps no static state, and many members
 * forward to ViewUtils2 or to each other, so aliases such as dp, toPixels and scale give identical
 * results.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static utility methods.
 */
public class ViewUtils {
    /**
     * Convert percent by relevant axis to concrete pixels value
     *
     * @param valuePrecent percent
     * @param axis         x or y
     * @return pixels
     */
    public static int percentToPixels(float valuePrecent, String axis) {

        // Only "x" and "y" are converted, against the matching screen dimension; any other axis
        // returns the input truncated to int. Example: 25 on "x" with a 1080-pixel-wide screen
        // gives 25 * 1080 / 100 = 270.
        if (axis.equals("x")) {
            valuePrecent = valuePrecent * ViewUtils2.getScreenSize().x / 100.0F;
        }
        return (int) (axis.equals("y") ? valuePrecent * ViewUtils2.getScreenSize().y / 100.0F : valuePrecent);
    }

    /**
     * Parse percentage or px value to px for view layout
     *
     * @param key     x/y/width/height etc..
     * @param value   1000px or 30%
     * @param byWidth divide percentage dimension by parent size
     * @return pixels, or 0 when the value is null
     */
    public static int parseDimension(String key, String value, int byWidth) {

        // A null value means "not set" and maps to 0, so callers can pass missing JSON attributes
        // directly.
        if (value == null) {
            return 0;
        }
        // Stays -1 when the value has neither suffix, so "120" (no unit) yields -1, not 120.
        double pixels = -1;
        if (value.endsWith("px")) {
            // Every "px" occurrence is removed, then the rest must parse as a double, otherwise
            // NumberFormatException reaches the caller.
            value = value.replace("px", "");
            pixels = Double.parseDouble(value);
            // Only these geometric keys are rescaled from design pixels to this screen; any other
            // key keeps the raw pixel number.
            if (key.equals("x") || key.equals("y") ||
                    key.equals("width") || key.equals("height") ||
                    key.equals("top") || key.equals("bottom") || key.equals("left") ||
                    key.equals("right") || key.equals("fontSize")) {
                // scale dimensions to screen scale
                pixels = ViewUtils2.scaleToScreen(ABBI.getApp().getApplicationContext(), pixels);
            }
        }
        // After the px branch the value no longer ends in "px", so a plain "30%" is the usual
        // input here. The percentage is taken of byWidth for x/width and y/height alike: "30%"
        // with byWidth 1000 gives 300. Other keys, such as "top", keep the bare number 30.
        if (value.endsWith("%")) {
            String percentageToParse = value.replace("%", "");
            pixels = Double.parseDouble(percentageToParse);
            if (key.equals("x") || key.equals("width")) {
                pixels = pixels * byWidth / 100;
            }
            if (key.equals("y") || key.equals("height")) {
                pixels = pixels * byWidth / 100;
            }
        }
        // Fractions are truncated toward zero, so 299.9 becomes 299.
        return (int) pixels;
    }

    /**
     * Create input field [survey/shoutout etc..]
     */
    public static InputFieldViews createInputField(final Context context, String hint, String text) {
        // The EditText sits inside a full-width vertical LinearLayout so callers can add the
        // wrapper to a dialog and still reach the field through InputFieldViews.
        LinearLayout inputFieldWrap = new LinearLayout(context);
        LinearLayout.LayoutParams fieldWrapLP = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        inputFieldWrap.setLayoutParams(fieldWrapLP);
        inputFieldWrap.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(context);
        input.setMaxLines(1);
        input.setSingleLine();
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(UiConstants.spacingLarge, UiConstants.spacingMedium, // left,top
                UiConstants.spacingLarge, 0); // right,bottom
        input.setLayoutParams(llp);
        input.setHint(hint);
        // Prefilled text is only set when non-empty, and the caret is placed after it so the user
        // continues typing at the end.
        if (!TextUtils.isEmpty(text)) {
            input.setText(text);
            // Moves the cursor to the end of text.
            input.setSelection(text.length());
        }

        input.setTextColor(Color.parseColor(UiConstants.textColor));
        int borderColor = Color.parseColor(UiConstants.hintColor);
        input.setHintTextColor(borderColor);
        input.setPadding(UiConstants.spacingSmall, UiConstants.spacingSmall, UiConstants.spacingSmall, UiConstants.spacingSmall);
        input.setBackgroundColor(Color.WHITE);
        // Focus is requested at creation, before the view is attached, so the field is the one
        // focused once shown.
        input.requestFocus();
        // rounded corners
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(1, borderColor);
        shape.setCornerRadius(2.0F);
        // The 1-pixel stroke in the hint color over a rectangle with 2-pixel corners draws the
        // field's border.
        ViewUtils2.setBackground(input, shape);

        inputFieldWrap.addView(input);
        // The caller gets both the wrapper, to place in a layout, and the EditText, to read the
        // entered text.
        return new InputFieldViews(inputFieldWrap, input);
    }

    /**
     * Get current activity.
     *
     * @return the first activity that is not paused, or null
     */
    public static Activity getCurrentActivity() {
        // Reads ActivityThread's private mActivities map of activity records through reflection;
        // any failure (renamed fields, access restrictions) is logged and yields null.
        Activity reqActivity = null;
        try {
            @SuppressLint("PrivateApi") Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // The first record whose paused flag is false, in the map's iteration order, is
                // taken as the current activity; with none resumed the result stays null.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    reqActivity = activity;
                    Logger.logDebug("===getActivity  , activity found :" + activity.toString());
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are swallowed here, so callers must always handle a null result.
            Logger.logDebug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());
        }
        return reqActivity;
    }

    /**
     * Helper method for screen size.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(WindowManager display) {

        Point screenSize = new Point();

        // getSize fills the point in place; a fresh Point of the same values is then returned.
        display.getDefaultDisplay().getSize(screenSize);
        screenSize = new Point(screenSize.x, screenSize.y);
        return screenSize;
    }

    public static View findViewByPath(View rootLayout, CaptureContext captureContext) {

        // Entry 0 of the path describes the target view itself; if its id matches the root's, the
        // root is the target and no walking is needed.
        MappedView baseItem = captureContext.getPath().get(0);
        if (baseItem.matchesId(rootLayout.getId())) {
            Logger.logDebug("Item has no sons.");
            return rootLayout;
        }
        // A suspect item resolves itself against the root instead of being reached by child
        // indexes.
        if (baseItem.isSuspect()) {
            return baseItem.resolveView(rootLayout);
        }
        View walkedPath = rootLayout;
        // Walks from the entry nearest the root (depth - 1) down to entry 1, taking the recorded
        // child index at each level. Every view passed on the way must be a ViewGroup, and each
        // index must still exist in the live tree.
        for (int i = captureContext.getDepth() - 1; i > 0; i--) {
            MappedView item = captureContext.getPath().get(i);
            int indexOfItem = item.getIndexOfChild();
            walkedPath = ((ViewGroup) walkedPath).getChildAt(indexOfItem);
        }
        return walkedPath;
    }

    public static ImageButton createImageButton(int padding, String resPath, Context context) {
        // The image is loaded into the button by ElementRegistry; padding is equal on all sides.
        ImageButton btn = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(resPath, btn);
        btn.setPadding(padding, padding, padding, padding);
        return btn;
    }

    /**
     * Pairs the wrapper layout with its EditText, as built by createInputField.
     */
    public static class InputFieldViews {
        private LinearLayout layout;
        private EditText input;

        public InputFieldViews(LinearLayout layout, EditText input) {
            this.layout = layout;
            this.input = input;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public EditText getInput() {
            return input;
        }
    }

    /**
     * Create image view
     */
    public static ImageView createImageView(int padding, String resPath, ViewGroup.LayoutParams p, Context context) {
        ImageView view = new ImageView(context);
        ElementRegistry.getInstance().loadImage(resPath, view);
        // Without layout params the view keeps whatever its future parent assigns.
        if (p != null) {
            view.setLayoutParams(p);
        }
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Convert List to string option that returns last values
     */
    public static String joinLastItems(List list, int maxItems, String separator) {
        String result = "";
        try {
            // Takes at most maxItems from the end of the list: [a, b, c, d] with maxItems 2 and
            // "," gives "c,d". A null list or a negative maxItems throws inside and yields "".
            result = TextUtils.join(separator, list.subList(Math.max(list.size() - maxItems, 0), list.size()));
        } catch (Exception e) {

        }
        return result;
    }

    public static float pixelsToPercent(float valuePixels, String axis) {
        float valuePercent = valuePixels;
        try {
            if (axis.equals("x")) {
                // Inverse of percentToPixels: 540 pixels on "x" with a 1080-pixel-wide screen
                // gives 50. Other axes return the input unchanged.
                valuePercent = 100 * valuePixels / ViewUtils2.getScreenSize().x;
            }
            if (axis.equals("y")) {
                valuePercent = 100 * valuePixels / ViewUtils2.getScreenSize().y;
            }
        } catch (Exception e) {
            Logger.logError("Failed to convert px to % " + e.getMessage());
        }
        return valuePercent;

    }

    /**
     * Encodes the user data attribute name and value as Base64 without line wrapping.
     *
     * @throws UnsupportedEncodingException
     */
    public static String encodeSessionInfo() throws UnsupportedEncodingException {
        // Joins attribute name and value with ";" before encoding; NO_WRAP keeps the result on one
        // line, so it can go in a header or query value.
        return Base64.encodeToString((SdkManager.getInstance().getAttributeName()
                + ";" + SdkManager.getInstance().getAttributeValue()).getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String base64Encode(String str) {
        String encodedResult = null;
        try {
            // Base64.DEFAULT adds line breaks, so the result may end with a newline; a null input
            // is caught and returns null.
            encodedResult
                    = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception ex) {
            Logger.logError("base64encode Exception: " + ex);
        }
        return encodedResult;
    }

    /**
     * Helper method to check if the given string is numeric
     */
    public static boolean isNumeric(String str) {
        // The empty string is rejected up front; a null string is not, and fails at str.length().
        if ("".equals(str)) {
            return false;
        }
        int sz = str.length();
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;

        // deal with any possible sign up front
        int start = (str.charAt(0) == '-') ? 1 : 0;
        // A leading "0x" (lowercase x only) switches to hex mode, where every remaining character
        // must be a hex digit. "-0x1F" is accepted, while "0x" alone and "0xG" are rejected.
        if (sz > start + 1) {
            if (str.charAt(start) == '0' && str.charAt(start + 1) == 'x') {
                int i = start + 2;
                if (i == sz) {
                    return false; // str == "0x"
                }
                // checking hex (it can't be anything else)
                for (; i < str.length(); i++) {
                    if ((str.charAt(i) < '0' || str.charAt(i) > '9')
                            && (str.charAt(i) < 'a' || str.charAt(i) > 'f')
                            && (str.charAt(i) < 'A' || str.charAt(i) > 'F')) {
                        return false;
                    }
                }
                return true;
            }
        }
        sz--; // don't want to loop to the last char, check it afterwords
        // for type qualifiers
        int i = start;
        // loop to the next to last char or to the last char if we need another digit to
        // make a valid number (e.g. chars[0..5] = "1234E")
        while (i < sz || (i < sz + 1 && allowSigns && !foundDigit)) {
            // A digit closes any pending exponent sign, so "1e+5" is accepted once the 5 is seen.
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                foundDigit = true;
                allowSigns = false;

            } else if (str.charAt(i) == '.') {
                // only one decimal point, and none inside the exponent
                if (hasDecPoint || hasExp) {
                    return false;
                }
                hasDecPoint = true;

            } else if (str.charAt(i) == 'e' || str.charAt(i) == 'E') {
                // only one exponent
                if (hasExp) {
                    return false;
                }
                if (!foundDigit) {
                    return false;
                }
                hasExp = true;
                allowSigns = true;
            } else if (str.charAt(i) == '+' || str.charAt(i) == '-') {
                // Signs are accepted only right after an exponent marker, and afterwards a digit
                // is required again. "1e+" ends with foundDigit false and so is rejected.
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                foundDigit = false; // a digit must follow the sign
            } else {
                return false;
            }
            i++;
        }
        // The last character was left out of the loop and is judged here as a digit or a type
        // suffix. "12L" gives true, "1e" gives false, and "1.5f" gives true.
        if (i < str.length()) {
            if (str.charAt(i) >= '0'
                    && str.charAt(i) <= '9') {
                // no type qualifier, OK
                return true;
            }
            if (str.charAt(i) == 'e' || str.charAt(i) == 'E') {
                // can't have an E at the last byte
                return false;
            }
            // d/D/f/F suffixes are allowed only when no exponent sign is still waiting for its
            // digits, and only after at least one digit.
            if (!allowSigns
                    && (str.charAt(i) == 'd'
                    ||
                    str.charAt(i) == 'D'
                    ||
                    str.charAt(i) == 'f'
                    ||
                    str.charAt(i) == 'F')) {
                // Reached with allowSigns false, so "1.5d" gives true but ".d" gives false because
                // no digit was seen.
                return foundDigit;
            }
            if (str.charAt(i) == 'l'
                    ||
                    str.charAt(i) == 'L') {
                // not allowing L with an exponent
                return foundDigit && !hasExp;
            }
            // last character is illegal
            return false;
        }
        // allowSigns is true if we are in an uncompleted exponent
        return !allowSigns && foundDigit;
    }

    /**
     * Encodes only the part before the first "?", dropping the query: "a/b?c=1" gives "a%2Fb". A
     * null input returns null.
     */
    public static String encodeUrlPath(String inputUrl) {
        try {
            if (inputUrl == null) {
                return null;
            }
            String route;

            // Without a "?" the whole URL is encoded.
            int queryIndex = inputUrl.indexOf("?");
            if (queryIndex != -1) {
                route = inputUrl.substring(0, queryIndex);
            } else {
                route = inputUrl;
            }
            return URLEncoder.encode(route, "utf-8");
        } catch (Exception ex) {
            Logger.logError("getScreenNameFromURL: error parsing webview url" + ex.getMessage());
        }
        // On an encoding failure the original, unencoded URL is returned instead of null.
        return inputUrl;
    }

    /**
     * Get the stateNames collected
     *
     * @param pattern text containing the interaction conditions
     * @return the arguments of every interaction condition found
     */
    public static List<String> extractInteractedElements(String pattern) {
        // Results are grouped by pattern type in array order, not by position in the text, and
        // duplicate names are kept.
        List<String> names = new ArrayList<>();
        String[] patternsType = new String[]{"ELEMENT_WAS_INTERACTED", "ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};
        for (String REQUIRED_PATTERN : patternsType) {

            if (!TextUtils.isEmpty(pattern)) {
                if (pattern.contains(REQUIRED_PATTERN)) {
                    // The lazy group stops at the first ")", so "ELEMENT_WAS_INTERACTED(btn1) AND
                    // ELEMENT_IS_INTERACTED(b2)" gives [btn1, b2], while an argument containing
                    // ")" is cut short.
                    final Pattern pat = Pattern.compile(REQUIRED_PATTERN + "\\((.*?)\\)");
                    final Matcher matcher = pat.matcher(pattern);
                    while (matcher.find()) {
                        names.add(matcher.group(1));
                    }
                }
            }
        }
        return names;
    }

    /**
     * Convert json string object to json with base64 decoding
     *
     * @param value base64 encoded json
     * @return the parsed object, or null on failure
     */
    public static JSONObject decodeBase64Json(String value) {
        JSONObject formJson = null;
        try {
            // The input bytes come from the platform default charset; the decoded bytes are read
            // as UTF-8. Bad Base64, bad JSON or a null value all end in a null result.
            byte[] data = android.util.Base64.decode(value.getBytes(), android.util.Base64.DEFAULT);
            String json = new String(data, "UTF-8");
            formJson = new JSONObject(json);
        } catch (Exception e) {

        }
        return formJson;
    }

    /**
     * Whereas the activity has a proper, default action bar in use.
     */
    public static boolean hasDefaultActionBar(Activity activity) {
        try {
            // The framework action bar is checked first; when present, its custom view decides the
            // result and the support action bar is never looked at.
            android.app.ActionBar ab = activity.getActionBar();
            if (ab != null) {
                // Action bar present. Ensure that it is not custom view.
                return ab.getCustomView() == null;
            }
            // Only AppCompatActivity has a support action bar; other activities without a
            // framework bar give false.
            if (activity instanceof AppCompatActivity) {
                androidx.appcompat.app.ActionBar supportAb = ((AppCompatActivity) activity).getSupportActionBar();
                if (supportAb != null) {
                    // Action bar present. Ensure that it is not custom view.
                    return supportAb.getCustomView() == null;
                }
            }

        } catch (Exception e) {
            Logger.logError("==ERR isActionBarActivity " + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean hasPermission(final Context context, final String type) {
        boolean permitted;
        try {
            // Checks the permission for this app's own package; lookup errors count as not
            // granted.
            if (context.getPackageManager()
                    .checkPermission(type, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                permitted = true;
            } else {
                permitted = false;
            }
        } catch (Exception e) {
            permitted = false;
            Logger.logError("Failed to check permissions [" + type + "] , " + e.getMessage());
        }
        return permitted;
    }

    // == display

    public static int dpToPx(int dp) {
        // dpToPx, dp, toPixels and scale all forward to ViewUtils2.dpToPx and return identical
        // results.
        return ViewUtils2.dpToPx(dp);
    }

    public static int dpToPx(Activity activity, double dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return (int) Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return ViewUtils2.dpToPx(dp);
    }

    public static int toPixels(int dp) {
        return ViewUtils2.dpToPx(dp);
    }

    public static int scale(int dp) {
        return ViewUtils2.dpToPx(dp);
    }

    public static int pxToDp(int px) {
        return ViewUtils2.pxToDp(px);
    }

    public static int toDp(int px) {
        return ViewUtils2.pxToDp(px);
    }

    public static Point toPoint(int x, int y) {
        return new Point(x, y);
    }

    public static Point getScreenSize() {
        return ViewUtils2.getScreenSize();
    }

    public static Point getDisplaySize() {
        return ViewUtils2.getScreenSize();
    }

    public static int getStatusBarHeight(Context context) {
        // The system dimension is looked up by name; when it is missing the id is 0 and the height
        // is taken as 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /** Where the app's content starts under the status bar and the activity's action bar. */
    public static int getTopOffset(Activity activity) {
        // The status bar is always counted; the action bar height is added only for a default,
        // non-custom action bar.
        int offset = getStatusBarHeight(activity);
        if (hasDefaultActionBar(activity)) {
            TypedValue tv = new TypedValue();
            // The theme's actionBarSize is a dimension, converted to pixels with the activity's
            // display metrics; if the theme lacks it, nothing is added.
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                offset += TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }
        return offset;
    }

    public static boolean isTabletLayout() {
        return !ViewUtils2.isCompactMode();
    }

    /** Size of a power-mode panel on a screen of the given size: half the height, half the width on tablets. */
    public static Point getPanelSize(int screenWidth, int screenHeight) {
        // A 1080 x 1920 phone gives 1080 x 960; in tablet layout, the same size gives 540 x 960.
        return new Point(isTabletLayout() ? screenWidth / 2 : screenWidth, screenHeight / 2);
    }

    // == colors

    public static int applyAlpha(int color, float alpha) {
        // Scales the color's existing alpha, not an absolute value: alpha 128 with factor 0.5
        // gives 64, clamped to 0..255.
        int a = Math.max(0, Math.min(255, Math.round(alpha * Color.alpha(color))));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Integer parseColor(String color, float alpha) {
        return ViewUtils2.parseColor(color, alpha);
    }

    /**
     * A campaign font size (in sp) kept at its designed size whatever the user's font scale is.
     */
    public static float getScaledTextSize(double fontSize) {
        // Without an app instance, or with a non-positive font scale, a scale of 1 is used, so the
        // size is returned unchanged.
        float fontScale = ABBI.getApp() != null ? ABBI.getApp().getResources().getConfiguration().fontScale : 1f;
        return (float) (fontSize / (fontScale > 0 ? fontScale : 1f));
    }

    public static int scaleColor(int color, float factor) {
        // Each RGB channel is multiplied and capped at 255, alpha is kept: red 200 with factor 1.5
        // gives 300, capped to 255.
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    public static void tintEditText(EditText editText, int color) {
        // Tints the field's background, usually its underline, through ViewCompat, leaving the
        // text color alone.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    public static void tintField(EditText editText, int color) {
        tintEditText(editText, color);
    }

    // == backgrounds and overlays

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyOverlay(View view, Drawable overlay) {
        view.setBackground(overlay);
    }

    public static void removeFromParent(View view) {
        // Null views and views without a ViewGroup parent are ignored, so calling this twice is
        // harmless.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void removeView(View view) {
        removeFromParent(view);
    }

    public static void removeOverlay(View overlay) {
        removeFromParent(overlay);
    }

    public static void addToActivity(Activity activity, View view, boolean onTop) {
        if (activity == null || view == null) {
            return;
        }
        // The view goes into the window's decor view, above the activity's content.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (view.getLayoutParams() == null) {
            // Views without layout params fill the whole window.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        decor.addView(view);
        if (onTop) {
            view.bringToFront();
        }
    }

    /** A frame drawn around the view, in window coordinates. */
    public static RelativeLayout createHighlight(View target, int color, int strokeWidth) {
        // Uses window coordinates, so the frame lines up when drawn in the same window's decor
        // view.
        int[] location = new int[2];
        target.getLocationInWindow(location);
        return createRectHighlight(new RectF(location[0], location[1], location[0] + target.getWidth(),
                location[1] + target.getHeight()), color, strokeWidth);
    }

    public static RelativeLayout createRectHighlight(RectF rect, int color, int strokeWidth) {
        return ViewUtils2.createHighlightView(rect, color, strokeWidth);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is, not copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so at least 1 x 1 pixel is used to keep
        // createBitmap from failing.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds are changed to fill the bitmap before drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // == the app's windows

    public static View getDecorView(Activity activity) {
        // Null-safe: no activity gives no decor view.
        return activity != null ? activity.getWindow().getDecorView() : null;
    }

    public static View getDecorView() {
        // The current activity comes from EventManager, not from the reflective getCurrentActivity
        // lookup.
        return getDecorView(EventManager.getInstance().getCurrentActivity());
    }

    public static View getRootView(Activity activity) {
        return getDecorView(activity);
    }

    public static ViewGroup getContentView(Activity activity) {
        // android.R.id.content is the container holding the activity's own layout, below the
        // action bar.
        return activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
    }

    public static View getContentRoot(Activity activity) {
        return getContentView(activity);
    }

    public static ViewGroup getRootContainer() {
        return (ViewGroup) getDecorView();
    }

    /**
     * Root views of all the app's windows (activities, dialogs, popups), bottom to top.
     */
    @SuppressLint("PrivateApi")
    public static List<View> getRootViews() {
        List<View> result = new ArrayList<>();
        try {
            // Reads the private view list of WindowManagerGlobal, which holds the root of every
            // window the app has added. Any failure is logged and an empty list is returned.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object views = viewsField.get(global);
            // The field is a List on some platform versions and a View array on others, so both
            // are accepted; any other type gives an empty result.
            if (views instanceof List) {
                for (Object view : (List<?>) views) {
                    result.add((View) view);
                }
            } else if (views instanceof View[]) {
                result.addAll(Arrays.asList((View[]) views));
            }
        } catch (Exception e) {
            Logger.logError("getRootViews() failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * The root view of a window of the app above the current activity (a dialog), or null.
     */
    public static View getTopWindowRootView() {
        // Windows are scanned from the end of the list, where later windows lie above earlier
        // ones.
        Activity activity = EventManager.getInstance().getCurrentActivity();
        View activityRoot = activity != null ? activity.getWindow().getDecorView() : null;
        List<View> roots = getRootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            // Reaching the activity's own decor view means nothing visible lies above it, so null
            // is returned.
            if (root == activityRoot) {
                return null;
            }
            // A window counts only if it is shown, not tagged with the SDK's own marker tag, and
            // already laid out with a width above 0.
            if (root.isShown() && !"WALKME_VIEW".equals(root.getTag()) && root.getWidth() > 0) {
                return root;
            }
        }
        return null;
    }

    public static boolean hasTopWindow() {
        return getTopWindowRootView() != null;
    }

    /** The root of the window the user sees: the top dialog, or the current activity. */
    public static View getTopView() {
        View top = getTopWindowRootView();
        // Falls back to the current activity's decor view when no window lies above it.
        return top != null ? top : getDecorView();
    }

    public static View getOverlayParent() {
        return getTopView();
    }

    public static boolean hasNativeRoot() {
        return hasTopWindow();
    }

    public static View getNativeRoot() {
        return getTopWindowRootView();
    }

    public static boolean hasOverlayRoot() {
        return hasTopWindow();
    }

    public static View getOverlayRoot() {
        return getTopWindowRootView();
    }

    /** Views of a top window report partial visibility; they are taken as visible. */
    public static boolean shouldAssumeVisible() {
        return hasTopWindow();
    }

    /** Positions are taken in the top window's own coordinates. */
    public static boolean useLocalCoordinates() {
        return hasTopWindow();
    }

    /** The root of the window showing the view. */
    public static View findRootView(View view) {
        // getRootView climbs to the top view of the window holding this view.
        return view.getRootView();
    }

    public static View findMatchingView(View view) {
        return findRootView(view);
    }

    public static View findHostView(View view) {
        return findRootView(view);
    }

    /** The root view that has the window focus. */
    public static View getFocusedView() {
        List<View> roots = getRootViews();
        // Scans from the topmost window down and returns the first root that holds window focus,
        // or null.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).hasWindowFocus()) {
                return roots.get(i);
            }
        }
        return null;
    }

    private static Window windowOf(View rootView) {
        // Searches the root's class and its superclasses for a field named mWindow, since the
        // field may be declared on a parent class.
        for (Class<?> cls = rootView.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField("mWindow");
                field.setAccessible(true);
                Object window = field.get(rootView);
                return window instanceof Window ? (Window) window : null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any error other than a missing field stops the search and returns null.
                return null;
            }
        }
        return null;
    }

    public static Window.Callback getWindowCallback(View rootView) {
        // A null root gives null here; setWindowCallback has no such check and needs a non-null
        // root.
        Window window = rootView != null ? windowOf(rootView) : null;
        return window != null ? window.getCallback() : null;
    }

    public static void setWindowCallback(View rootView, Window.Callback callback) {
        Window window = windowOf(rootView);
        // A null callback or an unresolved window leaves the existing callback in place.
        if (window != null && callback != null) {
            window.setCallback(callback);
        }
    }

    /**
     * Puts the callback on its activity's window.
     *
     * @return the callback it replaces, or null when it was already in place
     */
    public static Window.Callback replaceWindowCallback(DelegatingWindowCallback callback) {
        // The activity is held weakly; once it is collected there is nothing to install on.
        Activity activity = callback.getActivityRef().get();
        if (activity == null) {
            return null;
        }
        Window.Callback current = activity.getWindow().getCallback();
        // When the callback is already installed, null is returned, so it is never recorded as its
        // own predecessor.
        if (current == callback) {
            return null;
        }
        activity.getWindow().setCallback(callback);
        return current;
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Unwraps context wrappers, such as themed contexts, until an Activity is found; a
        // non-wrapper context that is not an activity ends in null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The id of the activity's action bar container. */
    public static int resolveId(Activity activity, boolean hasAppBar) {
        // Framework activities with an app bar use the platform's action_bar_container id when it
        // exists.
        if (hasAppBar && !(activity instanceof AppCompatActivity)) {
            int id = activity.getResources().getIdentifier("action_bar_container", "id", "android");
            if (id != 0) {
                return id;
            }
        }
        // Otherwise, including every AppCompatActivity, the AppCompat container id is used.
        return androidx.appcompat.R.id.action_bar_container;
    }

    /** Power mode goes back to its menu when no screen can be captured. */
    public static boolean shouldShowMenu() {
        return ViewUtils2.isCaptureUnavailable();
    }

    // == views and their texts

    public static String getTypeName(Class<?> cls) {
        return cls.getCanonicalName();
    }

    public static String getText(View view) {
        // EditText is a TextView too, so entered text is returned; a TextView's empty text gives
        // "", not its description.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text != null ? text.toString() : null;
        }
        // Views that are not TextViews fall back to their content description.
        return view != null && view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    /** The view, or one of its children, shows the text. */
    public static boolean hasText(View view, String text) {
        return findViewByText(text, view) != null;
    }

    public static View findViewByText(String text, View root) {
        // Null text or root is never matched.
        if (root == null || text == null) {
            return null;
        }
        // Only exact, case-sensitive equality matches. The search is depth-first, checking a view
        // before its children, and stops at the first match.
        if (text.equals(getText(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewByText(text, group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View getViewAtPosition(int position, AdapterView<?> adapterView) {
        // Adapter positions are converted to child indexes: first visible 10 and position 12 gives
        // child 2; positions scrolled off screen give null.
        int index = position - adapterView.getFirstVisiblePosition();
        return index >= 0 && index < adapterView.getChildCount() ? adapterView.getChildAt(index) : null;
    }

    static String getIdName(View view) {
        // Views without an id have no resource name.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids created in code have no resource entry; the lookup throws and null is returned.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** A readable name of the view: its text, description, id name or class. */
    public static String getDisplayName(View view) {
        // Text or content description wins, then the id's resource name, then the simple class
        // name; empty text falls through.
        String text = getText(view);
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        String idName = getIdName(view);
        return idName != null ? idName : view.getClass().getSimpleName();
    }

    /** The classes from the window root down to the view, "Root > ... > View". */
    public static String getHierarchy(View view) {
        List<String> names = new ArrayList<>();
        // Climbs parents while they are views; the window root's parent is not a View, so the loop
        // stops there. A button in a LinearLayout gives "DecorView > LinearLayout > Button".
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            names.add(0, v.getClass().getSimpleName());
        }
        return TextUtils.join(" > ", names);
    }

    /** The class name of the fragment whose view holds the view, or null. */
    public static String getFragmentName(View view) {
        Activity activity = getActivity(view);
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        Fragment found = null;
        // Only the support fragment manager's fragments are checked, and when several contain the
        // view the last one in the list wins.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            View fragmentView = fragment.getView();
            if (fragmentView != null && isDescendant(view, fragmentView)) {
                // The loop keeps going, so a later containing fragment replaces an earlier one.
                found = fragment;
            }
        }
        return found != null ? found.getClass().getName() : null;
    }

    private static boolean isDescendant(View view, View ancestor) {
        // A view counts as its own descendant.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The view's rectangle in its window. */
    public static Rect getRect(View view) {
        int[] location = new int[2];
        // Window coordinates, matching createHighlight.
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static Comparator<String> getKeyComparator() {
        return ViewUtils2.numericKeyComparator();
    }

    // == text input and web views

    public static TextView.OnEditorActionListener getOnEditorActionListener(EditText editText) {
        try {
            // Reads the listener through TextView's private editor, then its input content type;
            // each link may be absent.
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            if (editor == null) {
                return null;
            }
            // A null editor or content type means no listener was ever set, so null is returned
            // rather than an error.
            Field contentTypeField = editor.getClass().getDeclaredField("mInputContentType");
            contentTypeField.setAccessible(true);
            Object contentType = contentTypeField.get(editor);
            if (contentType == null) {
                return null;
            }
            Field listenerField = contentType.getClass().getDeclaredField("onEditorActionListener");
            listenerField.setAccessible(true);
            return (TextView.OnEditorActionListener) listenerField.get(contentType);
        } catch (Exception e) {
            Logger.logError("getOnEditorActionListener() failed: " + e.getMessage());
            return null;
        }
    }

    public static View.OnFocusChangeListener getOnFocusChangeListener(EditText editText) {
        return editText.getOnFocusChangeListener();
    }

    /** A hardware keyboard that is closed keeps the soft keyboard away unless it is forced. */
    public static boolean requiresForcedKeyboard(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // True only when the device has a hardware keyboard and that keyboard is currently hidden.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    public static void injectScript(WebView webView, String script) {
        if (webView != null && script != null) {
            // Runs the script without reading its result; WebView calls must come from the thread
            // that owns the WebView.
            webView.evaluateJavascript(script, null);
        }
    }
}
