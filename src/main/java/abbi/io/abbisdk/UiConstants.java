/*
 * Holds shared styling values as public static fields: a version string, pixel spacings converted
 * once at class initialization through ViewUtils2.dpToPx, a font size, hex colour strings and two
 * final integers.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

/**
 * Shared styling and constants.
 */
public class UiConstants {

    public static String sdkVersion = "1.3.0";
    /**
     * Spacings of 4, 8 and 16 dp are converted when the class initializes. The conversion uses
     * whatever ViewUtils2.dpToPx gives at that moment and is not redone later.
     */
    public static int spacingSmall = ViewUtils2.dpToPx(4);
    public static int spacingMedium = ViewUtils2.dpToPx(8);
    public static int spacingLarge = ViewUtils2.dpToPx(16);
    public static int fontSize = 15;
    /**
     * Colour strings are hex, either #RRGGBB or, with eight digits, #AARRGGBB with alpha first.
     * For example, shadowColor "#82333333" has alpha 0x82 = 130 of 255.
     */
    public static String primaryColor = "#338FFC";
    public static String accentColor = "#d64518";
    public static String textColor = "#222222";
    public static String hintColor = "#c0c6d5";
    public static String secondaryTextColor = "#888888";
    public static String dangerColor = "#EF5350";
    /**
     * overlayColor is already a packed ARGB int: black with alpha 200 of 255. Unlike the colour
     * strings, it is final.
     */
    public static final int overlayColor = Color.argb(200, 0, 0, 0);
    public static String successColor = "#FF00B768";
    public static String mutedRoseColor = "#be6e96";
    public static String pinkColor = "#FFFF76A7";
    public static String lightGrayColor = "#E5E5E5";
    public static String blueDarkColor = "#FF0062D8";
    public static String blueColor = "#FF0084FF";
    public static String borderColor = "#cccccc";
    public static String linkColor = "#FF0078FF";
    public static String shadowColor = "#82333333";
    public static String darkGrayColor = "#FF333333";
    public static String dimColor = "#4D000000";
    public static String lightOverlayColor = "#f0ffffff";
    public static String alertPinkColor = "#ff0960";
    public static String charcoalColor = "#FF3B3B3B";
    public static String mediumGrayColor = "#FF939393";
    public static String grayColor = "#969696";
    public static String softPinkColor = "#FF7BB0";
    public static String yellowColor = "#FFEF00";
    public static String greenColor = "#FF1CD986";
    public static String deepBlueColor = "#0006ee";
    public static String plumColor = "#FF6B0B3E";
    public static String whiteColor = "#FFFFFF";
    public static String goldColor = "#FFE235";
    public static String blackGrayColor = "#313131";
    public static String royalBlueColor = "#FF0058CB";
    public static final int alertDialogTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;
}
