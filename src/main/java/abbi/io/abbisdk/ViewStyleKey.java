/*
 * Pairs each style JSON key with its default. A default may be null (no default), a String, a
 * Double, an Integer or a Boolean, so callers must check the type of defaultValue before using it.
 */
package abbi.io.abbisdk;

/**
 * The keys of a widget's "style" JSON object, each with the value used when the key is absent.
 */
public enum ViewStyleKey {
    SHOULD_SHOW_BACK_COVER("shouldShowBackCover", "false"),
    POSITION("position", null),
    TEXT_TRANSFORM("textTransform", null),
    HIDE_CLOSE_BTN("hideCloseBtn", "false"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),
    H_ALIGN_ANCHOR("hAlignAnchor", null),
    V_ALIGN_ANCHOR("vAlignAnchor", null),
    H_ALIGN_OFFSET("hAlignOffset", null),
    V_ALIGN_OFFSET("vAlignOffset", null),
    TOP("top", null),
    BOTTOM("bottom", null),
    LEFT("left", null),
    RIGHT("right", null),
    OPACITY("opacity", null),
    X("x", null),
    Y("y", null),
    ASPECT_RATIO("aspectRatio", 1.0d),
    /**
     * Width and height default to an empty string rather than null, so a lookup yields a value
     * even when the key is missing.
     */
    WIDTH("width", ""),
    HEIGHT("height", ""),
    COLOR("color", null),
    MAIN_COLOR("mainColor", null),
    BACKGROUND_COLOR("backgroundColor", null),
    BORDER_COLOR("borderColor", null),
    BORDER_WIDTH("borderWidth", "0"),
    BORDER_RADIUS("borderRadius", "0"),
    CORNER_RADIUS("cornerRadius", null),
    /**
     * This is a Boolean false, unlike SHOULD_SHOW_BACK_COVER and HIDE_CLOSE_BTN, whose defaults
     * are the string "false".
     */
    BORDER("border", false),
    FONT_SIZE("fontSize", "13"),
    FONT_FAMILY("fontFamily", null),
    FONT_WEIGHT("fontWeight", "none"),
    FONT_STYLE("fontStyle", "none"),
    TEXT_DECORATION("textDecoration", "none"),
    TEXT_ALIGNMENT("textAlignment", "center"),
    CONTENT_MODE("contentMode", "scale_to_fill"),
    BACKCOVER_COLOR("backcoverColor", null),
    /**
     * Kept as the string "0.5" rather than a number, like FONT_SIZE's "13".
     */
    BACKCOVER_OPACITY("backcoverOpacity", "0.5"),
    GRAVITY("gravity", null),
    OFFSET_X("offsetX", null),
    OFFSET_Y("offsetY", null),
    ACCESSIBILITY_LABEL("accessibilityLabel", null),
    ACCESSIBILITY_HINT("accessibilityHint", null),
    /**
     * This is an Integer 0, while BORDER_WIDTH and BORDER_RADIUS default to the string "0".
     */
    TEXT_PADDING("textPadding", 0),
    PLACEHOLDER_COLOR("placeholderColor", null),
    STRIKE_THROUGH("strikeThrough", false);

    public final String key;
    public final Object defaultValue;

    ViewStyleKey(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
