/*
 * Turns a widget's style JSON into an ElementProperties object that the view factories read for
 * layout, color, text and shape settings. Most keys are looked up through ViewStyleKey, each with
 * its declared default, so absent keys still produce a value, while opacity, shape, divider and
 * icon are set only when present. Text color and font size use two-step lookups with fallbacks.
 * Any exception stops parsing and is logged, but the partly filled object is still returned, so
 * callers never get null. A null styleJson yields an object with none of these fields set.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class ViewStyleParser {


    public static ElementProperties parseViewStyle(JSONObject styleJson) {

        ElementProperties elementProperties = new ElementProperties();
        try {
            // Each default is cast to the type the setter expects; a ViewStyleKey default of
            // another type throws ClassCastException, which aborts the rest of the parse.
            elementProperties.setShowBackCover(styleJson.optString(ViewStyleKey.SHOULD_SHOW_BACK_COVER.key, (String) ViewStyleKey.SHOULD_SHOW_BACK_COVER.defaultValue));
            elementProperties.setRequestedPosition(styleJson.optString(ViewStyleKey.POSITION.key, (String) ViewStyleKey.POSITION.defaultValue));
            elementProperties.setTextTransform(styleJson.optString(ViewStyleKey.TEXT_TRANSFORM.key, (String) ViewStyleKey.TEXT_TRANSFORM.defaultValue));
            // Boolean.valueOf yields true only for "true" in any letter case; "1" or "yes" read as
            // false.
            elementProperties.setCloseButtonHidden(Boolean.valueOf(styleJson.optString(ViewStyleKey.HIDE_CLOSE_BTN.key, (String) ViewStyleKey.HIDE_CLOSE_BTN.defaultValue)).booleanValue());
            elementProperties.setHorizontalAlign(styleJson.optString(ViewStyleKey.H_ALIGN.key, (String) ViewStyleKey.H_ALIGN.defaultValue));
            elementProperties.setVerticalAlign(styleJson.optString(ViewStyleKey.V_ALIGN.key, (String) ViewStyleKey.V_ALIGN.defaultValue));
            elementProperties.setTranslateHorizontalAlign(styleJson.optString(ViewStyleKey.H_ALIGN_ANCHOR.key, (String) ViewStyleKey.H_ALIGN_ANCHOR.defaultValue));
            elementProperties.setTranslateVerticalAlign(styleJson.optString(ViewStyleKey.V_ALIGN_ANCHOR.key, (String) ViewStyleKey.V_ALIGN_ANCHOR.defaultValue));
            elementProperties.setTranslateX(styleJson.optString(ViewStyleKey.H_ALIGN_OFFSET.key, (String) ViewStyleKey.H_ALIGN_OFFSET.defaultValue));
            elementProperties.setTranslateY(styleJson.optString(ViewStyleKey.V_ALIGN_OFFSET.key, (String) ViewStyleKey.V_ALIGN_OFFSET.defaultValue));

            elementProperties.setTop(styleJson.optString(ViewStyleKey.TOP.key, (String) ViewStyleKey.TOP.defaultValue));
            elementProperties.setBottom(styleJson.optString(ViewStyleKey.BOTTOM.key, (String) ViewStyleKey.BOTTOM.defaultValue));
            elementProperties.setLeft(styleJson.optString(ViewStyleKey.LEFT.key, (String) ViewStyleKey.LEFT.defaultValue));
            elementProperties.setRight(styleJson.optString(ViewStyleKey.RIGHT.key, (String) ViewStyleKey.RIGHT.defaultValue));
            // Opacity is left unset when the key is absent; a present but non-numeric value reads
            // as NaN from optDouble.
            if (styleJson.has(ViewStyleKey.OPACITY.key)) {
                elementProperties.setOpacity(Double.valueOf(styleJson.optDouble(ViewStyleKey.OPACITY.key)));
            }
            elementProperties.setX(styleJson.optString(ViewStyleKey.X.key, (String) ViewStyleKey.X.defaultValue));
            elementProperties.setY(styleJson.optString(ViewStyleKey.Y.key, (String) ViewStyleKey.Y.defaultValue));
            elementProperties.setAspectRatio(styleJson.optDouble(ViewStyleKey.ASPECT_RATIO.key, ((Double) ViewStyleKey.ASPECT_RATIO.defaultValue).doubleValue()));
            elementProperties.setWidth(styleJson.optString(ViewStyleKey.WIDTH.key, (String) ViewStyleKey.WIDTH.defaultValue));
            elementProperties.setHeight(styleJson.optString(ViewStyleKey.HEIGHT.key, (String) ViewStyleKey.HEIGHT.defaultValue));

            // The fallback here is the same key, so this gives the COLOR value or an empty string.
            // Only when that is empty is MAIN_COLOR tried, itself falling back to COLOR, which by
            // then is known to be empty. For example, with only MAIN_COLOR present its value is
            // used; with neither key present, the text color is "".
            String mainColor = styleJson.optString(ViewStyleKey.COLOR.key, styleJson.optString(ViewStyleKey.COLOR.key));
            if (mainColor == null || "".equals(mainColor)) {
                mainColor = styleJson.optString(ViewStyleKey.MAIN_COLOR.key, styleJson.optString(ViewStyleKey.COLOR.key));
            }
            elementProperties.setTextColor(mainColor);

            elementProperties.setBackgroundColor(styleJson.optString(ViewStyleKey.BACKGROUND_COLOR.key, (String) ViewStyleKey.BACKGROUND_COLOR.defaultValue));
            elementProperties.setBorderColor(styleJson.optString(ViewStyleKey.BORDER_COLOR.key, (String) ViewStyleKey.BORDER_COLOR.defaultValue));
            elementProperties.setBorderWidth(styleJson.optString(ViewStyleKey.BORDER_WIDTH.key, (String) ViewStyleKey.BORDER_WIDTH.defaultValue));
            elementProperties.setBorderRadius(styleJson.optString(ViewStyleKey.BORDER_RADIUS.key, (String) ViewStyleKey.BORDER_RADIUS.defaultValue));
            elementProperties.setCornerRadii(styleJson.optJSONObject(ViewStyleKey.CORNER_RADIUS.key));
            elementProperties.setBorder(styleJson.optBoolean(ViewStyleKey.BORDER.key, ((Boolean) ViewStyleKey.BORDER.defaultValue).booleanValue()));
            // The literal "font_size" key wins over the ViewStyleKey font size key whenever it has
            // a non-empty value.
            String textSize = styleJson.optString("font_size"); // Configure the font size.
            if (textSize == null || "".equals(textSize)) {
                textSize = styleJson.optString(ViewStyleKey.FONT_SIZE.key, (String) ViewStyleKey.FONT_SIZE.defaultValue);
            }
            try {
                // If setFontSize throws for the given text, size 13 is used instead.
                elementProperties.setFontSize(textSize, true);
            } catch (Exception e) {
                elementProperties.setFontSize("13", true);
            }
            elementProperties.setFontFamily(styleJson.optString(ViewStyleKey.FONT_FAMILY.key, (String) ViewStyleKey.FONT_FAMILY.defaultValue));
            elementProperties.setFontWeight(styleJson.optString(ViewStyleKey.FONT_WEIGHT.key, (String) ViewStyleKey.FONT_WEIGHT.defaultValue));
            elementProperties.setFontStyle(styleJson.optString(ViewStyleKey.FONT_STYLE.key, (String) ViewStyleKey.FONT_STYLE.defaultValue));
            elementProperties.setTextDecoration(styleJson.optString(ViewStyleKey.TEXT_DECORATION.key, (String) ViewStyleKey.TEXT_DECORATION.defaultValue));
            elementProperties.setTextAlign(styleJson.optString(ViewStyleKey.TEXT_ALIGNMENT.key, (String) ViewStyleKey.TEXT_ALIGNMENT.defaultValue));
            elementProperties.setScaleType(toScaleType(styleJson.optString(ViewStyleKey.CONTENT_MODE.key, (String) ViewStyleKey.CONTENT_MODE.defaultValue)));
            elementProperties.setBackcoverColor(styleJson.optString(ViewStyleKey.BACKCOVER_COLOR.key, (String) ViewStyleKey.BACKCOVER_COLOR.defaultValue));
            elementProperties.setBackcoverOpacity(styleJson.optString(ViewStyleKey.BACKCOVER_OPACITY.key, (String) ViewStyleKey.BACKCOVER_OPACITY.defaultValue));
            elementProperties.setGravity(styleJson.optString(ViewStyleKey.GRAVITY.key, (String) ViewStyleKey.GRAVITY.defaultValue));
            // isNull is true both for a missing key and for JSON null, so each offset is either
            // null or the raw stored value, number or string, for later code to interpret.
            elementProperties.setOffsetX(styleJson.isNull(ViewStyleKey.OFFSET_X.key) ? null : styleJson.opt(ViewStyleKey.OFFSET_X.key));
            elementProperties.setOffsetY(styleJson.isNull(ViewStyleKey.OFFSET_Y.key) ? null : styleJson.opt(ViewStyleKey.OFFSET_Y.key));
            elementProperties.setAccessibilityLabel(styleJson.optString(ViewStyleKey.ACCESSIBILITY_LABEL.key, (String) ViewStyleKey.ACCESSIBILITY_LABEL.defaultValue));
            elementProperties.setAccessibilityHint(styleJson.optString(ViewStyleKey.ACCESSIBILITY_HINT.key, (String) ViewStyleKey.ACCESSIBILITY_HINT.defaultValue));

            // These nested objects are wrapped only when present; FormWidgetFactory checks
            // getShape for null to decide whether to tint checkboxes and radio buttons.
            if (styleJson.optJSONObject("shape") != null) {
                elementProperties.setShape(new ShapeStyle(styleJson.optJSONObject("shape")));
            }
            if (styleJson.optJSONObject("divider") != null) {
                elementProperties.setDivider(new DividerStyle(styleJson.optJSONObject("divider")));
            }
            if (styleJson.optJSONObject("icon") != null) {
                elementProperties.setIconStyle(new IconStyle(styleJson.optJSONObject("icon")));
            }
            // The TEXT_PADDING default must be an Integer for this cast to succeed.
            elementProperties.setTextPadding(styleJson.optInt(ViewStyleKey.TEXT_PADDING.key, ((Integer) ViewStyleKey.TEXT_PADDING.defaultValue).intValue()));
            elementProperties.setPlaceholderColor(styleJson.optString(ViewStyleKey.PLACEHOLDER_COLOR.key, (String) ViewStyleKey.PLACEHOLDER_COLOR.defaultValue));
            // Strike-through is false when the key is absent, since no default is passed.
            elementProperties.setStrikeThrough(styleJson.optBoolean(ViewStyleKey.STRIKE_THROUGH.key));
        } catch (Exception e) {
            // Fields set before a failure keep their parsed values; those after it keep whatever a
            // new ElementProperties starts with.
            Logger.logError("Could not parse view style : " + e.getLocalizedMessage());
        }
        return elementProperties;
    }

    /**
     * Maps a content mode name to an ImageView scale type; "scale_aspect_fill", for example,
     * becomes CENTER_CROP. Empty, null and unrecognized names all give FIT_XY, the same result as
     * "scale_to_fill".
     */
    private static ImageView.ScaleType toScaleType(String contentMode) {
        if (!TextUtils.isEmpty(contentMode)) {
            switch (contentMode) {
                case "center":
                    return ImageView.ScaleType.CENTER;
                case "scale_aspect_fit":
                    return ImageView.ScaleType.CENTER_INSIDE;
                case "scale_aspect_fill":
                    return ImageView.ScaleType.CENTER_CROP;
                case "scale_to_fill":
                    return ImageView.ScaleType.FIT_XY;
                default:
                    return ImageView.ScaleType.FIT_XY;
            }
        } else {
            return ImageView.ScaleType.FIT_XY;
        }
    }

}
