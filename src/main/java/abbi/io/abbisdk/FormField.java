package abbi.io.abbisdk;

/**
 * An input of a survey (text field, check boxes, radio buttons, rating).
 */
public interface FormField {
    void setWidget(InputWidget widget);

    void setListener(FormFieldListener listener);

    void setValue(String value);

    String getValue();

    /** The input type, as in the widget's "inputType". */
    String getType();

    long getCtaId();

    /** False while the field is mandatory and not filled. */
    boolean isValid();
}
