/*
 * A form field built on an EditText. Each text change copies the text into the attached
 * InputWidget and notifies the FormFieldListener, so both see every edit. Validity depends only on
 * the mandatory flag and the trimmed text. The type comes from the widget, falling back to "text"
 * when no widget is set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The free-text input of a survey.
 */
public class TextFieldView extends AppCompatEditText implements FormField {
    private long ctaId;
    private boolean mandatory;
    private InputWidget widget;
    private FormFieldListener listener;

    public TextFieldView(Context context) {
        super(context);
        // Registered once in the constructor. setValue also fires it through setText, so values
        // set in code reach the widget and the listener too.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (widget != null) {
                    widget.setSelectedValue(s.toString());
                }
                if (listener != null) {
                    listener.onFormFieldChanged(TextFieldView.this);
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
        setText(value);
    }

    @Override
    public String getValue() {
        // Never returns null, which lets isValid call trim without a check.
        return getText() != null ? getText().toString() : "";
    }

    @Override
    public String getType() {
        return widget != null ? widget.getInputType() : "text";
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        // Whitespace-only text fails a mandatory field; a field that is not mandatory is always
        // valid.
        return !mandatory || !TextUtils.isEmpty(getValue().trim());
    }
}
