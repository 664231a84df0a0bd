/*
 * Builds an interactive form field from an input widget, picking the concrete view by its input
 * type: a free-text field, a vertical group of checkboxes, a vertical group of radio buttons, or a
 * rating input. Each branch parses the widget's style into ElementProperties, applies the shared
 * background styling, and copies the mandatory flag and CTA id. The two group types build each
 * child through PromotionViewFactory.createViewForElement and then cast it to the button type they
 * need. Every finished view is treated as a FormField: it gets its source widget and any
 * preselected value, and it is registered with the listener when the listener also accepts form
 * fields. Any exception is logged, and the method returns whatever view was set, which is null if
 * the failure came before a branch finished.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

public class FormWidgetFactory {
    /**
     * Expects element to be an InputWidget; any other type fails the cast, is logged, and yields
     * null. Unknown or missing input types match no case and also yield null.
     */
    public static View createFormWidget(Context context, WMPromotionObject promotionObject, Widget element, RelativeLayout.LayoutParams layoutParams, CtaButtonView.CtaListener ctaListener) {

        InputWidget inputWidget = (InputWidget) element;
        View formView = null;
        try {
            ElementProperties properties = ViewStyleParser.parseViewStyle(inputWidget.getStyle());
            // A null input type is switched as an empty string, because switching on a null String
            // throws; the empty string matches no case.
            switch (inputWidget.getInputType() != null ? inputWidget.getInputType() : "") {
                case "text": {
                    TextFieldView textView = new TextFieldView(context);
                    PromotionViewFactory.applyBackgroundStyle(textView, layoutParams, properties);
                    PromotionViewFactory.configureTextView(context, textView, inputWidget, properties, promotionObject, layoutParams, false, ctaListener);
                    textView.setEnabled(true);
                    textView.setCtaId(inputWidget.getCtaId());
                    if (!TextUtils.isEmpty(inputWidget.getPlaceholder())) {
                        textView.setHint(inputWidget.getPlaceholder());
                    }
                    if (!TextUtils.isEmpty(properties.getPlaceholderColor())) {
                        // Color.parseColor throws on text it cannot read, which ends in the catch
                        // below and returns null, since formView is not yet set.
                        textView.setHintTextColor(Color.parseColor(properties.getPlaceholderColor()));
                    }
                    textView.setMandatory(inputWidget.isMandatory());
                    formView = textView;
                }
                break;
                case "checkbox": {
                    CheckboxGroupView checkboxGroupView = new CheckboxGroupView(context);
                    checkboxGroupView.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory.applyBackgroundStyle(checkboxGroupView, layoutParams, properties);
                    for (Widget widget : inputWidget.getWidgets()) {
                        // Each child is built by the general element factory, sized from the
                        // group's own layout params, and must come back as an AppCompatCheckBox;
                        // any other view type throws a ClassCastException and the whole group is
                        // returned as null.
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) PromotionViewFactory.createViewForElement(context, promotionObject, widget, (RelativeLayout.LayoutParams) checkboxGroupView.getLayoutParams(), false, ctaListener);
                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
                        // Child margins are cleared so the boxes stack flush inside the vertical
                        // group.
                        relativeLayoutParams.setMargins(0, 0, 0, 0);
                        checkBox.setLayoutParams(relativeLayoutParams);
                        checkBox.setEnabled(true);
                        // Only the exact string "rtl" flips the box; any other direction keeps the
                        // default layout direction.
                        if (promotionObject.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(checkBox, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        ShapeStyle shapeStyle = properties.getShape();
                        if (shapeStyle != null) {
                            // Tint falls back to blue when checked and white when unchecked if the
                            // shape gives no color; for example a shape with only a checked color
                            // of "#00FF00" tints checked boxes green and unchecked ones white.
                            int positiveTextColor, negativeTextColor;
                            positiveTextColor = Color.BLUE;
                            negativeTextColor = Color.WHITE;
                            if (!TextUtils.isEmpty(shapeStyle.getCheckedColor())) {
                                positiveTextColor = Color.parseColor(shapeStyle.getCheckedColor());
                            }
                            if (!TextUtils.isEmpty(shapeStyle.getUncheckedColor())) {
                                negativeTextColor = Color.parseColor(shapeStyle.getUncheckedColor());
                            }
                            // ColorStateList picks the first state set that matches, so the
                            // negated checked state maps to the unchecked color and the plain
                            // checked state to the checked color; the colors array order must
                            // follow the state array.
                            checkBox.setSupportButtonTintList(new ColorStateList(
                                    new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}}, new int[]{negativeTextColor, positiveTextColor}));
                        }
                        checkboxGroupView.addCheckBox(checkBox);
                    }
                    checkboxGroupView.setMandatory(inputWidget.isMandatory());
                    checkboxGroupView.setCtaId(inputWidget.getCtaId());
                    formView = checkboxGroupView;
                }
                break;
                case "radio": {
                    RadioGroupView radioView = new RadioGroupView(context);
                    radioView.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory.applyBackgroundStyle(radioView, layoutParams, properties);
                    for (Widget widget : inputWidget.getWidgets()) {
                        // Same contract as the checkbox branch: each child must build to an
                        // AppCompatRadioButton or the cast fails and the group becomes null.
                        AppCompatRadioButton radioBox = (AppCompatRadioButton) PromotionViewFactory.createViewForElement(context, promotionObject, widget, (RelativeLayout.LayoutParams) radioView.getLayoutParams(), false, ctaListener);
                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) radioBox.getLayoutParams();
                        relativeLayoutParams.setMargins(0, 0, 0, 0);
                        radioBox.setLayoutParams(relativeLayoutParams);
                        radioBox.setEnabled(true);
                        if (promotionObject.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(radioBox, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        ShapeStyle shapeStyle = properties.getShape();
                        if (shapeStyle != null) {

                            int positiveTextColor, negativeTextColor;
                            positiveTextColor = Color.BLUE;
                            negativeTextColor = Color.WHITE;
                            if (!TextUtils.isEmpty(shapeStyle.getCheckedColor())) {
                                positiveTextColor = Color.parseColor(shapeStyle.getCheckedColor());
                            }
                            if (!TextUtils.isEmpty(shapeStyle.getUncheckedColor())) {
                                negativeTextColor = Color.parseColor(shapeStyle.getUncheckedColor());
                            }
                            radioBox.setSupportButtonTintList(new ColorStateList(
                                    new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}}, new int[]{negativeTextColor, positiveTextColor}));
                        }
                        radioView.addView(radioBox);
                    }
                    radioView.setMandatory(inputWidget.isMandatory());
                    radioView.setCtaId(inputWidget.getCtaId());
                    formView = radioView;
                }
                break;
                case "rate": {
                    TextInputView textInputView = new TextInputView(context);
                    PromotionViewFactory.applyBackgroundStyle(textInputView, layoutParams, properties);
                    // Width and height come from the style, passed to ViewUtils.parseDimension
                    // together with the view's current layout width and height, read after
                    // applyBackgroundStyle has run.
                    textInputView.configure(inputWidget.getRatingType(),
                            inputWidget.getMinOptions(),
                            inputWidget.getMaxOptions(),
                            ViewUtils.parseDimension("width", properties.getWidth(), textInputView.getLayoutParams().width),
                            ViewUtils.parseDimension("height", properties.getHeight(), textInputView.getLayoutParams().height),
                            properties);
                    textInputView.setMandatory(inputWidget.isMandatory());
                    textInputView.setCtaId(inputWidget.getCtaId());
                    formView = textInputView;
                }
                break;
            }
            if (formView != null) {
                // All four branches produce views that are cast to FormField here; this runs only
                // after a branch has completed.
                FormField formField = (FormField) formView;
                formField.setWidget(inputWidget);
                // A non-empty selected value from the widget is written into the field; an empty
                // or null value leaves the field untouched.
                if (!TextUtils.isEmpty(inputWidget.getSelectedValue())) {
                    formField.setValue(inputWidget.getSelectedValue());
                }
                // Registration happens only when the CTA listener also implements
                // FormFieldListener; otherwise the field is returned without being registered
                // anywhere.
                if (ctaListener instanceof FormFieldListener) {
                    ((FormFieldListener) ctaListener).addFormField(formField);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, so the caller must handle a null return.
            Logger.logError(ex.getMessage());
        }
        return formView;

    }
}
