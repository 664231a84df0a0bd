/*
 * Drives a password form in two modes chosen by the "passwordType" intent extra. With "reset" or
 * "walletReset", the first field takes a verification code; in any other case it takes the current
 * password. Each of the three fields is checked when it loses focus and again on submit, and each
 * check writes pass or fail into validationPassword. A request is sent only when no entry in that
 * map is false. The request goes through ChangePasswordPresenter, which calls back
 * onSuccessMessage or onErrorMessaage.
 */
package com.meldelia.ui.changepassword

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.SixtyFourRoofing.sixtyfourroofing.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.ui.forgotpassword.onForgotPasswordView
import com.meldelia.ui.login.LoginActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_chanage_password.*

class ChangePasswordActivity : BaseActivity(), View.OnFocusChangeListener, onForgotPasswordView,
    InternetConnection {

    private lateinit var changePasswordPresenter: ChangePasswordPresenter
    // Pass or fail for each field, keyed "current", "newPassword" and "confirmPassword". init
    // seeds all three with false, so a field that has never been checked still blocks submission.
    private val validationPassword = HashMap<String, Boolean>()
    private lateinit var newPasswordMessage: String
    private lateinit var confirmPasswordMessage: String
    // Label of the first field, set in init to either the verification-code string or "Current
    // Password". It is reused in that field's error and default texts, for example "Enter Current
    // Password".
    private lateinit var hintMessage: String

    override fun getLayout(): Int {
        return com.meldelia.R.layout.activity_chanage_password
    }

    // Receives the position given to isInternetConnected. changePasswordRequest passes 0, so only
    // that position re-runs the request.
    override fun Retry(pos: Int) {
        if (pos == 0) {
            changePasswordRequest()
        }
    }

    override fun onErrorMessaage(errorMessage: String) {
        showToast(errorMessage)
    }

    // The server's message is shown through toString before the screen closes.
    override fun onSuccessMessage(body: Any) {
        showToast(body.toString())
        // Only the "reset" mode opens LoginActivity, with the task cleared so back does not return
        // here. "walletReset" and the change mode just close this screen.
        if (intent.getStringExtra("passwordType") == "reset") {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    // A field is validated only when it loses focus (hasChecked is false), so its error appears as
    // the user moves on. Gaining focus does nothing.
    override fun onFocusChange(view: View?, hasChecked: Boolean) {

        when (view?.id) {
            R.id.ed_change_password_current_password -> {
                if (!hasChecked) {
                    isCurrentPassword()
                }
            }
            R.id.ed_change_password_new_password -> {
                if (!hasChecked) {
                    isNewPasswordValidation()
                }
            }
            R.id.ed_change_password_confirm_password -> {
                if (!hasChecked) {
                    isConfirmPassword()
                }
            }
        }

    }

    override fun init() {
        validationPassword.put("current", false)
        validationPassword.put("newPassword", false)
        validationPassword.put("confirmPassword", false)

        // The presenter is given this screen as its view, so server results come back to
        // onSuccessMessage and onErrorMessaage.
        changePasswordPresenter = ChangePasswordPresenter(this, mCustomDialog)

        // This must run before any check, because it sets newPasswordMessage and
        // confirmPasswordMessage, which the validators read.
        applyScreenTheme()
        nl_change_password.findViewById<TextView>(com.meldelia.R.id.textRight).visibility = View.GONE

        // Reset modes relabel the first field as a verification code and leave its text unmasked.
        // The change mode masks it as a password and adds the referral control.
        if (intent.getStringExtra("passwordType") == "reset" || intent.getStringExtra("passwordType") == "walletReset") {
            nl_change_password.findViewById<TextView>(com.meldelia.R.id.textTitle).text = "Reset Password"
            btn_reset_password.text = "Reset Password"
            til_change_password_current_password.hint =
                resources.getText(com.meldelia.R.string.verification_code)
            hintMessage = resources.getString(com.meldelia.R.string.verification_code)

        } else {
            nl_change_password.findViewById<TextView>(com.meldelia.R.id.textTitle).text = DBHelper.getTitleName(
                "scr_title_change_password",
                mCompanyCode,
                "Change Password"
            )
            til_change_password_current_password.hint = "Enter Current Password"
            ed_change_password_current_password.transformationMethod =
                PasswordTransformationMethod.getInstance()
            btn_reset_password.text = "Submit"
            hintMessage = "Current Password"
            val view = nl_change_password.findViewById<TextView>(com.meldelia.R.id.ivAddReferral)
            AppConstants.addReferralFromAllScreen(
                view,
                this,
                mCustomDialog
            )
        }

        nl_change_password.findViewById<ImageView>(com.meldelia.R.id.imgBack).setOnClickListener {
            finish()
        }
        // Listeners are attached last, after hintMessage has been set in either branch, so a
        // focus-loss check never reads it uninitialised.
        ed_change_password_current_password.onFocusChangeListener = this
        ed_change_password_confirm_password.onFocusChangeListener = this
        ed_change_password_new_password.onFocusChangeListener = this
    }

    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(nl_change_password, 1, this, img_reset_main)
        ComponentColor.setButtonBorderDrawable(btn_reset_password)
        ComponentColor.setTextColor(
            btn_reset_password,
            AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!
        )

        newPasswordMessage = getString(com.meldelia.R.string.new_password)
        confirmPasswordMessage =
            getString(com.meldelia.R.string.confirm_new_password)

        til_change_password_confirm_password.hint = confirmPasswordMessage
        til_change_password_new_password.hint = newPasswordMessage
        ComponentColor.setInputTextLayoutAndInputEditLayout(
            ed_change_password_current_password,
            til_change_password_current_password
        )
        ComponentColor.setInputTextLayoutAndInputEditLayout(
            ed_change_password_new_password,
            til_change_password_new_password
        )
        ComponentColor.setInputTextLayoutAndInputEditLayout(
            ed_change_password_confirm_password,
            til_change_password_confirm_password
        )
        // The watermark is visible only when the stored LITE_VERSION value equals "1"; any other
        // value, including the "" default, hides it.
        if (AdvocatePreference.getStringValue(WebKeys.LITE_VERSION, "") == "1") {
            iv_change_watermark.visibility = View.VISIBLE
        } else {
            iv_change_watermark.visibility = View.GONE
        }
    }

    // Public click handler that takes the clicked View. Only btn_reset_password starts a request;
    // other ids are ignored.
    fun onDoneMenuClicked(view: View) {
        when (view.id) {
            R.id.btn_reset_password -> {
                changePasswordRequest()
            }
        }

    }

    // All three checks run before the map is tested, so every invalid field shows its error at
    // once instead of stopping at the first. Nothing is sent when isInternetConnected returns
    // false or when any entry is false.
    private fun changePasswordRequest() {
        if (AppConstants.isInternetConnected(this, this, rel_change_password, 0)) {
            isCurrentPassword()
            isNewPasswordValidation()
            isConfirmPassword()
            if (!validationPassword.containsValue(false)) {
                if (intent.getStringExtra("passwordType") == "reset" || intent.getStringExtra("passwordType") == "walletReset") {
                    sendParams()
                } else {
                    changePasswordParams()
                }
            }
        }
    }

    // Change-mode body: the stored user_id with the trimmed old and new passwords, sent through
    // changePasswordToServer.
    private fun changePasswordParams() {
        val changePPwdHashMap =
            HashMap<String, String>()
        changePPwdHashMap["user_id"] =
            AdvocatePreference.getStringValue("user_id", "")!!
        changePPwdHashMap["oldPass"] =
            ed_change_password_current_password.text.toString().trim();
        changePPwdHashMap["newPass"] =
            ed_change_password_new_password.text.toString().trim();

        changePasswordPresenter.changePasswordToServer(changePPwdHashMap)
    }

    // Reset-mode body: the first field is sent as "code" and the new password as "password", with
    // no user id.
    private fun sendParams() {
        val params =
            HashMap<String, String>()
        params["code"] =
            ed_change_password_current_password.text.toString().trim()
        params["password"] =
            ed_change_password_new_password.text.toString().trim()
        changePasswordPresenter.sendNewPasswordToServer(params)
    }

    // The only rule is non-empty after trimming, so "   " counts as empty and sets "current" to
    // false. Otherwise the field returns to its default look labelled with hintMessage.
    private fun isCurrentPassword() {

        val password = ed_change_password_current_password.text.toString().trim()
        if (password.isEmpty()) {
            ComponentColor.setErrorMessages(

                ed_change_password_current_password,
                til_change_password_current_password,
                "${StringBuilder().append("Enter ").append(hintMessage)}", "#ff0000"
            )
            validationPassword.put("current", false)
        } else {
            ComponentColor.setDefaultColor(
                ed_change_password_current_password,
                til_change_password_current_password,
                hintMessage
            )
            validationPassword.put("current", true)

        }
    }

    // Only emptiness after trimming is checked; no length or content rule is applied to the new
    // password here.
    private fun isNewPasswordValidation() {
        val password = ed_change_password_new_password.text.toString().trim()
        if (password.isEmpty()) {
            ComponentColor.setErrorMessages(
                ed_change_password_new_password,
                til_change_password_new_password,
                "${StringBuilder().append("Enter ").append(newPasswordMessage)}",
                "#ff0000"
            )
            validationPassword.put("newPassword", false)
        } else {

            ComponentColor.setDefaultColor(
                ed_change_password_new_password,
                til_change_password_new_password,
                newPasswordMessage
            )
            validationPassword["newPassword"] = true

        }
    }

    // An empty confirmation gets an "Enter …" error. Otherwise the trimmed new and confirm texts
    // are compared, so "abc " and "abc" match, while "abc" and "abd" give a "Does Not Match"
    // error.
    private fun isConfirmPassword() {
        val confirmPassword = ed_change_password_confirm_password.text.toString().trim()

        if (confirmPassword.isEmpty()) {
            ComponentColor.setErrorMessages(

                ed_change_password_confirm_password,
                til_change_password_confirm_password,
                "${"Enter $confirmPasswordMessage"}",
                "#ff0000"
            )
            validationPassword.put("confirmPassword", false)
        } else if (ed_change_password_new_password.text.toString().trim() != ed_change_password_confirm_password.text.toString()
                .trim()
        ) {
            ComponentColor.setErrorMessages(
                ed_change_password_confirm_password,
                til_change_password_confirm_password,
                "${confirmPasswordMessage} Does Not Match",
                "#ff0000"
            )
            validationPassword.put("confirmPassword", false)

        } else {
            ComponentColor.setDefaultColor(
                ed_change_password_confirm_password,
                til_change_password_confirm_password,
                confirmPasswordMessage
            )

            validationPassword["confirmPassword"] = true
        }
    }

}
