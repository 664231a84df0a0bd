/*
 * A RadioGroup used as a survey FormField. Checks arrive from a tap or from setValue through
 * check(), and all of them pass through the one OnCheckedChangeListener. That listener copies the
 * value into the bound InputWidget, then reports the deselected and selected option indices and
 * the change to the FormFieldListener. previousIndex is the state that links one check to the
 * next.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The single-choice input of a survey: its value is the text of the checked button.
 */
public class RadioGroupView extends RadioGroup implements FormField {
    private long ctaId;
    private boolean mandatory;
    /**
     * Index of the last checked child, or -1 before any check, so the first check reports no
     * deselection.
     */
    private int previousIndex = -1;
    private InputWidget widget;
    private FormFieldListener listener;

    public RadioGroupView(Context context) {
        super(context);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When the check is cleared, or the checked id is not a direct child, indexOfChild
                // yields -1 and no selection is reported. For example, with 3 buttons and button 0
                // checked, tapping button 2 sends onOptionDeselected(0, null, 3), then
                // onOptionSelected(2, null, 3).
                int index = indexOfChild(findViewById(checkedId));
                if (widget != null) {
                    widget.setSelectedValue(getValue());
                }
                if (listener != null) {
                    if (previousIndex >= 0) {
                        listener.onOptionDeselected(previousIndex, null, getChildCount());
                    }
                    if (index >= 0) {
                        listener.onOptionSelected(index, null, getChildCount());
                    }
                    listener.onFormFieldChanged(RadioGroupView.this);
                }
                // Updated even without a listener, so a listener set later still gets the right
                // deselected index.
                previousIndex = index;
            }
        });
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = widget;
    }

    @Override
    public void setListener(FormFieldListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(String value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Matches on the button's exact text, the same text getValue returns. A value with no
            // match leaves the current check as it is.
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(value)) {
                check(child.getId());
                return;
            }
        }
    }

    @Override
    public String getValue() {
        View checked = findViewById(getCheckedRadioButtonId());
        // Empty string when no button is checked.
        return checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : "";
    }

    @Override
    public String getType() {
        return widget != null ? widget.getInputType() : "radio";
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        // An optional field is always valid; a mandatory one needs some button checked.
        return !mandatory || getCheckedRadioButtonId() != View.NO_ID;
    }
}
