/*
 * Turns campaign and widget descriptions into Android views laid over the host app.
 * createPromotionView picks the top-level view from the campaign's kind. createViewForElement maps
 * each widget's type string to a concrete view and styles it from ElementProperties parsed from
 * the widget's style. Shared helpers size and place each view against its parent's layout params
 * (applyElementPosition), paint its rounded background and border (applyBackgroundStyle), and set
 * font, gravity and text; bracketed text is looked up as a string resource (resolveText). Most
 * failures are caught and logged, so callers get null or a default look rather than an exception.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every helper can be called from any view builder
 * without setup.
 */
public class PromotionViewFactory {

    /**
     * Builds the view of a campaign, to lay over the current activity: a walkthrough step's balloon
     * (TooltipSpotlightView) or spotlight (PromotionView), a survey (SurveyView), a popup
     * (FramedPromotionView) or a launcher button; null for any other kind.
     */
    public static View createPromotionView(Context context, WMPromotionObject promotion, CtaButtonView.CtaListener listener) {
        try {
            // Top-level views get params the size of the whole display in pixels, and the same
            // params are passed down so children can position themselves against them.
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
            // The walkthrough check runs first, so a step campaign never reaches the survey, popup
            // or launcher branches below.
            if (promotion instanceof StepsPromotion) {
                PromotionStep2 step = ((StepsPromotion) promotion).getCurrentStep();
                // Only a current step that declares a tooltip gets the balloon view; a null
                // current step falls through to the spotlight view.
                if (step != null && step.hasTooltip()) {
                    return new TooltipSpotlightView(context, screenParams, promotion, listener);
                }
                return new PromotionView(context, screenParams, promotion, listener);
            }
            // Survey, popup and launcher are tested in that order, so a promotion that matches
            // several kinds gets the first matching view.
            if (promotion.getCls() == PromotionKinds.PromotionKind.SURVEY || promotion.isNativeSurvey()) {
                return new SurveyView(context, screenParams, promotion, listener);
            }
            if (promotion.isShoutout()) {
                return new FramedPromotionView(context, screenParams, promotion, listener, true);
            }
            if (promotion.isLauncher()) {
                return createLauncher(context, promotion, screenParams, listener);
            }
        } catch (Exception e) {
            // A failure while building is logged and ends in the same null return as an unknown
            // kind.
            Logger.printException(e);
        }
        return null;
    }

    /**
     * A launcher: its content at its last position, on a layer that lets the other touches through;
     * the user can drag it (DraggableTouchListener).
     */
    private static View createLauncher(Context context, WMPromotionObject promotion, RelativeLayout.LayoutParams screenParams, CtaButtonView.CtaListener listener) {
        LauncherPromotion launcher = (LauncherPromotion) promotion;
        JSONObject styleJson = launcher.getActiveComponentJson();
        // Without an active component JSON the style stays null, and PromotionContainer and the
        // drag listener both receive null properties.
        ElementProperties style = styleJson != null ? ViewStyleParser.parseViewStyle(styleJson) : null;
        RelativeLayout layer = new RelativeLayout(context);
        // The layer copies the screen-sized params so it spans the display, while the button sits
        // inside it at its own position.
        layer.setLayoutParams(new RelativeLayout.LayoutParams(screenParams));
        PromotionContainer button = new PromotionContainer(context, promotion, style, false, screenParams, listener);
        layer.addView(button);
        // A stored position of (0, 0) counts as none and the button keeps its default place;
        // otherwise both coordinates are converted by ViewUtils.percentToPixels along their own
        // axis.
        if (launcher.getX() > 0 || launcher.getY() > 0) {
            button.setX(ViewUtils.percentToPixels(launcher.getX(), "x"));
            button.setY(ViewUtils.percentToPixels(launcher.getY(), "y"));
        }
        button.setOnTouchListener(new DraggableTouchListener(context, promotion, button, listener, style));
        // The tag marks the button as one of this SDK's views, the same tag createViewForElement
        // puts on every view it returns.
        button.setTag("WALKME_VIEW");
        return layer;
    }

    /**
     * Builds one widget's view by switching on its type string: "img", "url", "rect", "text",
     * "btn", "checkbox-item", "radio-item", "group" and "input" each get a view, while "mask" and
     * unknown types give null. rlParams are the parent's layout params that sizes and positions
     * are measured against. Any exception is logged and yields null for the whole widget.
     */
    public static View createViewForElement(Context context, WMPromotionObject promotion, Widget comp, RelativeLayout.LayoutParams rlParams, boolean isPreview, CtaButtonView.CtaListener ctaListener) {
        try {

            View viewObj = null;
            // Parsed once and used by every branch; the branches call methods on it without null
            // checks.
            ElementProperties properties = ViewStyleParser.parseViewStyle(comp.getStyle());

            switch (comp.getType()) {
                case "img":

                    RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    String elementName = comp.getUrl();
                    String imgIcd = null;
                    // The description is set only when the style has a raw label; a translated
                    // label then replaces it, so a translation alone adds no description.
                    if (!TextUtils.isEmpty(properties.getAccessibilityLabel())) {
                        String accessibilityTxt = TranslationManager.getInstance().translate(comp.getTranslatableFields(), "accessibilityLabel");
                        if (TextUtils.isEmpty(accessibilityTxt)) {
                            accessibilityTxt = properties.getAccessibilityLabel();
                        }
                        imgIcd = accessibilityTxt;
                    }

                    // Names ending in "gif" try an animated view first; any failure resets viewObj
                    // to null so the static image path below takes over.
                    if (elementName.endsWith("gif")) {
                        try {

                            viewObj = new GifImageView(context, null, properties, elementName);
                            GifImageView gifView = (GifImageView) viewObj;
                            gifView.setLayoutParams(ivParams);
                            applyElementPosition(viewObj, ivParams, rlParams, properties);
                            if (properties != null) {
                                if (!TextUtils.isEmpty(imgIcd)) {
                                    gifView.setContentDescription(imgIcd);
                                    gifView.setFocusable(true);
                                }
                                gifView.setScaleType(properties.getScaleType());
                                gifView.setAlpha(properties.getOpacity() != null ? properties.getOpacity() : 1f);
                            }
                        } catch (Exception e) {
                            viewObj = null;
                            Logger.logError(e.getMessage());
                        }
                    }

                    if (viewObj == null) {
                        // Static images and failed GIFs go through the registry loader; the cast
                        // holds because createAndRegisterCtaView returns that type.
                        viewObj = createAndRegisterCtaView(context, ivParams, elementName, properties);
                        TransformedImageView imageView = (TransformedImageView) viewObj;
                        imageView.setScaleType(properties.getScaleType());
                        imageView.setAlpha(properties.getOpacity() != null ? properties.getOpacity() : 1f);
                        // applyElementPosition writes size and margins into ivParams, the same
                        // params object the view already holds.
                        applyElementPosition(viewObj, ivParams, rlParams, properties);
                        if (!TextUtils.isEmpty(imgIcd)) {
                            imageView.setContentDescription(imgIcd);
                            imageView.setFocusable(true);
                        }
                    }

                    break;

                case "url":
                    WMPromotionObject promo = promotion;
                    // For a walkthrough the web view gets the current step rather than the whole
                    // campaign, and the cast below needs that object to be a PromotionStep2.
                    if (promotion.isWalkthrough()) {
                        StepsPromotion walkthrough = (StepsPromotion) promotion;
                        promo = walkthrough.getCurrentStep();
                    }

                    viewObj = new PromotionWebView(context, (PromotionStep2) promo, properties, comp, ctaListener);
                    applyBackgroundStyle(viewObj, rlParams, properties);
                    break;
                case "rect":
                    viewObj = new CtaRelativeLayout(context);
                    applyBackgroundStyle(viewObj, rlParams, properties);
                    // A rectangle with an action becomes a tap target; the widget's getTime value
                    // is stored as its promotion id next to the action and its id.
                    if (!TextUtils.isEmpty(comp.getCta())) {
                        final String cta = comp.getCta();
                        final long clickId = comp.getCtaId();
                        final long promoId = comp.getTime();
                        CtaRelativeLayout ctaButton = (CtaRelativeLayout) viewObj;
                        ctaButton.setCta(cta);
                        ctaButton.setCtaId(clickId);
                        ctaButton.setPromotionId(promoId);

                        // Taps only reach code when a listener exists; without one the rectangle
                        // is a styled shape that merely holds its action.
                        if (ctaListener != null) {
                            viewObj.setClickable(true);
                            ctaButton.setCtaListener(ctaListener);
                            ctaButton.setAppAccessibilityEnabled(EventManager.getInstance().getAppData().isAccessibilityEnabled());
                        }

                        if (cta.equals("abbi://none")) {
                            ctaButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    // Submit targets register with a form listener via addCtaHost so the form can
                    // reach the view that submits it.
                    if (comp.getCta().equals("abbi://submit") && ctaListener instanceof FormFieldListener) {
                        ((FormFieldListener) ctaListener).addCtaHost((CtaHost) viewObj);
                    }

                    break;
                case "text":
                    TextView textView = new TextView(context);
                    configureTextView(context, textView, comp, properties, promotion, rlParams, isPreview, ctaListener);
                    viewObj = textView;

                    break;
                case "btn":
                    CtaButtonView button = new CtaButtonView(context, null, android.R.style.Holo_ButtonBar);
                    String buttonTxt = null;
                    // A translated text wins; the widget's raw text is the fallback.
                    String text = TranslationManager.getInstance().translate(comp.getTranslatableFields(), "text");
                    if (!TextUtils.isEmpty(text)) {
                        buttonTxt = text;
                    } else {
                        buttonTxt = comp.getText();
                    }
                    CharSequence txt = null;
                    // Rich text is built as spans and skips applyFont and bracket lookup; plain
                    // text gets the font and resolveText.
                    if (comp.getRichText() != null) {
                        txt = DeltaTextBuilder.buildSpannableFromDelta(comp.getRichText(), promotion.getPromotionId(), ctaListener);
                    } else {
                        applyFont(context, button, properties);
                        txt = resolveText(context, buttonTxt.trim());
                    }
                    button.setText(txt);

                    applyTextGravity(button, properties);

                    // A font size of 0 keeps the button's default text size.
                    if (properties.getFontSize() != 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.getScaledTextSize(properties.getFontSize()));
                    }

                    if (properties.getTextColor() != null) {
                        // Color.parseColor throws on an unparsable color, which reaches the outer
                        // handler and turns the whole button into a null result.
                        button.setTextColor(Color.parseColor((properties.getTextColor().trim())));
                    }

                    applyBackgroundStyle(button, rlParams, properties);
                    // An icon image is loaded into the button through the registry; its
                    // description joins the icon label, translated when a translation exists, with
                    // the button text, e.g. label "Info" and text "Next" give "Info Next".
                    if (properties.getIconStyle() != null && !TextUtils.isEmpty(properties.getIconStyle().getImageName())) {
                        button.setStyle(properties.getIconStyle());
                        elementName = properties.getIconStyle().getImageName();
                        ElementRegistry.getInstance().loadImage(elementName, button);
                        if (!TextUtils.isEmpty(properties.getIconStyle().getAccessibilityLabel())) {
                            String buttonDescription = properties.getIconStyle().getAccessibilityLabel();
                            String accessibilityTxt = TranslationManager.getInstance().translate(comp.getTranslatableFields(), "accessibilityLabel");
                            if (!TextUtils.isEmpty(accessibilityTxt)) {
                                buttonDescription = accessibilityTxt;
                            }
                            button.setContentDescription(buttonDescription + " " + resolveText(context, buttonTxt.trim()));
                        }

                    }

                    if (!TextUtils.isEmpty(comp.getCta())) {
                        final String cta = comp.getCta();
                        final long clickId = comp.getCtaId();
                        final long promoId = comp.getTime();

                        button.setCta(cta);
                        button.setCtaId(clickId);
                        button.setPromotionId(promoId);

                        // Without a listener the button stores its action but nothing receives its
                        // taps.
                        if (ctaListener != null) {
                            button.setCtaListener(ctaListener);
                        }
                    }
                    // Clearing the transformation method stops any all-caps transform from the
                    // button style, so the text keeps its own case.
                    button.setTransformationMethod(null);
                    // OR keeps the flags already set, such as underline from applyFont, and adds
                    // subpixel and anti-alias rendering.
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    button.setFocusable(true);
                    viewObj = button;

                    if (comp.getCta().equals("abbi://submit") && ctaListener instanceof FormFieldListener) {
                        ((FormFieldListener) ctaListener).addCtaHost((CtaHost) viewObj);
                    }
                    break;
                case "checkbox-item":
                    // The indicator is sized to half the font size converted to pixels; for
                    // example a font size of 16 at density 3 gives dpToPx(16) = 48 and a 24-pixel
                    // indicator. The int cast drops any fraction of the size first.
                    final double txtSize = properties.getFontSize();
                    viewObj = new AppCompatCheckBox(context);

                    configureTextView(context, (TextView) viewObj, comp, properties, promotion, rlParams, isPreview, ctaListener);
                    applyCheckIndicator(context, (CompoundButton) viewObj, android.R.attr.listChoiceIndicatorMultiple, ViewUtils.dpToPx((int) txtSize) / 2);
                    break;

                case "radio-item":
                    final double radioTxtSize = properties.getFontSize();
                    viewObj = new AppCompatRadioButton(context);

                    configureTextView(context, (TextView) viewObj, comp, properties, promotion, rlParams, isPreview, ctaListener);
                    applyCheckIndicator(context, (CompoundButton) viewObj, android.R.attr.listChoiceIndicatorSingle, ViewUtils.dpToPx((int) radioTxtSize) / 2);
                    break;

                case "group":
                    // Groups and form inputs are built by other factories, which get the same
                    // parent params and listener.
                    viewObj = ViewFactory.createView(context, promotion, comp, rlParams, ctaListener);
                    break;

                case "input":
                   viewObj = FormWidgetFactory.createFormWidget(context, promotion, comp, rlParams, ctaListener);
                   break;

                case "mask":
                    // A mask returns at once, so it gets no tag and no view.
                    return null;
            }

            if (viewObj != null) {
                // Every view this method returns carries the tag, which marks it as one of this
                // SDK's views.
                viewObj.setTag("WALKME_VIEW");
            }

            return viewObj;
        } catch (Exception e) {
            Logger.printException(e);
        }

        return null;
    }

    /**
     * Replaces a check box or radio button's indicator with the theme's system indicator, forced
     * to a square of sizePx pixels.
     */
    private static void applyCheckIndicator(Context context, CompoundButton button, int indicatorType, final int sizePx) {
        try {
            TypedValue outValue = new TypedValue();
            // The theme attribute resolves to a drawable resource id, which is then loaded from
            // the system resources, so it has to be a framework resource.
            context.getTheme().resolveAttribute(indicatorType, outValue, true);
            int drawableId = outValue.resourceId;
            Drawable drawable = null;
            // From Lollipop the drawable is loaded with the theme applied; older versions use the
            // overload without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = Resources.getSystem().getDrawable(drawableId, context.getTheme());

            } else {
                drawable = Resources.getSystem().getDrawable(outValue.resourceId);
            }

            if (drawable != null) {

                // Wrapping the drawable in a LayerDrawable lets its intrinsic size be overridden;
                // the button sizes its indicator from that size, so both sides report sizePx.
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable}) {
                    @Override
                    public int getIntrinsicHeight() {
                        return sizePx;
                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return sizePx;
                    }
                };
                button.setButtonDrawable(layerDrawable);
            }

        } catch (Exception e) {
            // On failure the message is logged and the button keeps its default indicator.
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Fills a TextView, check box or radio button from a widget. Rich text becomes clickable
     * spans; plain text gets font, translated text, size, color and a transparent default
     * background. Both paths then set the accessibility hint and the alignment.
     */
    public static void configureTextView(Context context, TextView textView, Widget comp, ElementProperties properties, WMPromotionObject promotion, RelativeLayout.LayoutParams rlParams, boolean isPreview, CtaButtonView.CtaListener ctaListener) {
        if (comp.getRichText() != null) {
            SpannableStringBuilder builder  = DeltaTextBuilder.buildSpannableFromDelta(comp.getRichText(), promotion.getPromotionId(), ctaListener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // These match-parent params are set first, but applyBackgroundStyle below replaces
            // them with wrap-content params sized by applyElementPosition.
            textView.setLayoutParams(params);
            textView.setText(builder);
            // LinkMovementMethod makes the clickable spans built from the delta respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            applyBackgroundStyle(textView, rlParams, properties);
        } else {
            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            // Multi-line text reserves five lines and shows at most ten.
            textView.setSingleLine(false);
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setEnabled(false);

            // Preview views do not take clicks; live views do.
            if (isPreview) {
                textView.setClickable(false);
            } else {
                textView.setClickable(true);
            }

            // The font name goes through applyFont first and is then tried as an asset file; if
            // that asset load throws, the typeface from applyFont stays.
            applyFont(context, textView, properties);

            String fontName = properties.getFontName();
            try {
                if (!TextUtils.isEmpty(fontName)) {
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
                }
            } catch (Exception e) {
                Logger.logInfo("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + e.getLocalizedMessage());
            }
            // A translated text wins; the raw text is the fallback before bracket lookup.
            String txt = TranslationManager.getInstance().translate(comp.getTranslatableFields(), "text");
            if (TextUtils.isEmpty(txt)) {
                txt = comp.getText();
            }
            textView.setText(resolveText(context, txt));

            // Unlike the button branch, the size is always set here, including a font size of 0.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.getScaledTextSize(properties.getFontSize()));
            String color = properties.getTextColor();
            // A color is applied only when longer than two characters, e.g. "#fff" is parsed while
            // "" or "#f" is skipped.
            if (color != null && color.length() > 2) {
                textView.setTextColor(Color.parseColor(properties.getTextColor()));
            }
            applyBackgroundStyle(textView, rlParams, properties);
            // Without a background color the view is made transparent, so the widget's default
            // background does not show.
            if (properties.getBackgroundColor() == null) {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // The hint comes from the style and is replaced by a translated hint when one exists.
        if (!TextUtils.isEmpty(properties.getAccessibilityHint())) {
            String hintTxt = properties.getAccessibilityHint();
            String accessibilityTxt = TranslationManager.getInstance().translate(comp.getTranslatableFields(), "accessibilityHint");
            if (!TextUtils.isEmpty(accessibilityTxt)) {
                hintTxt = accessibilityTxt;
            }
            textView.setHint(hintTxt);
        }

        applyTextGravity(textView, properties);
        // OR adds subpixel and anti-alias rendering on top of any underline flag set by applyFont.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Sets the typeface and its style. With no font name the typeface stays null, and
     * setTypeface(null, style) uses the default family in the requested style.
     */
    public static void applyFont(Context context, TextView textView, ElementProperties properties) {
        int fontStyle = Typeface.NORMAL;
        Typeface font = null;
        String fontName = properties.getFontName();
        try {
            if (!TextUtils.isEmpty(fontName)) {
                font = SdkInfo.getInstance().getTypeface(context, fontName);
                fontStyle = getFontStyleCode(properties);
            } else {
                fontStyle = getFontStyleCode(properties);
            }

            textView.setTypeface(font, fontStyle);
            String txtDecoration = properties.getTextDecoration();
            if ("underline".equals(txtDecoration)) {
                // setPaintFlags here replaces every flag with underline alone; callers that OR in
                // subpixel and anti-alias afterwards add those back.
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            // A failure is only logged, leaving whatever typeface the view already had.
            Logger.logInfo("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the key weight_style and accepts both orders, e.g. weight "bold" and style "italic"
     * give "bold_italic" and BOLD_ITALIC. Only "none" matches as the empty half, so a null part,
     * which becomes the string "null", gives "bold_null" and NORMAL.
     */
    private static int getFontStyleCode(ElementProperties properties) {
        int fontStyle;
        String fontKey = properties.getFontWeight() + "_" + properties.getFontStyle();
        switch (fontKey) {
            case "italic_bold":
            case "bold_italic":
                fontStyle = Typeface.BOLD_ITALIC;

                break;
            case "italic_none":
            case "none_italic":
                fontStyle = Typeface.ITALIC;
                break;

            case "bold_none":
            case "none_bold":
                fontStyle = Typeface.BOLD;
                break;

            default:
                fontStyle = Typeface.NORMAL;
        }
        return fontStyle;
    }

    /**
     * Paints a rectangle background with optional rounded corners, border and fill, then gives the
     * view fresh wrap-content params sized and placed by applyElementPosition against the parent's
     * params.
     */
    public static void applyBackgroundStyle(final View view, RelativeLayout.LayoutParams rlLayoutParams, ElementProperties properties) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // Per-corner radii take priority over the single border radius.
        if (properties.getCornerRadii() != null) {
            gradientDrawable.setCornerRadii(properties.getCornerRadii().getRadii());
        } else {
            gradientDrawable.setCornerRadius(properties.getBorderRadius() != 0 ? properties.getBorderRadius() : 0);
        }

        int strokeWidth = properties.getBorderWidth();
        // A border needs a positive width and a color; an unparsable color draws a white border
        // instead.
        if (strokeWidth > 0 && !TextUtils.isEmpty(properties.getBorderColor())) {
            try {
                gradientDrawable.setStroke(strokeWidth, Color.parseColor(properties.getBorderColor()));
            } catch (Exception e) {
                gradientDrawable.setStroke(strokeWidth, Color.WHITE);
            }
        }

        // The fill goes on the gradient, and the same color is set as a plain background before
        // the gradient drawable is set last.
        if (properties.getBackgroundColor() != null) {
            gradientDrawable.setColor(properties.getBackgroundColor());
            view.setBackgroundColor(properties.getBackgroundColor());
        }

        // These params replace any the view had, so sizes set before this call are lost.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        applyElementPosition(view, params, rlLayoutParams, properties);
        view.setLayoutParams(params);
        ViewUtils.setBackground(view, gradientDrawable);
    }


    /**
     * Computes width, height and margins into iv relative to the parent params rl. Explicit sizes
     * go through ViewUtils.parseDimension, "auto" derives one side from the other by the aspect
     * ratio, and sizes that are not positive fall back to the measured size. Position comes from x
     * and y, edge offsets, alignment keywords and translate offsets, and is stored as margins.
     */
    private static void applyElementPosition(View view, RelativeLayout.LayoutParams iv, RelativeLayout.LayoutParams rl, ElementProperties properties) {
        int height = 0, width = 0;
        int measuredWidth;
        int measuredHeight;
        try {
            // An "auto" width is the parsed height times the aspect ratio, e.g. a height of 200
            // pixels with ratio 1.5 gives 300; an "auto" height is the parsed width divided by it.
            if (properties.getWidth().equals("auto")) {
                width = (int) ((float) ViewUtils.parseDimension("height", properties.getHeight(), rl.height) * properties.getAspectRatio());
            } else {
                width = ViewUtils.parseDimension("width", properties.getWidth(), rl.width);
            }
            if (properties.getHeight().equals("auto")) {
                height = (int) ((float) ViewUtils.parseDimension("width", properties.getWidth(), rl.width) / properties.getAspectRatio());
            } else {
                height = ViewUtils.parseDimension("height", properties.getHeight(), rl.height);
            }

            // Measuring with no constraints gives the content size; if any step above throws, a
            // size not yet computed stays 0 and the view's current laid-out size is used instead.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredWidth = view.getMeasuredWidth();
            measuredHeight = view.getMeasuredHeight();

        } catch (Exception e) {
            // Fall back to the current view size
            measuredWidth = view.getWidth();
            measuredHeight = view.getHeight();
        }

        // A size of 0 or less falls back to the measured value, which also feeds the alignment
        // math below.
        if (width > 0) iv.width = width;
        else {
            iv.width = measuredWidth;
            width = measuredWidth;
        }

        if (height > 0) iv.height = height;
        else {
            iv.height = measuredHeight;
            height = measuredHeight;
        }

        int x = properties.getX();
        int y = properties.getY();
        // Edge offsets count only when 0 or more. With y = 0, a parent height of 1000, a view
        // height of 200 and bottom 20, y becomes 800 + 20 = 820; with y > 0 it becomes 1000 - y +
        // 20.
        if (properties.getBottom() >= 0) {
            if (y > 0) {
                y = (rl.height - y) + properties.getBottom();
            } else {
                y = (rl.height - height) + properties.getBottom();
            }
        }

        // A top offset replaces any y derived from bottom, and a left offset replaces x.
        if (properties.getTop() >= 0) {
            y = properties.getTop();
        }

        if (properties.getLeft() >= 0) {
            x = properties.getLeft();
        }

        // A right offset is measured from x, which may already be the left offset, e.g. parent
        // width 1080, x 100 and right 0 give x = 980.
        if (properties.getRight() >= 0) {
            x = (rl.width - x) + properties.getRight();
        }

        boolean translatedWidth = false, translatedHeight = false;

        // When all four translate values exist, placement starts from (0, 0) and the alignment and
        // translate offsets below decide it.
        if (properties.getTranslateVerticalAlign() != null && properties.getTranslateHorizontalAlign() != null && properties.getTranslateY() != null && properties.getTranslateX() != null) {
            // Fill entire space
            x = 0;
            y = 0;
        }

        // Start from checking Height
        if (height < rl.height) {

            // Vertical alignment applies only to a view shorter than its parent; the translate
            // keyword wins over the plain one.
            String vAlign = properties.getTranslateVerticalAlign() != null ? properties.getTranslateVerticalAlign() : properties.getVerticalAlign();
            if (vAlign != null) {
                translatedHeight = true;
                switch (vAlign) {
                    case "bottom":
                        y = (rl.height - height);
                        break;
                    case "middle":
                        // For example a parent height of 1000 and a view height of 200 put
                        // "middle" at y = 400, before the offset below is added.
                        y = (rl.height / 2) - (height / 2);
                        break;
                    case "top":
                        y = 0;
                        break;
                    default:
                        translatedHeight = false;
                        break;
                }

                // An unknown keyword keeps the y from above and adds no offset; a known one adds
                // the parsed translateY, or the plain y when no translate keyword is set.
                if (translatedHeight) {
                    y += properties.getTranslateVerticalAlign() != null ? ViewUtils.parseDimension(
                            "y",
                            properties.getTranslateY(),
                            rl.height) : properties.getY();
                }
            }
        }

        if (width < rl.width) {
            // Horizontal alignment mirrors the vertical case, for views narrower than their parent
            // only.
            String hAlign = properties.getTranslateHorizontalAlign() != null ? properties.getTranslateHorizontalAlign() : properties.getHorizontalAlign();
            if (hAlign != null) {
                translatedWidth = true;
                switch (hAlign) {
                    case "left":
                        x = 0;
                        break;
                    case "right":
                        x = (rl.width - width);
                        break;
                    case "center":
                        // For example a parent width of 1080 and a view width of 300 put "center"
                        // at x = 390.
                        x = (rl.width / 2) - (width / 2);
                        break;
                    default:
                        translatedWidth = false;
                        break;
                }

                if (translatedWidth) {
                    x += properties.getTranslateHorizontalAlign() != null ? ViewUtils.parseDimension(
                            "x",
                            properties.getTranslateX(),
                            rl.width) : properties.getX();
                }
            }
        }


        // fix position
        int left = (x > 0) ? x : 0;
        int top = (y > 0) ? y : 0;
        // Negative positions clamp to 0, and the right and bottom margins take the remaining
        // space, e.g. parent width 1080, view width 300 and x 390 give a right margin of 390. A
        // view as wide as its parent or wider gets a right margin of 0, while x 900 with that view
        // gives a margin of -120.
        int right = rl.width > iv.width ? (rl.width - iv.width) - ((x > 0) ? x : 0) : 0;
        int bottom = rl.height > iv.height ? (rl.height - iv.height) - ((y > 0) ? y : 0) : 0;
        iv.setMargins(left, top, right, bottom);
    }

    private static void applyTextGravity(TextView tvView, ElementProperties properties) {
        // A null view or null properties does nothing; the text alignment itself must not be null,
        // since a switch on a null string throws.
        if (tvView == null || properties == null) {
            return;
        }

        switch (properties.getTextAlign()) {
            case "left":
                // Edit fields get only horizontal gravity, while other text views are also
                // centered vertically.
                tvView.setGravity((tvView instanceof EditText) ? Gravity.LEFT : Gravity.LEFT | Gravity.CENTER_VERTICAL);

                // Left alignment pads only the left side with the text padding converted to
                // pixels, setting the other sides to 0.
                int padding = ViewUtils.dpToPx(properties.getTextPadding());
                tvView.setPadding(padding, 0, 0, 0);

                break;
            case "right":
                tvView.setGravity((tvView instanceof EditText) ? Gravity.RIGHT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                padding = ViewUtils.dpToPx(properties.getTextPadding());
                tvView.setPadding(0, 0, padding, 0);
                break;
            default:
                // Any other value, including "center", centers the text and leaves the padding as
                // it was.
                tvView.setGravity((tvView instanceof EditText) ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        }
    }

    /**
     * Creates the image view with its properties and params, then asks the registry to load the
     * named image into it.
     */
    private static TransformedImageView createAndRegisterCtaView(Context context, ViewGroup.LayoutParams layoutParams, String elementName, ElementProperties properties) {
        TransformedImageView imageView = new TransformedImageView(context, properties);
        imageView.setLayoutParams(layoutParams);
        ElementRegistry.getInstance().loadImage(elementName, imageView);
        return imageView;
    }

    /**
     * Returns a new bitmap larger by the border on each side, with the source clipped to a rounded
     * rectangle and an optional stroke around it. For example a 100x80 source with border 4 gives
     * a 108x88 result, the image drawn at (4, 4) to (104, 84). Null properties mean no border, a
     * radius of 0 and a result the size of the source.
     */
    public static Bitmap roundBitmapWithBorder(Bitmap bitmap, ElementProperties properties) {

        int border = 0;

        if (properties != null) {
            border = properties.getBorderWidth();
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + border * 2,
                bitmap.getHeight() + border * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(border, border, bitmap.getWidth() + border, bitmap.getHeight() + border);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        float radius = 0;
        if (properties != null) {
            radius = properties.getBorderRadius();
        }

        // The grey rounded rectangle serves only as a mask: SRC_IN keeps bitmap pixels where the
        // mask is opaque, so the grey never shows and corners outside the curve stay transparent.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);

        if (properties != null) {
            if (properties.getBorderWidth() > 0) {
                int strokeWidth = properties.getBorderWidth();
                Paint strokePaint = new Paint();
                strokePaint.setStrokeWidth(strokeWidth);
                // A border width without a color draws no stroke, though the result keeps the
                // extra border space.
                if (!TextUtils.isEmpty(properties.getBorderColor())) {
                    strokePaint.setColor(Color.parseColor(properties.getBorderColor()));
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setAntiAlias(true);

                    // The stroke is centered on its path, so the rectangle grows by half the
                    // border: with border 4 it spans 2 to 106, and a 4-pixel stroke covers 0 to 4
                    // and 104 to 108, exactly the border band. Integer division makes border 5
                    // grow by 2.
                    rectF.top -= border / 2;
                    rectF.left -= border / 2;
                    rectF.bottom += border / 2;
                    rectF.right += border / 2;

                    canvas.drawRoundRect(rectF, radius, radius, strokePaint);
                }
            }
        }

        return output;
    }

    /**
     * Builds an 80x80 pixel close icon aligned to the parent's right with 20 pixel top and right
     * margins, bound to the close action with action id -1 and the promotion's id. Any failure is
     * logged and returns null.
     */
    public static TransformedImageView createCloseButton(WMPromotionObject promotion, CtaButtonView.CtaListener ctaListener) {
        TransformedImageView button = null;
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 20;
            params.rightMargin = 20;
            params.width = 80;
            params.height = 80;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The icon uses the application context and passes null properties to the image view.
            button = createAndRegisterCtaView(ABBI.getInstance().getApplicationContext(), params, ImagePaths.xCloseIcon, null);
            button.setCta("abbi://close");
            button.setCtaId(-1L);
            button.setPromotionId(promotion.getPromotionId());
            button.setContentDescription("close");
            button.setAppAccessibilityEnabled(EventManager.getInstance().getAppData().isAccessibilityEnabled());
            // The action is always stored, but the icon takes taps only when a listener is given.
            if (ctaListener != null) {
                button.setClickable(true);
                button.setCtaListener(ctaListener);
            }
            button.setTag("WALKME_VIEW");
        } catch (Exception e) {
            button = null;
            Logger.logError("Failed creating 'X' button. message: %s. promotion: %s. ", e.getMessage(), promotion.toString());
        }

        return button;
    }

    public static String resolveText(Context context, String text) {
        //NOTE: This function could be used for multi language mechanics. If the text is surrounded with square brackets it is
        // considered as the key of a string resource. Example of such text could be: [SOME_TEXT]
        // Text like [SOME_TEXT] is resolved by looking up the id of the string resource by its name,
        // for example look for SOME_TEXT string in the R file => "<string name="SOME_TEXT">Some Text</string>"
        // the returned text is the string attribute value such as "Some Text"
        String resolvedText = text;
        try {
            // Every bracket in the text is removed, not only the outer pair, e.g. "[A[B]]" becomes
            // "AB".
            if (resolvedText.startsWith("[") && resolvedText.endsWith("]")) {
                resolvedText = resolvedText.replace("[", "");
                resolvedText = resolvedText.replace("]", "");

                Resources res = context.getResources();

                int textResId = res.getIdentifier(resolvedText, "string", context.getPackageName());
                // A missing resource or an empty string leaves the stripped name, e.g. "[NOPE]"
                // returns "NOPE".
                if (textResId > 0) {
                    String translation = res.getString(textResId);
                    if (!"".equals(translation)) {
                        resolvedText = translation;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including null text, is logged and turns the result into an empty
            // string.
            Logger.logError("txt: %s. error: %s", resolvedText, e.getMessage());
            resolvedText = "";
        }
        return resolvedText;
    }
}
