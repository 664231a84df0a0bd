/*
 * Lets a user ask for a password reset by email and, once the server accepts, sends them on to
 * ChangePasswordActivity. init themes the screen, checks the email field whenever it loses focus,
 * and pre-fills the saved email when a user_id is stored. On submit, the flow runs a connectivity
 * check, then validation, and then builds the request map that ForgotPasswordPresenter sends. The
 * presenter calls back onSuccessMessage or onErrorMessaage. The success message opens a
 * ConfirmationDialog, and its passType decides in onYesClick which passwordType extra is passed
 * on.
 */
package com.meldelia.ui.forgotpassword

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.InternetConnection
import com.meldelia.ui.changepassword.ChangePasswordActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ForgotPasswordActivity : BaseActivity(), onForgotPasswordView, InternetConnection, IDialogInterface {

    override fun getLayout(): Int {
        return R.layout.activity_forgot_password
    }

    lateinit var forgotPasswordPresenter: ForgotPasswordPresenter
    /**
     * Set to 1 while the checkbox is checked and 0 otherwise; callForgotService sends it as the
     * "send_sms" value.
     */
    var sendSmsAndEmail = 0

    override fun init() {
        // The presenter shows and hides mCustomDialog around each request, so it must exist before
        // any submit or Retry reaches callForgotService.
        forgotPasswordPresenter = ForgotPasswordPresenter(this, mCustomDialog)
        ComponentColor.setNavigationBarTheme(findViewById(R.id.nl_forgot_password), 1, this, findViewById(R.id.img_forgot_main))
        ComponentColor.setNavigationRightSideView(findViewById(R.id.nl_forgot_password), true)
        findViewById<View>(R.id.nl_forgot_password).findViewById<TextView>(R.id.textRight).visibility = View.GONE
        val titleVal = DBHelper.getTitleName("scr_title_forgot_password", mCompanyCode, "Forgot Password")
        findViewById<View>(R.id.nl_forgot_password).findViewById<TextView>(R.id.textTitle).text = titleVal
        // The header's back arrow only closes this screen.
        findViewById<View>(R.id.nl_forgot_password).findViewById<ImageView>(R.id.imgBack).setOnClickListener({ v -> finish() })
        applyScreenTheme()

        // Only styles the field when focus leaves it and never blocks anything; isValidateRequired
        // repeats the same two checks before a request is sent.
        findViewById<TextInputEditText>(R.id.ed_new_login_UserName)
                .setOnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus) {
                        if (findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim().isEmpty()) {
                            val message = "Enter Email Address"
                            ComponentColor.setErrorMessages(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), message, "#ff0000")
                        } else {
                            if (!VaildationManager.isEmailValid(findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim())) {
                                val message = "Enter Valid Email"
                                ComponentColor.setErrorMessages(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), message, "#ff0000")
                            } else {
                                ComponentColor.setDefaultColor(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), "Email Address")
                            }
                        }
                    }
                }

        // Checking the box opens a passType 1 dialog, which onYesClick only dismisses. Unchecking
        // resets the flag without showing a dialog.
        findViewById<AppCompatCheckBox>(R.id.chk_terms).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                sendSmsAndEmail = 1
                val dialog = ConfirmationDialog(this@ForgotPasswordActivity, 1, this@ForgotPasswordActivity)
                dialog.openDialogForConfirmation(resources.getString(R.string.send_pop_message), "Ok", "")
            } else {
                sendSmsAndEmail = 0

            }
        }
        // A non-empty stored user_id pre-fills the saved email. onSuccessMessage makes the same
        // check to choose between passType 2 and 3.
        val userid = AdvocatePreference.getStringValue("user_id", "")!!
        if (userid.isNotEmpty()) {
            findViewById<TextInputEditText>(R.id.ed_new_login_UserName).setText(AdvocatePreference.getStringValue("email", "")!!)
        }
    }

    /**
     * Colors the field, labels, divider lines, button, logo and checkbox from design values stored
     * in AdvocatePreference.
     */
    private fun applyScreenTheme() {
        ComponentColor.setEditTextTintLineColor(findViewById(R.id.ed_new_login_UserName) as EditText)
        ComponentColor.setTextInputLayoutTintLineColor(findViewById(R.id.ed_new_login_UserName))
        ComponentColor.setTextInputLayoutDefaulHintTextColor(findViewById(R.id.til_login_userName))
        ComponentColor.setEditTextColor(findViewById(R.id.ed_new_login_UserName) as EditText)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.label_forgot), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        ComponentColor.setBackgroundColor(findViewById<View>(R.id.left_line), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!)
        ComponentColor.setBackgroundColor(findViewById<View>(R.id.right_line), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!)
        ComponentColor.setButtonBorderDrawable(findViewById(R.id.btn_forgot_password_submit) as Button)
        ComponentColor.setTextColor(findViewById(R.id.btn_forgot_password_submit) as TextView, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        Glide.with(this).load(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_LOGO.key,"")).into(findViewById(R.id.img_logo) as ImageView)
        val colorcode = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_CHECKBOX_COLOR.key, "")!!
        // An empty stored checkbox color falls back to white. A non-empty value goes straight to
        // Color.parseColor, which throws IllegalArgumentException if it is not a color string.
        if (colorcode.isEmpty()) {
            findViewById<AppCompatCheckBox>(R.id.chk_terms).buttonTintList = ColorStateList.valueOf(Color.parseColor("#ffffff"))
        } else {
            findViewById<AppCompatCheckBox>(R.id.chk_terms).buttonTintList = ColorStateList.valueOf(Color.parseColor(AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_CHECKBOX_COLOR.key, "")))
        }
        ComponentColor.setTextColor(findViewById<TextView>(R.id.terms_textview), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        // The watermark shows only when the stored LITE_VERSION value is exactly "1"; an empty or
        // any other value hides it.
        val isLiteVersion = AdvocatePreference.getStringValue(WebKeys.LITE_VERSION, "")
        if (isLiteVersion == "1") {
            findViewById<ImageView>(R.id.iv_forgotpassword_watermark).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_forgotpassword_watermark).visibility = View.GONE
        }

    }

    override fun onErrorMessaage(errorMessage: String) {
        showToast(errorMessage)
    }

    /**
     * body is the server's message, and the stored user_id picks the dialog type: an empty user_id
     * gives 2 (reset), a non-empty one gives 3 (walletReset).
     */
    override fun onSuccessMessage(body: Any) {
        var passType = 0
        val userid = AdvocatePreference.getStringValue("user_id", "")!!
        if (userid.isEmpty()) {//Forgot Password
            passType = 2
        } else {//Change Password
            passType = 3
        }
        val dlg = ConfirmationDialog(this@ForgotPasswordActivity, passType, this@ForgotPasswordActivity)
        dlg.openDialogForConfirmation(body.toString(), "OK", "")

    }

    fun onForgotPassword(view: View) {
        if (view.id == R.id.btn_forgot_password_submit) {
            sendRequestToForgot()
        }
    }

    private fun sendRequestToForgot() {
        // The 0 passed here is the position that Retry checks, so a Retry with 0 runs this whole
        // check-validate-send path again.
        if (AppConstants.isInternetConnected(this@ForgotPasswordActivity, this@ForgotPasswordActivity, findViewById<RelativeLayout>(R.id.rel_forgot_main), 0)) {
            if (isValidateRequired()) {
                callForgotService()
            }
        }
    }


    private fun callForgotService() {
        val dataHashmap = HashMap<String, String>()
        // Trimmed in the same way as during validation, so the address that was checked is the one
        // that is sent.
        dataHashmap["email"] = findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim()
        // For example, a checked box gives "1" and an unchecked box gives "0".
        dataHashmap["send_sms"] = sendSmsAndEmail.toString() + ""
        dataHashmap[WebKeys.LoginAPIKeys.PROVIDER.key] = WebKeys.provider
        dataHashmap[WebKeys.LoginAPIKeys.PROVIDE_ID.key] = WebKeys.provider_id
        dataHashmap[WebKeys.LoginAPIKeys.DEVICETYPE.key] = "Android"
        // The device token and company code are read from preferences and may be empty strings if
        // nothing was stored.
        dataHashmap[WebKeys.LoginAPIKeys.DEVICETOKEN.key] = AdvocatePreference.getStringValue("token", "")!!
        dataHashmap[WebKeys.GetDesignAPIKeys.COMPANY_CODE.key] = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")!!
        forgotPasswordPresenter.sendDatatoServer(dataHashmap)
    }

    /**
     * Only position 0, the one used by sendRequestToForgot, triggers a resend; other positions are
     * ignored.
     */
    override fun Retry(pos: Int) {
        if (pos == 0) {
            sendRequestToForgot()
        }
    }

    /**
     * Returns false and shows a red error when the email is empty or fails
     * VaildationManager.isEmailValid. Otherwise it restores the default "Email Address" hint
     * styling and returns true.
     */
    private fun isValidateRequired(): Boolean {
        var isValidOrNot: Boolean

        if (findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim().isEmpty()) {
            val message = "Enter Email Address"
            ComponentColor.setErrorMessages(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), message, "#ff0000")
            isValidOrNot = false
        }else
        {
            if (!VaildationManager.isEmailValid(findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim())) {
                val message = "Enter Valid Email"
                ComponentColor.setErrorMessages(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), message, "#ff0000")
                isValidOrNot = false
            } else {
                ComponentColor.setDefaultColor(findViewById(R.id.ed_new_login_UserName), findViewById(R.id.til_login_userName), "Email Address")
                isValidOrNot = true
            }
        }

        return isValidOrNot
    }

    /**
     * passType 1 comes from the checkbox notice and only closes the dialog. Types 2 and 3 come
     * from onSuccessMessage and replace this screen with ChangePasswordActivity, passing "reset"
     * or "walletReset".
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        when (passType) {
            1 -> mDialog.dismiss()
            2 -> {
                //to ChangePassword
                startActivity(Intent(this, ChangePasswordActivity::class.java).putExtra("passwordType", "reset"))
                finish()
            }
            3 -> {
                //to ChangePassword
                startActivity(Intent(this, ChangePasswordActivity::class.java).putExtra("passwordType", "walletReset"))
                finish()
            }
        }
    }

    /**
     * Every dialog type just closes here, so dismissing a success dialog leaves the user on this
     * screen.
     */
    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }
}
