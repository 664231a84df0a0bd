/*
 * Runs one form for both registration and profile update, chosen by the accountType extra. init
 * maps each server field code to its input pair, themes the views, then loads the field
 * configuration through the presenter. onFieldConfig fills the shared
 * AppConstants.viewValidationAll map, trims it to this form's fields, and shows, hides and labels
 * each field. Submitting validates every key left in that map. It then sends the form, or, for a
 * new account with phone checking on, first requests a code and submits only after the code is
 * verified in the one-time password dialog. A picked image is copied to a local file and sent as a
 * multipart part.
 */
package com.meldelia.ui.createaccount

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IPhoneNumberVerification
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.ui.dashborad.DashBoardActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.OneTimePasswordDialog
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.FileOutputStream

/**
 * Registration form ("accountType" = "create", after the sales rep is chosen) and update-profile form
 * ("accountType" = "update", from the settings). The fields shown, their names and which are mandatory
 * come from the company's field configuration (fieldsconfig, type 1).
 */
class CreateAccountActivity : BaseActivity(), CreateAccountView, InternetConnection, IPhoneNumberVerification {

    /**
     * Matched in onActivityResult to pick out the image picker's result.
     */
    private val pickDocumentRequestCode = 11
    /**
     * A form-only key: it takes part in validation but is left out of the sent parameters.
     */
    private val confirmPasswordKey = "confirm_password"

    private lateinit var createAccountPresenter: CreateAccountPresenter
    /**
     * Per-field settings from the server; empty until onFieldConfig runs.
     */
    private var hashMapFieldValidation: HashMap<String, MandatoryFieldSetting> = HashMap()
    /**
     * 1 means a new account's phone must pass code verification before the form is sent.
     */
    private var phoneValidate = 0
    /**
     * True only for accountType "update"; a missing or other extra means registration.
     */
    private var isUpdateProfile = false
    /**
     * Set once a document has been copied; it decides the document check and is passed to the
     * presenter.
     */
    private var isDocumentPhotoSelected = false
    private lateinit var mFileTemp: File
    /**
     * Starts as an empty utility_image part, so a form without a document still has a part to
     * send.
     */
    private lateinit var multiPartUploadDocument: MultipartBody.Part
    /**
     * Set only by the dialog's verify and resend callbacks. The first code request therefore opens
     * the dialog, and a resend, which leaves it set, does not open a second one.
     */
    private var otpDialog: Dialog? = null

    // field code -> (text input layout, edit text)
    private lateinit var formFields: LinkedHashMap<String, Pair<TextInputLayout, TextInputEditText>>

    override fun getLayout(): Int {
        return R.layout.activity_create_account
    }

    override fun init() {
        isUpdateProfile = intent.getStringExtra("accountType") == "update"
        // Gets this activity as its view, so results arrive in the override callbacks below.
        createAccountPresenter = CreateAccountPresenter(this, mCustomDialog)
        mFileTemp = File(filesDir, "utility_image.jpeg")
        multiPartUploadDocument = MultipartBody.Part.createFormData("utility_image", "")

        // An ordered map, so the visibility loop and the parameters follow screen order; each pair
        // is looked up once here and reused everywhere.
        formFields = linkedMapOf(
            WebKeys.GetFormFieldCodes.FIRST_NAME.key to field(R.id.til_create_account_firstName, R.id.ed_create_account_firstName),
            WebKeys.GetFormFieldCodes.LAST_NAME.key to field(R.id.til_create_account_lastName, R.id.ed_create_account_lastName),
            WebKeys.GetFormFieldCodes.EMAIL.key to field(R.id.til_create_account_email, R.id.ed_create_account_email),
            WebKeys.GetFormFieldCodes.PHONE.key to field(R.id.til_create_account_phone, R.id.ed_create_account_phone),
            WebKeys.LoginAPIKeys.PASSWORD.key to field(R.id.til_create_account_password, R.id.ed_create_account_password),
            confirmPasswordKey to field(R.id.til_create_account_confirm_password, R.id.ed_create_account_confirm_password),
            WebKeys.GetFormFieldCodes.STREET1.key to field(R.id.til_create_account_street1, R.id.ed_create_account_street1),
            WebKeys.GetFormFieldCodes.STREET2.key to field(R.id.til_create_account_street2, R.id.ed_create_account_street2),
            WebKeys.GetFormFieldCodes.CITY.key to field(R.id.til_create_account_city, R.id.ed_create_account_city),
            WebKeys.GetFormFieldCodes.STATE.key to field(R.id.til_create_account_state, R.id.ed_create_account_state),
            WebKeys.GetFormFieldCodes.ZIP.key to field(R.id.til_create_account_zip, R.id.ed_create_account_zip)
        )

        // Both read isUpdateProfile, which must already be set above.
        setNavigation()
        applyScreenTheme()

        val edZip = findViewById<TextInputEditText>(R.id.ed_create_account_zip)
        // Zip codes take letters only when the setting allows it; otherwise the keyboard is
        // numeric.
        if (AppConstants.isAllowLetterInZipCode()) AppConstants.addEditTextFiltering(edZip)
        else edZip.inputType = InputType.TYPE_CLASS_NUMBER

        findViewById<TextView>(R.id.tv_create_account_add_attachment).setOnClickListener {
            // The chosen image arrives in onActivityResult under pickDocumentRequestCode.
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                pickDocumentRequestCode
            )
        }
        findViewById<Button>(R.id.btn_create_account_submit).setOnClickListener { submitForm() }

        // Runs last, since onFieldConfig needs formFields and the themed views.
        loadFieldConfiguration()
    }

    private fun field(tilId: Int, edId: Int): Pair<TextInputLayout, TextInputEditText> =
        Pair(findViewById(tilId), findViewById(edId))

    private fun setNavigation() {
        val navigationLayout = findViewById<View>(R.id.nl_create_account)
        ComponentColor.setNavigationBarTheme(navigationLayout, 1, this, findViewById(R.id.iv_create_account_background))
        ComponentColor.setNavigationRightSideView(navigationLayout)
        navigationLayout.findViewById<TextView>(R.id.ivAddReferral).visibility = View.INVISIBLE
        navigationLayout.findViewById<TextView>(R.id.textTitle).text = if (isUpdateProfile)
            DBHelper.getTitleName("scr_title_update_profile", mCompanyCode, "Update Profile")
        else
            DBHelper.getTitleName("scr_title_create_account", mCompanyCode, "Create Account")
        // Hides the keyboard before leaving so it doesn't stay open over the previous screen.
        navigationLayout.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            AppConstants.hideSoftKeyboard(this, currentFocus)
            finish()
        }
    }

    private fun applyScreenTheme() {
        // Hidden fields are themed too, so a field that the configuration shows later already
        // matches.
        for ((til, ed) in formFields.values) {
            ComponentColor.setInputTextLayoutAndInputEditLayout(ed, til)
        }
        val ccpCountryCode = findViewById<CountryCodePicker>(R.id.ccp_create_account_country_code)
        AppConstants.setCountryCodeDialogDesign(ccpCountryCode)
        AppConstants.setCountryCodeDesign(
            ccpCountryCode,
            findViewById(R.id.tv_create_account_country_code_title),
            findViewById(R.id.view_create_account_country_code_line)
        )
        val btnSubmit = findViewById<Button>(R.id.btn_create_account_submit)
        ComponentColor.setButtonBorderDrawable(btnSubmit)
        ComponentColor.setTextColor(btnSubmit, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        // A fixed label by mode, not taken from DBHelper like the title.
        btnSubmit.text = if (isUpdateProfile) "Update" else "Sign Up"
    }

    private fun loadFieldConfiguration() {
        if (AppConstants.isInternetConnected(this, this, findViewById<RelativeLayout>(R.id.rel_main_create_account), 0)) {
            createAccountPresenter.loadMandatoryField()
        }
    }

    override fun onFieldConfig(hashMapFieldConfig: HashMap<String, MandatoryFieldSetting>, phoneValidate: Int) {
        hashMapFieldValidation = hashMapFieldConfig
        this.phoneValidate = phoneValidate
        VaildationManager.applyValidationField(hashMapFieldValidation, if (isUpdateProfile) "updateprofile" else "createaccount")

        // only the fields this form holds are checked
        AppConstants.viewValidationAll.keys.retainAll(formFields.keys + WebKeys.GetFormFieldCodes.UTILITY_IMAGE.key)

        val passwordKey = WebKeys.LoginAPIKeys.PASSWORD.key
        if (isUpdateProfile) {
            // the password is changed on its own screen
            AppConstants.viewValidationAll.remove(passwordKey)
        } else if (AppConstants.viewValidationAll.containsKey(passwordKey)) {
            // When the password is checked in registration, the confirm field is added as false so
            // validateForm checks it too.
            AppConstants.viewValidationAll[confirmPasswordKey] = false
        }

        for ((key, views) in formFields) {
            val (til, _) = views
            // Both password fields follow the password's configured visibility and stay hidden
            // when updating.
            val isVisible = if (key == passwordKey || key == confirmPasswordKey)
                !isUpdateProfile && VaildationManager.isVisible(passwordKey, hashMapFieldValidation)
            else VaildationManager.isVisible(key, hashMapFieldValidation)
            til.visibility = if (isVisible) View.VISIBLE else View.GONE
            if (isVisible) {
                // The confirm hint reuses the password's configured name; for example, "Password"
                // becomes "Confirm Password".
                til.hint = if (key == confirmPasswordKey)
                    "Confirm " + VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, passwordKey)
                else VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key)
            }
        }

        val isPhoneVisible = VaildationManager.isVisible(WebKeys.GetFormFieldCodes.PHONE.key, hashMapFieldValidation)
        // The country picker shows and hides with the phone field.
        findViewById<View>(R.id.ll_create_account_country_code).visibility = if (isPhoneVisible) View.VISIBLE else View.GONE

        val documentKey = WebKeys.GetFormFieldCodes.UTILITY_IMAGE.key
        if (VaildationManager.isVisible(documentKey, hashMapFieldValidation)) {
            findViewById<View>(R.id.ll_create_account_attachment).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_create_account_attachment_message).text =
                VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, documentKey)
        } else {
            findViewById<View>(R.id.ll_create_account_attachment).visibility = View.GONE
        }

        // Only update mode fills the form; registration starts empty.
        if (isUpdateProfile) setProfileValues()
    }

    private fun setProfileValues() {
        // Names and email come from their own preference keys; the other fields are read under
        // their field codes.
        formFields[WebKeys.GetFormFieldCodes.FIRST_NAME.key]!!.second.setText(AdvocatePreference.getStringValue("firstname", ""))
        formFields[WebKeys.GetFormFieldCodes.LAST_NAME.key]!!.second.setText(AdvocatePreference.getStringValue("lastname", ""))
        formFields[WebKeys.GetFormFieldCodes.EMAIL.key]!!.second.setText(AdvocatePreference.getStringValue("email", ""))
        for (key in listOf(
            WebKeys.GetFormFieldCodes.PHONE.key, WebKeys.GetFormFieldCodes.STREET1.key,
            WebKeys.GetFormFieldCodes.STREET2.key, WebKeys.GetFormFieldCodes.CITY.key,
            WebKeys.GetFormFieldCodes.STATE.key, WebKeys.GetFormFieldCodes.ZIP.key
        )) {
            formFields[key]!!.second.setText(AdvocatePreference.getStringValue(key, ""))
        }
    }

    private fun validateForm(): Boolean {
        // Loops over a copy of the keys, so the checks can update the map while the loop runs.
        for (key in AppConstants.viewValidationAll.keys.toList()) {
            // Null for the document key, which has its own branch, and for any key outside
            // formFields, which the else branch skips.
            val views = formFields[key]
            when (key) {
                WebKeys.GetFormFieldCodes.FIRST_NAME.key, WebKeys.GetFormFieldCodes.LAST_NAME.key ->
                    AppConstants.checkFirstLastNameValidation(this, key, views!!.second, views.first, hashMapFieldValidation)
                WebKeys.GetFormFieldCodes.EMAIL.key ->
                    AppConstants.checkEmailAddressFieldValidation(this, key, views!!.second, views.first, hashMapFieldValidation)
                WebKeys.GetFormFieldCodes.PHONE.key ->
                    AppConstants.checkPhoneFieldValidation(this, key, views!!.second, views.first, hashMapFieldValidation)
                WebKeys.LoginAPIKeys.PASSWORD.key ->
                    AppConstants.checkPasswordValidation(key, views!!.second, views.first, hashMapFieldValidation)
                confirmPasswordKey -> {
                    val password = formFields[WebKeys.LoginAPIKeys.PASSWORD.key]!!.second
                    AppConstants.checkConfirmPasswordValidation(key, views!!.second, password, views.first, hashMapFieldValidation)
                }
                WebKeys.GetFormFieldCodes.UTILITY_IMAGE.key ->
                    AppConstants.checkUploadDocumentValidation(
                        key,
                        findViewById(R.id.tv_create_account_attachment_bottom_line),
                        findViewById(R.id.tv_create_account_add_attachment),
                        findViewById(R.id.tv_create_account_attachment_message),
                        isDocumentPhotoSelected,
                        hashMapFieldValidation
                    )
                else -> if (views != null)
                    AppConstants.checkAllOtherFieldValidation(this, key, views.second, views.first, hashMapFieldValidation)
            }
        }
        // The form passes only when no entry in the map is false after every check.
        return !AppConstants.viewValidationAll.containsValue(false)
    }

    private fun submitForm() {
        AppConstants.hideSoftKeyboard(this, currentFocus)
        if (!AppConstants.isInternetConnected(this, this, findViewById<RelativeLayout>(R.id.rel_main_create_account), 1)) return
        if (!validateForm()) return
        // Phone verification applies only to registration with phoneValidate 1 and a visible phone
        // field; updates always send directly.
        if (!isUpdateProfile && phoneValidate == 1 &&
            VaildationManager.isVisible(WebKeys.GetFormFieldCodes.PHONE.key, hashMapFieldValidation)
        ) {
            createAccountPresenter.sendCode(getPhoneNumber(), getCountryCode())
        } else {
            sendFormToServer()
        }
    }

    private fun getPhoneNumber(): String =
        formFields[WebKeys.GetFormFieldCodes.PHONE.key]!!.second.text.toString().trim()

    private fun getCountryCode(): String =
        findViewById<CountryCodePicker>(R.id.ccp_create_account_country_code).selectedCountryCode

    private fun getFormParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        for ((key, views) in formFields) {
            // Hidden fields are left out entirely, so a hidden STREET2 field adds no entry; the
            // confirm password is never sent.
            if (key == confirmPasswordKey || views.first.visibility != View.VISIBLE) continue
            params[key] = views.second.text.toString().trim()
        }
        if (VaildationManager.isVisible(WebKeys.GetFormFieldCodes.PHONE.key, hashMapFieldValidation)) {
            // The picker's code gets a leading plus; for example, 44 becomes +44.
            params["country_code"] = "+" + getCountryCode()
        }
        // The company code saved by the design call is sent under the login key name.
        params[WebKeys.LoginAPIKeys.COMPANY_CODE.key] =
            AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")!!
        params[WebKeys.LoginAPIKeys.DEVICETYPE.key] = "Android"
        params[WebKeys.GetCreateAccountAPIKeys.DEVICETOKEN.key] = AdvocatePreference.getStringValue("token", "")!!
        return params
    }

    private fun sendFormToServer() {
        val params = getFormParams()
        // Updating adds user_id and a separate user and company parameter map for the document
        // upload; registration adds the provider fields and the chosen sales rep.
        if (isUpdateProfile) {
            params["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            val documentParams = HashMap<String, String>()
            documentParams["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            documentParams[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            createAccountPresenter.updateAdvocateProfile(
                params, multiPartUploadDocument, false,
                isDocumentPhotoSelected, multiPartUploadDocument, documentParams
            )
        } else {
            params[WebKeys.LoginAPIKeys.PROVIDER.key] = WebKeys.provider
            params[WebKeys.LoginAPIKeys.PROVIDE_ID.key] = WebKeys.provider_id
            // Only when a sales rep was chosen; otherwise no salesrep_id is sent.
            WebKeys.selectedSales?.let { params["salesrep_id"] = it.user_id }
            createAccountPresenter.registerMeldelia(params, multiPartUploadDocument, isDocumentPhotoSelected)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled picks and results without a URI.
        if (requestCode == pickDocumentRequestCode && resultCode == RESULT_OK && data?.data != null) {
            setDocument(data.data!!)
        }
    }

    private fun setDocument(documentUri: Uri) {
        // A URI that cannot be opened returns early and leaves the previous document state.
        val imageStream = contentResolver.openInputStream(documentUri) ?: return
        // Copies into mFileTemp and overwrites any earlier pick, so only the latest document is
        // sent.
        val fileOutputStream = FileOutputStream(mFileTemp)
        AppConstants.copyStream(imageStream, fileOutputStream)
        fileOutputStream.close()
        imageStream.close()
        val reqFile = RequestBody.create(MediaType.parse("image/*"), mFileTemp)
        // Replaces the empty part with the file under the same utility_image name.
        multiPartUploadDocument = MultipartBody.Part.createFormData("utility_image", mFileTemp.name, reqFile)
        isDocumentPhotoSelected = true
        val ivAttachment = findViewById<ImageView>(R.id.iv_create_account_attachment)
        ivAttachment.visibility = View.VISIBLE
        Glide.with(this).load(mFileTemp).into(ivAttachment)
    }

    override fun onValidation(message: String) {
        showToast(message)
    }

    override fun onNewUserCreation(message: String) {
        showToast(message)
        // Only a new account with a stored user_id goes to the dashboard, clearing the back stack;
        // an update just closes this screen.
        if (!isUpdateProfile && AdvocatePreference.getStringValue("user_id", "")!!.isNotEmpty()) {
            startActivity(
                Intent(this, DashBoardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        finish()
    }

    override fun onPhoneNumberValidation() {
        // Opens the code dialog only when none is tracked, passing "+", the country code, a space
        // and the number.
        if (otpDialog == null) OneTimePasswordDialog(this).openDialogView("+" + getCountryCode() + " " + getPhoneNumber(), this)
    }

    override fun onPhoneNoValidationSuccessfull() {
        // Verification passed: close the dialog, forget it and send the form.
        otpDialog?.dismiss()
        otpDialog = null
        sendFormToServer()
    }

    override fun onVerifyCode(code: String, dialog: Dialog) {
        // Kept so that a later success can dismiss this dialog.
        otpDialog = dialog
        createAccountPresenter.verifyPhoneNumberWithPhone(code, getPhoneNumber(), getCountryCode())
    }

    override fun onReSendCode(dialog: Dialog) {
        // Keeping the dialog stops onPhoneNumberValidation from opening another one after the
        // resend.
        otpDialog = dialog
        createAccountPresenter.sendCode(getPhoneNumber(), getCountryCode())
    }

    override fun onClose(dialog: Dialog) {
        // Cleared so that a later code request opens a fresh dialog.
        otpDialog = null
        dialog.dismiss()
    }

    override fun Retry(pos: Int) {
        // 0 and 1 are the positions that loadFieldConfiguration and submitForm pass to the
        // internet check, so each reruns its own step.
        when (pos) {
            0 -> loadFieldConfiguration()
            1 -> submitForm()
        }
    }
}
