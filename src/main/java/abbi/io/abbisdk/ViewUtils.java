package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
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

        if (value == null) {
            return 0;
        }
        double pixels = -1;
        if (value.endsWith("px")) {
            value = value.replace("px", "");
            pixels = Double.parseDouble(value);
            if (key.equals("x") || key.equals("y") ||
                    key.equals("width") || key.equals("height") ||
                    key.equals("top") || key.equals("bottom") || key.equals("left") ||
                    key.equals("right") || key.equals("fontSize")) {
                // scale dimensions to screen scale
                pixels = ViewUtils2.scaleToScreen(ABBI.getApp().getApplicationContext(), pixels);
            }
        }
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
        return (int) pixels;
    }

    /**
     * Create input field [survey/shoutout etc..]
     */
    public static InputFieldViews createInputField(final Context context, String hint, String text) {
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
        input.requestFocus();
        // rounded corners
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(1, borderColor);
        shape.setCornerRadius(2.0F);
        ViewUtils2.setBackground(input, shape);

        inputFieldWrap.addView(input);
        return new InputFieldViews(inputFieldWrap, input);
    }

    /**
     * Get current activity.
     *
     * @return the first activity that is not paused, or null
     */
    public static Activity getCurrentActivity() {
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

        display.getDefaultDisplay().getSize(screenSize);
        screenSize = new Point(screenSize.x, screenSize.y);
        return screenSize;
    }

    public static View findViewByPath(View rootLayout, CaptureContext captureContext) {

        MappedView baseItem = (MappedView) captureContext.getPath().get(0);
        if (baseItem.matchesId(rootLayout.getId())) {
            Logger.logDebug("Item has no sons.");
            return rootLayout;
        }
        if (baseItem.isSuspect()) {
            return baseItem.resolveView(rootLayout);
        }
        View walkedPath = rootLayout;
        for (int i = captureContext.getDepth() - 1; i > 0; i--) {
            MappedView item = (MappedView) captureContext.getPath().get(i);
            int indexOfItem = item.getIndexOfChild();
            walkedPath = ((ViewGroup) walkedPath).getChildAt(indexOfItem);
        }
        return walkedPath;
    }

    public static ImageButton createImageButton(int padding, String resPath, Context context) {
        ImageButton btn = new ImageButton(context);
        ImageCache.getInstance().loadImage(resPath, btn);
        btn.setPadding(padding, padding, padding, padding);
        return btn;
    }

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
        ImageCache.getInstance().loadImage(resPath, view);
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
            result = TextUtils.join(separator, list.subList(Math.max(list.size() - maxItems, 0), list.size()));
        } catch (Exception e) {

        }
        return result;
    }

    public static float pixelsToPercent(float valuePixels, String axis) {
        float valuePercent = valuePixels;
        try {
            if (axis.equals("x")) {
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
        return Base64.encodeToString((UserData.getInstance().getAttributeName()
                + ";" + UserData.getInstance().getAttributeValue()).getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String base64Encode(String str) {
        String encodedResult = null;
        try {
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
            if (!allowSigns
                    && (str.charAt(i) == 'd'
                    ||
                    str.charAt(i) == 'D'
                    ||
                    str.charAt(i) == 'f'
                    ||
                    str.charAt(i) == 'F')) {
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

    public static String encodeUrlPath(String inputUrl) {
        try {
            if (inputUrl == null) {
                return null;
            }
            String route;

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
        return inputUrl;
    }

    /**
     * Get the stateNames collected
     *
     * @param pattern text containing the interaction conditions
     * @return the arguments of every interaction condition found
     */
    public static List<String> extractInteractedElements(String pattern) {
        List<String> names = new ArrayList<>();
        String[] patternsType = new String[]{"ELEMENT_WAS_INTERACTED", "ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};
        for (String REQUIRED_PATTERN : patternsType) {

            if (!TextUtils.isEmpty(pattern)) {
                if (pattern.contains(REQUIRED_PATTERN)) {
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
            android.app.ActionBar ab = activity.getActionBar();
            if (ab != null) {
                // Action bar present. Ensure that it is not custom view.
                return ab.getCustomView() == null;
            }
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
}
