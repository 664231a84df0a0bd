/*
 * Drives a contact-us screen. It loads contact phone details and subject options, and it sends a
 * message to the admin through WebCalls. Every reply returns through the IWebResponse callbacks,
 * tagged with the request code given at the call: 1 for contact info, 2 for send, 3 for subjects.
 * validationForm records whether each field is valid, and sending is blocked while any entry is
 * false. The loading dialog is hidden in both the success and failure callbacks.
 */
package com.meldelia.ui.contactus

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.CommonResponse
import com.meldelia.model.ContactSubjects
import com.meldelia.model.ContactUsModel
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ContactUsPresenter(val contactUsView: ContactUsView, val mLoadingDialog: LoadingDialog) : IWebResponse {
    var webApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
    /**
     * Maps a field key to its validity. Keys never written do not block sending, which is why
     * applyDefaultValidation seeds them.
     */
    var validationForm = HashMap<Int, Boolean>()

    /**
     * The body is cast to the model matching the request code, so the code passed to WebCalls must
     * match the branch here.
     */
    override fun onSuccessResponse(body: Any, type: Int) {
        if (type == 1) {
            val contactUsModel = body as ContactUsModel
            if ("1" == contactUsModel.success) {
                // Both lists empty shows an error with flag 1. Empty emails alone shows a notice
                // with flag 0 and still lists phones. Only the phone list ever reaches the view.
                if (contactUsModel.result.contact_emails.isEmpty() && contactUsModel.result.contact_phone.isEmpty()) {
                    contactUsView.showErrorLayout("Contact details currently unavailable", 1)
                } else {
                    if (contactUsModel.result.contact_emails.isEmpty()) {
                        contactUsView.showErrorLayout("Only Telephonic Communication available", 0)
                        contactUsView.readContactSuccess(contactUsModel.result.contact_phone)
                    } else {
                        contactUsView.readContactSuccess(contactUsModel.result.contact_phone)

                    }
                }
            } else {
                contactUsView.errorMessage(contactUsModel.message)
            }

        } else if (type == 2) {
            val commonResponse = body as CommonResponse
            if ("1" == commonResponse.success) {
                contactUsView.sendMailResponseMessage(commonResponse.message)
            } else {
                contactUsView.errorMessage(commonResponse.message)
            }

        } else if (type == 3) {
            val contactSubjects = body as ContactSubjects
            // Options are shown only when success is "1", subject_type is 1 and the list is
            // non-empty. Otherwise the view falls back to a free-text subject field.
            if ("1" == contactSubjects.success && contactSubjects.result.subject_type == 1 && !contactSubjects.result.subject_options.isEmpty()) {
                contactUsView.populateContactSubjects(contactSubjects.result.subject_options)
            } else {
                contactUsView.showSubjectField()
            }
            contactSubjects.result.subject_options

        }
        // This runs for every code, including 3, whose request never showed the dialog.
        mLoadingDialog.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        contactUsView.errorMessage(errorMessage)
        mLoadingDialog.hide()
    }

    /**
     * Call this before any validation so that untouched fields 0 and 1 count as invalid and block
     * sending.
     */
    fun applyDefaultValidation() {
        validationForm[0] = false
        validationForm[1] = false

    }

    /**
     * value is the validationForm key. A blank or whitespace-only entry marks the field invalid
     * and shows "Enter " plus message in red. Otherwise the plain label is restored in the stored
     * app text color.
     */
    fun fieldValidationFrom(edContactSubject: TextInputEditText, value: Int, tilContactSubject: TextInputLayout, message: String) {
        if (edContactSubject.text.toString().trim().isEmpty()) {
            validationForm[value] = false
            val errorColor = "#ff0000"
            ComponentColor.setErrorMessages(edContactSubject, tilContactSubject, "Enter " + message, errorColor)
        } else {
            validationForm[value] = true
            val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")
            ComponentColor.setErrorMessages(edContactSubject, tilContactSubject, message, textColor!!)
        }
    }

    /*This is used for spinner and textview validations*/
    fun fieldSpinnerValidationForm(textView: TextView, selectedValue: Any, view: View) {
        // This always writes key 0, the same slot as field 0, so whichever validator ran last
        // decides that entry.
        if (selectedValue.toString().isEmpty()) {
            validationForm[0] = false
            val errorColor = "#ff0000"
            val color = Color.parseColor(errorColor)
            textView.setTextColor(color)
            textView.visibility = View.VISIBLE
            ComponentColor.setBackgroundTint(view, color)
        } else {
            validationForm[0] = true
            val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")
            textView.setTextColor(Color.parseColor(textColor!!))
            val textColor1 = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")
            textView.setHintTextColor(Color.parseColor(textColor1!!))
            ComponentColor.setSpinnerLayout(view)
        }
    }

    fun sendMailValidation(params: HashMap<String, String>) {
        // For example, {0: true, 1: false} sends nothing and shows no feedback here.
        if (!validationForm.containsValue(false)) {
            mLoadingDialog.setDialogTitle("Sending Message...")
            mLoadingDialog.show()
            val calls = WebCalls()
            // Code 2 routes the reply to the CommonResponse branch.
            calls.contactWithAdmin(webApi, params, 2, this)
        }
    }

    fun getContactPhone() {
        mLoadingDialog.setDialogTitle("Getting Contact Information...")
        mLoadingDialog.show()
        val companyId = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")
        val calls = WebCalls()
        // Code 1 routes the reply to the ContactUsModel branch.
        calls.getContactInformation(webApi, companyId!!, 1, this)

    }

    fun getContactSubjects() {
        val calls = WebCalls()
        // Code 3 routes the reply to the subjects branch.
        calls.getContactSubjects(webApi, 3, this)
    }
}
