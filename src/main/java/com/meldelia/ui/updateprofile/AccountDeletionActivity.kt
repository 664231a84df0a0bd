/*
 * Runs a three-panel account deletion flow. The flow goes from an info panel, to email check with
 * a choice of immediate or delayed deletion, to password confirmation, which sends the deletion
 * request. The presenter loads the panel texts and performs the deletion, then reports back
 * through the AdvocateDeletionView callbacks. Click and focus listeners share the two validation
 * flags and deletionTime, and these decide whether a button press only validates or moves the flow
 * on. Back navigation steps one panel backward before closing the screen, and a successful
 * deletion clears the stored session and restarts at the splash screen.
 */
package com.meldelia.ui.updateprofile

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.widget.CompoundButtonCompat

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.model.AdvocateDeletionDetailsResult
import com.meldelia.ui.splashscreen.SplashScreenActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.VaildationManager
import com.meldelia.utils.ViewExtension
import com.meldelia.web.WebKeys
import kotlinx.android.synthetic.main.activity_account_deletion.*

import me.leolin.shortcutbadger.ShortcutBadger

class AccountDeletionActivity : BaseActivity(), AdvocateDeletionView {

    /**
     * Holds the result of the most recent email check. It is false at start, so the first tap on
     * btn_delete_process only runs the check.
     */
    private var isEmailValidation = false
    /**
     * Holds the result of the most recent password check, set either by a button tap or when the
     * password field loses focus.
     */
    private var isPasswordValidation = false
    /**
     * Sent as the "immediate" request parameter. It stays empty until onRadioButtonClicked sees a
     * checked radio button.
     */
    private var deletionTime = ""
    private lateinit var mAccountDeletionPresenter: AccountDeletionPresenter

    override fun getLayout(): Int {
        return R.layout.activity_account_deletion
    }

    override fun init() {
        // The presenter is assigned before anything else because it is lateinit, and any access
        // before assignment throws.
        mAccountDeletionPresenter = AccountDeletionPresenter(mCustomDialog, this)
        mAccountDeletionPresenter.getDeletionTextDetails()
        setScreenTheme()
        setClickListener()
    }

    private fun setClickListener() {
        // The toolbar's back arrow and the go-back button both route through onBackPressed, so
        // they step back one panel rather than always closing.
        val toolbarParentAccountDeletion = findViewById<View>(R.id.nl_account_deletion)
        val imgBack = toolbarParentAccountDeletion.findViewById<ImageView>(R.id.imgBack)
        imgBack.setOnClickListener {
            onBackPressed()
        }

        btn_go_back.setOnClickListener {
            onBackPressed()
        }

        btn_delete_account.setOnClickListener {
            cl_account_deletion_basic_details.visibility = View.GONE
            cl_account_deletion_email_verify.visibility = View.VISIBLE
        }

        // Needs two taps when the email has not been checked yet. Example: with a valid stored
        // email, the first tap sets isEmailValidation to true and stays on the panel; a second tap
        // with rb_immediate_deletion checked moves to the final panel.
        btn_delete_process.setOnClickListener {
            if (!isEmailValidation) {
                checkEmailValidation()
            } else if (rb_days_delay.isChecked || rb_immediate_deletion.isChecked) {
                cl_account_deletion_email_verify.visibility = View.GONE
                cl_account_deletion_final_steps.visibility = View.VISIBLE
            } else {
                showToast("Select One Option")
            }
        }

        // Same two-step pattern as above. If the password was never checked, the tap only
        // validates it, and the request is sent on a later tap once the flag is true.
        btn_deactivate_account.setOnClickListener {
            if (!isPasswordValidation) {
                checkPasswordValidations()
            } else {
                accountDeletionProcess()
            }
        }

        ed_account_deletion_email.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                checkEmailValidation()
                AppConstants.hideSoftKeyboard(this, currentFocus)
            }
        }

        ed_account_deletion_password.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                checkPasswordValidations()
                AppConstants.hideSoftKeyboard(this, currentFocus)
            }
        }

        // Returns false so the touch is not consumed and still reaches other handlers after the
        // keyboard is hidden.
        findViewById<View>(android.R.id.content).setOnTouchListener { v, event ->
            AppConstants.hideSoftKeyboard(this, currentFocus)
            false
        }

    }

    /**
     * Builds the form map the presenter sends. The user and company ids come from stored
     * preferences, and email and password are trimmed from the fields. The !! throws if a
     * preference read returns null.
     */
    private fun accountDeletionProcess() {
        val params = HashMap<String, String>()
        params["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
        params["company_id"] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        params["immediate"] = deletionTime
        params["password"] = ed_account_deletion_password.text.toString().trim()
        params["email"] = ed_account_deletion_email.text.toString().trim()
        mAccountDeletionPresenter.deleteAdvocate(params)
    }

    /**
     * Only checks that the trimmed password is non-empty. On success the field is reset to its
     * default styling and the "Password" label.
     */
    private fun checkPasswordValidations() {
        if (ed_account_deletion_password.text.toString().trim().isEmpty()) {
            ComponentColor.setErrorMessages(
                ed_account_deletion_password,
                til_account_deletion_password,
                "Enter Password",
                "#ff0000"
            )
            isPasswordValidation = false
        } else {
            ComponentColor.setDefaultColor(
                ed_account_deletion_password,
                til_account_deletion_password,
                "Password"
            )
            isPasswordValidation = true
        }
    }

    /**
     * An empty or whitespace-only entry gives "Enter Email Address". Text that fails
     * VaildationManager.isEmailValid gives "Enter Valid Email". Only text that passes both checks
     * sets the flag to true.
     */
    private fun checkEmailValidation() {
        if (ed_account_deletion_email.text.toString().trim().isEmpty()) {
            ComponentColor.setErrorMessages(
                ed_account_deletion_email,
                til_account_deletion_email,
                "Enter Email Address",
                "#ff0000"
            )
            isEmailValidation = false
        } else if (!VaildationManager.isEmailValid(ed_account_deletion_email.text.toString().trim())) {
            ComponentColor.setErrorMessages(
                ed_account_deletion_email,
                til_account_deletion_email,
                "Enter Valid Email",
                "#ff0000"
            )
            isEmailValidation = false
        } else {
            ComponentColor.setDefaultColor(
                ed_account_deletion_email,
                til_account_deletion_email,
                "Email"
            )
            isEmailValidation = true
        }
    }

    private fun setScreenTheme() {
        ComponentColor.setNavigationBarTheme(
            findViewById(R.id.nl_account_deletion),
            1,
            this,
            iv_account_deletion_background_image
        )
        val imgAdd =
            findViewById<View>(R.id.nl_account_deletion).findViewById<TextView>(R.id.ivAddReferral)
        AppConstants.addReferralFromAllScreen(imgAdd, this, mCustomDialog)

        val titleName: String?
        titleName = DBHelper.getTitleName(
            "left_settings",
            mCompanyCode,
            "Setting"
        )
        val toolbarParentAccountDeletion = findViewById<View>(R.id.nl_account_deletion)
        val textTitle = toolbarParentAccountDeletion.findViewById<TextView>(R.id.textTitle)
        textTitle.text = titleName

        // The email is pre-filled from the stored "email" preference and the field is disabled, so
        // the user cannot change it. The user also cannot focus it, which means the focus listener
        // does not fire and checking relies on the button tap.
        ed_account_deletion_email.setText(AdvocatePreference.getStringValue("email", ""))
        ed_account_deletion_email.isEnabled = false

        ViewExtension.setCustomTextColor(
            tv_account_deletion_title,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            tv_account_deletion_info,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            tv_account_deletion_next,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )

        ViewExtension.setCustomTextColor(
            tv_account_deletion_email_info,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            tv_account_deletion_30_day,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            btn_delete_account,
            WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key
        )
        ComponentColor.setButtonBorderDrawable(btn_delete_account)

        ComponentColor.setInputTextLayoutAndInputEditLayout(
            ed_account_deletion_email,
            til_account_deletion_email
        )
        ViewExtension.setCustomTextColor(
            tv_account_deletion_email_deletion_process,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            btn_delete_process,
            WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key
        )
        ComponentColor.setButtonBorderDrawable(btn_delete_process)

        ViewExtension.setCustomTextColor(
            tv_account_deletion_selection,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            rb_immediate_deletion,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            rb_days_delay,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        // Color.parseColor throws IllegalArgumentException if the stored checkbox colour is
        // missing or is not a parsable colour string, so this preference must hold a valid colour
        // before the screen opens.
        val color = Color.parseColor(
            AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.APP_CHECKBOX_COLOR.key,
                ""
            )!!
        )
        val colorStateList = ColorStateList.valueOf(color)
        // Both radio buttons get the same tint, so the checked and unchecked states share one
        // colour.
        CompoundButtonCompat.setButtonTintList(rb_immediate_deletion, colorStateList)
        CompoundButtonCompat.setButtonTintList(rb_days_delay, colorStateList)

        ViewExtension.setCustomTextColor(
            tv_account_deletion_password_confirm,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            tv_account_deletion_deactivation,
            WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            btn_deactivate_account,
            WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key
        )
        ViewExtension.setCustomTextColor(
            btn_go_back,
            WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key
        )
        ComponentColor.setButtonBorderDrawable(btn_go_back)
        ComponentColor.setButtonBorderDrawable(btn_deactivate_account)
        ComponentColor.setInputTextLayoutAndInputEditLayout(
            ed_account_deletion_password,
            til_account_deletion_password
        )
    }

    /**
     * Called with the clicked view. Views that are not RadioButtons, and unchecked events, leave
     * deletionTime unchanged.
     */
    fun onRadioButtonClicked(view: View) {
        // "immediate" flag sent with the deletion request: "1" now, "0" delayed
        if (view is RadioButton) {

            when (view.getId()) {
                R.id.rb_days_delay ->
                    if (view.isChecked)
                        deletionTime = "0"
                R.id.rb_immediate_deletion ->
                    if (view.isChecked)
                        deletionTime = "1"
            }
        }
    }

    /**
     * Walks the panels backward: final steps goes to email verify, email verify goes to basic
     * details. The activity only finishes when neither later panel is showing.
     */
    override fun onBackPressed() {
        if (cl_account_deletion_email_verify.visibility == View.VISIBLE) {
            cl_account_deletion_email_verify.visibility = View.GONE
            cl_account_deletion_basic_details.visibility = View.VISIBLE
        } else if (cl_account_deletion_final_steps.visibility == View.VISIBLE) {
            cl_account_deletion_final_steps.visibility = View.GONE
            cl_account_deletion_email_verify.visibility = View.VISIBLE
        } else {
            finish()
        }
    }

    /**
     * Clears the stored user id and cached counters and messages, resets wallet login state, and
     * removes the launcher badge before restarting.
     */
    override fun onAdvocateDeletionSuccessful(successMessage: String) {
        showToast(successMessage)
        WebKeys.WALLET_LOGIN = ""
        WebKeys.walletLogin = true
        AdvocatePreference.saveStringValue("user_id", "")
        AdvocatePreference.saveBooleanValue("reset_dealer_code", false)
        AdvocatePreference.saveStringValue("unreadCounter", "")
        AdvocatePreference.saveStringValue("unreadMessage", "")
        AdvocatePreference.saveStringValue("utility_image", "")

        ShortcutBadger.removeCount(this)
        val intent = Intent(this, SplashScreenActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the existing task, so the user cannot return
        // to screens from the deleted session.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Makes the first panel's texts and the delete button visible only once the server texts have
     * arrived. The other views are filled without changing their visibility.
     */
    override fun onAdvocateDeletionDetails(advocateDeletionResult: AdvocateDeletionDetailsResult) {
        tv_account_deletion_title.visibility = View.VISIBLE
        tv_account_deletion_next.visibility = View.VISIBLE
        tv_account_deletion_info.visibility = View.VISIBLE
        tv_account_deletion_email_info.visibility = View.VISIBLE
        btn_delete_account.visibility = View.VISIBLE


        tv_account_deletion_title.text = advocateDeletionResult.heading_1
        tv_account_deletion_next.text = advocateDeletionResult.heading_2
        // Html.fromHtml is applied only to text_1 and text_2, so markup in the other server
        // strings is shown as literal text.
        tv_account_deletion_info.text = Html.fromHtml(advocateDeletionResult.text_1)
        tv_account_deletion_email_info.text = Html.fromHtml(advocateDeletionResult.text_2)
        tv_account_deletion_selection.text = advocateDeletionResult.form_heading
        rb_immediate_deletion.text = advocateDeletionResult.form_immediate_option
        rb_days_delay.text = advocateDeletionResult.form_delayed_option
        tv_account_deletion_password_confirm.text = advocateDeletionResult.password_heading
        tv_account_deletion_deactivation.text = advocateDeletionResult.password_text
    }

    /**
     * Both loading and deletion failures end up here and are shown only as a toast. Panels, flags
     * and deletionTime stay as they were, so the user can retry.
     */
    override fun onFailure(errorMessage: String) {
        showToast(errorMessage)
    }
}
