/*
 * Holds one widget's style as the raw strings it was given and converts them only when read:
 * dimensions become pixels through ViewUtils.parseDimension, colors become ints through
 * Color.parseColor, and absent values become defaults. The top, bottom, left, right, x and y
 * getters measure against the system display size, while the border width and radius getters pass
 * a parent size of 0. Empty alignment and color strings are stored as null, so callers test only
 * for null. No getter caches its result, so each call parses the stored string again and reads the
 * display metrics again.
 */
package abbi.io.abbisdk;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * The parsed style of a widget (see ViewStyleParser); the style key each setter stores is noted beside it.
 */
public class ElementProperties {
    private boolean showBackCover;
    private String requestedPosition;
    private String position;
    private String textTransform;
    private boolean closeButtonHidden;
    private String horizontalAlign;
    private String verticalAlign;
    private String translateHorizontalAlign;
    private String translateVerticalAlign;
    private String translateX;
    private String translateY;
    private String top;
    private String bottom;
    private String left;
    private String right;
    private Float opacity;
    private String x;
    private String y;
    /**
     * Defaults to 1; getAspectRatio also falls back to 1 for any stored value of 0 or less.
     */
    private double aspectRatio = 1.0d;
    private String width;
    private String height;
    private String textColor;
    private String backgroundColor;
    private String borderColor;
    private String borderWidth;
    private String borderRadius;
    /**
     * Stays null unless setCornerRadii receives a non-null object.
     */
    private CornerRadii cornerRadii;
    private boolean border;
    private double fontSize;
    private String fontFamily;
    private String fontWeight;
    private String fontStyle;
    private String textDecoration;
    private String textAlign;
    /**
     * FIT_XY until setScaleType replaces it. A null passed to that setter is stored as is.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    private String backcoverColor;
    private String backcoverOpacity;
    private String gravity;
    private Integer offsetX;
    private Integer offsetY;
    private String accessibilityLabel;
    private String accessibilityHint;
    private ShapeStyle shape;
    private DividerStyle divider;
    private IconStyle icon;
    private int textPadding;
    private String placeholderColor;
    private boolean strikeThrough;

    /** Corner radii of a rectangle, in the order GradientDrawable.setCornerRadii takes them. */
    public static class CornerRadii {
        /**
         * Eight values: the x and y radius of each corner, with corner k at indices 2k and 2k+1.
         */
        private final float[] radii = new float[8];

        /**
         * Corners are filled clockwise from top-left, as corners 0 to 3. Keys missing from the
         * object reach setCorner as empty strings, because optString returns "" for them.
         */
        public CornerRadii(JSONObject json) {
            setCorner(0, json.optString("topLeft"));
            setCorner(1, json.optString("topRight"));
            setCorner(2, json.optString("bottomRight"));
            setCorner(3, json.optString("bottomLeft"));
        }

        private void setCorner(int corner, String value) {
            // A bare number such as "12" or "1.5" gets "px" appended; "12dp" is passed unchanged.
            // Nothing here catches an exception from parseDimension, so it reaches the
            // constructor's caller.
            int radius = ViewUtils.parseDimension("radius", value.matches("[0-9.]+") ? value + "px" : value, 0);
            // Results of 0 or less are stored as 0. The x and y radius of each corner get the same
            // value.
            radii[corner * 2] = radius > 0 ? radius : 0;
            radii[corner * 2 + 1] = radius > 0 ? radius : 0;
        }

        public float[] getRadii() {
            return radii;
        }
    }

    /**
     * Uses the system display metrics, not the size of the current window, and reads them again on
     * every call.
     */
    private static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns -1 for a null or empty value and for any exception thrown while parsing. -1 is the
     * "not set" result the positional getters return. A bare or negative number gets "px"
     * appended, for example "-8" becomes "-8px". The given screen size is passed to parseDimension
     * as parentSize.
     */
    private static int toPixels(String key, String value, int parentSize) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return ViewUtils.parseDimension(key, value.matches("-?[0-9.]+") ? value + "px" : value, parentSize);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A Number is truncated toward zero, so 3.9 gives 3. A string is parsed as a double and then
     * cast, so "12.7" gives 12 and "-2.5" gives -2. Other types, and empty or unparseable strings,
     * give null.
     */
    private static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The value is trimmed before parsing. A string Color.parseColor rejects, or an empty one,
     * gives null instead of an exception.
     */
    private static Integer toColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    // shouldShowBackCover
    public void setShowBackCover(String showBackCover) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null and every other
        // string give false.
        this.showBackCover = Boolean.parseBoolean(showBackCover);
    }

    public boolean shouldShowBackCover() {
        return showBackCover;
    }

    // position
    public void setRequestedPosition(String requestedPosition) {
        this.requestedPosition = requestedPosition;
    }

    public String getRequestedPosition() {
        return requestedPosition;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

    // textTransform
    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    // hideCloseBtn
    public void setCloseButtonHidden(boolean closeButtonHidden) {
        this.closeButtonHidden = closeButtonHidden;
    }

    /**
     * Reads the stored flag inverted: the default false means a close button is shown.
     */
    public boolean hasCloseButton() {
        return !closeButtonHidden;
    }

    // hAlign
    public void setHorizontalAlign(String horizontalAlign) {
        // An empty string is stored as null, like in the other alignment setters that follow.
        this.horizontalAlign = TextUtils.isEmpty(horizontalAlign) ? null : horizontalAlign;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    // vAlign
    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = TextUtils.isEmpty(verticalAlign) ? null : verticalAlign;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    // hAlignAnchor
    public void setTranslateHorizontalAlign(String translateHorizontalAlign) {
        this.translateHorizontalAlign = TextUtils.isEmpty(translateHorizontalAlign) ? null : translateHorizontalAlign;
    }

    public String getTranslateHorizontalAlign() {
        return translateHorizontalAlign;
    }

    // vAlignAnchor
    public void setTranslateVerticalAlign(String translateVerticalAlign) {
        this.translateVerticalAlign = TextUtils.isEmpty(translateVerticalAlign) ? null : translateVerticalAlign;
    }

    public String getTranslateVerticalAlign() {
        return translateVerticalAlign;
    }

    // hAlignOffset
    public void setTranslateX(String translateX) {
        this.translateX = TextUtils.isEmpty(translateX) ? null : translateX;
    }

    public String getTranslateX() {
        return translateX;
    }

    // vAlignOffset
    public void setTranslateY(String translateY) {
        this.translateY = TextUtils.isEmpty(translateY) ? null : translateY;
    }

    public String getTranslateY() {
        return translateY;
    }

    // top, bottom, left, right: -1 when not set
    public void setTop(String top) {
        this.top = top;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    /**
     * -1 when unset or unparseable. Vertical edges resolve against the display height; left and
     * right below resolve against the width.
     */
    public int getTop() {
        return toPixels("top", top, screenHeight());
    }

    public int getBottom() {
        return toPixels("bottom", bottom, screenHeight());
    }

    public int getLeft() {
        return toPixels("left", left, screenWidth());
    }

    public int getRight() {
        return toPixels("right", right, screenWidth());
    }

    // opacity: null when not set
    public void setOpacity(Double opacity) {
        // Narrowed to float; null is kept to mean "not set".
        this.opacity = opacity != null ? opacity.floatValue() : null;
    }

    public Float getOpacity() {
        return opacity;
    }

    // x, y
    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    /**
     * An unset x or y gives 0, not the -1 the edge getters return. A value that is set but fails
     * to parse still gives -1 through toPixels.
     */
    public int getX() {
        return TextUtils.isEmpty(x) ? 0 : toPixels("x", x, screenWidth());
    }

    public int getY() {
        return TextUtils.isEmpty(y) ? 0 : toPixels("y", y, screenHeight());
    }

    // aspectRatio
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        // A stored 0 or negative ratio comes back as 1f, so a caller dividing by it never divides
        // by zero.
        return aspectRatio > 0 ? (float) aspectRatio : 1f;
    }

    // width
    public void setWidth(String width) {
        // null is stored as "", so getWidth and getHeight never return null.
        this.width = width != null ? width : "";
    }

    public String getWidth() {
        return width != null ? width : "";
    }

    // height
    public void setHeight(String height) {
        this.height = height != null ? height : "";
    }

    public String getHeight() {
        return height != null ? height : "";
    }

    // color (or mainColor)
    public void setTextColor(String textColor) {
        this.textColor = TextUtils.isEmpty(textColor) ? null : textColor;
    }

    public String getTextColor() {
        return textColor;
    }

    // backgroundColor
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Parsed again on each call. Returns null when the value is empty or not a color.
     */
    public Integer getBackgroundColor() {
        return toColor(backgroundColor);
    }

    /**
     * Returns the same value as getBackgroundColor; the shadow has no color of its own.
     */
    public Integer getResolvedShadowColor() {
        return toColor(backgroundColor);
    }

    // borderColor
    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    // borderWidth
    public void setBorderWidth(String borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getBorderWidth() {
        // Resolved with a parent size of 0. The -1 that marks a missing or bad value is clamped to
        // 0, as are negative widths.
        int value = toPixels("borderWidth", borderWidth, 0);
        return value > 0 ? value : 0;
    }

    // borderRadius
    public void setBorderRadius(String borderRadius) {
        this.borderRadius = borderRadius;
    }

    public int getBorderRadius() {
        int value = toPixels("borderRadius", borderRadius, 0);
        return value > 0 ? value : 0;
    }

    /**
     * The top padding is the resolved border radius, so it is 0 whenever the radius is unset.
     */
    public int getPaddingTop() {
        return getBorderRadius();
    }

    // cornerRadius
    public void setCornerRadii(JSONObject cornerRadius) {
        // A null argument clears any radii set before.
        this.cornerRadii = cornerRadius != null ? new CornerRadii(cornerRadius) : null;
    }

    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    // border
    public void setBorder(boolean border) {
        this.border = border;
    }

    /**
     * fontSize, in points ("14", "14px" or "14pt"). A size that is not a number throws when strict,
     * else it leaves the size at 0.
     */
    public void setFontSize(String size, boolean strict) {
        // Every "px" and "pt" in the trimmed value is removed before parsing, so " 12.5pt " parses
        // as 12.5 and "14px" as 14. A null size becomes "" and fails to parse. When not strict, a
        // failed parse overwrites any earlier size with 0.
        String value = size == null ? "" : size.trim().replace("px", "").replace("pt", "");
        try {
            this.fontSize = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            if (strict) {
                throw e;
            }
            this.fontSize = 0;
        }
    }

    public double getFontSize() {
        return fontSize;
    }

    // fontFamily
    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * Returns the value stored by setFontFamily.
     */
    public String getFontName() {
        return fontFamily;
    }

    // fontWeight
    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    // fontStyle
    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    // textDecoration
    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    // textAlignment
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getTextAlign() {
        // Defaults to "center" only when the value is null; an empty string is returned as is.
        return textAlign != null ? textAlign : "center";
    }

    // contentMode
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    // backcoverColor
    public void setBackcoverColor(String backcoverColor) {
        // An empty string is stored as null, as in the other color setters.
        this.backcoverColor = TextUtils.isEmpty(backcoverColor) ? null : backcoverColor;
    }

    public String getBackcoverColor() {
        return backcoverColor;
    }

    // backcoverOpacity
    public void setBackcoverOpacity(String backcoverOpacity) {
        this.backcoverOpacity = backcoverOpacity;
    }

    public String getBackcoverOpacity() {
        return backcoverOpacity;
    }

    /**
     * Returns the backcover opacity, the same value as getBackcoverOpacity.
     */
    public String getBackgroundOpacity() {
        return backcoverOpacity;
    }

    // gravity
    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public String getGravity() {
        return gravity;
    }

    // offsetX: null when not set
    public void setOffsetX(Object offsetX) {
        // Converted through toInteger, so 4.6 gives 4. "abc" gives null, which also clears an
        // earlier offset.
        this.offsetX = toInteger(offsetX);
    }

    public Integer getOffsetX() {
        return offsetX;
    }

    // offsetY: null when not set
    public void setOffsetY(Object offsetY) {
        this.offsetY = toInteger(offsetY);
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    // accessibilityLabel
    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    // accessibilityHint
    public void setAccessibilityHint(String accessibilityHint) {
        this.accessibilityHint = accessibilityHint;
    }

    public String getAccessibilityHint() {
        return accessibilityHint;
    }

    // shape
    public void setShape(ShapeStyle shape) {
        this.shape = shape;
    }

    public ShapeStyle getShape() {
        return shape;
    }

    // divider
    public void setDivider(DividerStyle divider) {
        this.divider = divider;
    }

    public DividerStyle getDivider() {
        return divider;
    }

    // icon
    public void setIconStyle(IconStyle icon) {
        this.icon = icon;
    }

    public IconStyle getIconStyle() {
        return icon;
    }

    // textPadding
    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
    }

    public int getTextPadding() {
        return textPadding;
    }

    // placeholderColor
    public void setPlaceholderColor(String placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public String getPlaceholderColor() {
        return placeholderColor;
    }

    // strikeThrough
    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }
}
