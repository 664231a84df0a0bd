/*
 * Holds the check boxes of one multiple-choice question, in the order they were added. Each check
 * change is pushed to the bound widget as the new joined value, and reported to the form listener
 * as an option event followed by a field change. The value is the checked boxes' texts joined by
 * commas. setValue checks exactly the boxes whose text appears in a comma-split string. Validity
 * counts the checked boxes against the widget's minimum and maximum.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The multiple-choice input of a survey: its value is the texts of the checked boxes, comma separated.
 */
public class CheckboxGroupView extends LinearLayout implements FormField {
    private final List<AppCompatCheckBox> checkBoxes = new ArrayList<>();
    private long ctaId;
    private boolean mandatory;
    private InputWidget widget;
    private FormFieldListener listener;

    public CheckboxGroupView(Context context) {
        super(context);
    }

    public void addCheckBox(final AppCompatCheckBox checkBox) {
        // The index is taken before adding, so it is the box's position: the first box gets 0.
        final int index = checkBoxes.size();
        checkBoxes.add(checkBox);
        addView(checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The widget gets the whole joined value after every change, not just the changed
                // box.
                if (widget != null) {
                    widget.setSelectedValue(getValue());
                }
                if (listener != null) {
                    if (isChecked) {
                        // The total is the box count at the time of the change, so boxes added
                        // later are counted.
                        listener.onOptionSelected(index, null, checkBoxes.size());
                    } else {
                        listener.onOptionDeselected(index, null, checkBoxes.size());
                    }
                    listener.onFormFieldChanged(CheckboxGroupView.this);
                }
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
        // The value is split on commas without trimming, so in "A, B" the second text is " B" and
        // does not check a box labelled "B". Calling setChecked fires the change listener for each
        // box whose state actually changes.
        List<String> selected = value != null ? Arrays.asList(value.split(",")) : new ArrayList<String>();
        for (AppCompatCheckBox checkBox : checkBoxes) {
            checkBox.setChecked(selected.contains(checkBox.getText().toString()));
        }
    }

    @Override
    public String getValue() {
        List<String> selected = new ArrayList<>();
        for (AppCompatCheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                selected.add(checkBox.getText().toString());
            }
        }
        // Texts follow adding order; no checked box gives an empty string.
        return TextUtils.join(",", selected);
    }

    @Override
    public String getType() {
        // Falls back to "checkbox" until a widget is set.
        return widget != null ? widget.getInputType() : "checkbox";
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    /** Valid when at least the widget's minimum (one, if mandatory) and at most its maximum are checked. */
    @Override
    public boolean isValid() {
        int checked = 0;
        for (AppCompatCheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                checked++;
            }
        }
        // With no widget, both limits are 0, meaning no minimum and no maximum.
        int min = widget != null ? widget.getMinOptions() : 0;
        int max = widget != null ? widget.getMaxOptions() : 0;
        if (mandatory && min < 1) {
            min = 1;
        }
        // A max of zero or less means no upper bound. Example: mandatory, min 0 and max 2 makes
        // the min 1, so 1 or 2 checked is valid and 0 or 3 is not.
        return checked >= min && (max <= 0 || checked <= max);
    }
}
