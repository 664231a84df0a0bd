package abbi.io.abbisdk;

/**
 * The campaign view holding a survey form: it collects the form's fields and the views submitting them.
 */
public interface FormFieldListener extends CtaButton.CtaListener {
    void addCtaHost(CtaHost host);

    void addFormField(FormField field);

    void onFormFieldChanged(FormField field);
}
