/*
 * Shows the app's sign-in screen: it checks the email and password typed in, then passes them to
 * LoginPresenter, which reports back through the LoginView callbacks that open the next screen.
 * WebKeys.isWalletLogin() picks between two modes. When it is true, a full login is sent with the
 * device token and the stored company code, and Back asks for confirmation. When it is false, the
 * screen is set up as a wallet re-login: the stored email is filled in and locked, a "wallet"
 * request is sent, and Back simply closes the screen. A separate path fetches the company's sales
 * reps before account creation, and Retry re-runs whichever of the two network actions failed its
 * connectivity check.
 */
package com.meldelia.ui.login

import android.app.Dialog
import android.content.Intent
import android.graphics.Point
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.SalesRepModel
import com.meldelia.ui.PrivacyPolicyActivity
import com.meldelia.ui.companycode.CompanyCodeActivity
import com.meldelia.ui.createaccount.CreateAccountActivity
import com.meldelia.ui.dashborad.DashBoardActivity
import com.meldelia.ui.forgotpassword.ForgotPasswordActivity
import com.meldelia.ui.salesRep.SalesRepActivity
import com.meldelia.ui.wallet.AdvocateWalletActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Acts as the presenter's LoginView, as the InternetConnection callback that
 * AppConstants.isInternetConnected uses for retries, and as the IDialogInterface target of the
 * exit confirmation dialog.
 */
class LoginActivity : BaseActivity(), LoginView, InternetConnection, IDialogInterface {

    /**
     * Created in init() before the listeners are attached, so every path that reaches loginCall()
     * finds it set.
     */
    lateinit var loginPresenter: LoginPresenter

    /**
     * pos is the last argument that loginCall (0) and getSaleReps (1) pass to
     * AppConstants.isInternetConnected. Retry(0) repeats the login and Retry(1) repeats the
     * sales-rep fetch, after their own checks run again. Any other value does nothing.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> loginCall()
            1 -> getSaleReps()
        }
    }

    /**
     * Success callback for the wallet login path. The login screen is finished, so Back from the
     * wallet does not return here.
     */
    override fun onWalletLoginResponse() {
        startActivity(Intent(this, AdvocateWalletActivity::class.java))
        finish()
    }

    /**
     * The reset_dealer_code flag that onCompanyCodeClicked sets to true is cleared here, before
     * the dashboard opens and this screen finishes.
     */
    override fun onLoginSuccessFully() {
        AdvocatePreference.saveBooleanValue("reset_dealer_code", false)
        startActivity(Intent(this, DashBoardActivity::class.java))
        finish()
    }

    override fun onFailure(errorMessage: String) {
        showToast(errorMessage)
    }

    /**
     * Layout resource that BaseActivity inflates. The view IDs looked up below must exist in it.
     */
    override fun getLayout(): Int {
        return R.layout.activity_login
    }

    /**
     * Set-up runs in a fixed order: the presenter is created, the privacy screen is launched if
     * needed, the variant-specific views are set, then the theme, then the listeners. Wallet mode
     * runs last because it overrides several visibilities set earlier.
     */
    override fun init() {
        // The returned instance is not kept. The call happens before setWalletSettings looks up a
        // title through DBHelper.getTitleName.
        DBHelper.getInstance(this@LoginActivity)
        loginPresenter = LoginPresenter(this, mCustomDialog)
        // The preference defaults to true, so the privacy policy screen opens with request code 4
        // until the flag has been saved as false.
        if (AdvocatePreference.getBooleanValue("is_allow_privacy", true)) {
            startActivityForResult(
                Intent(this, PrivacyPolicyActivity::class.java).putExtra(
                    "is_privacy_policy_value",
                    "yes"
                ).putExtra("is_terms_and_condition_pop", false)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 4
            )
        }
        // The reset-company-code link is shown only for these two app variants. For reseller apps
        // its text comes from the stored dealer screen title, with any "Select", "select" or
        // "SELECT" replaced, e.g. "Select Dealer" becomes "Change Dealer".
        if (AppConstants.isApplicationMeldeliaApp(this)) {
            findViewById<TextView>(R.id.tv_reset_company_code).visibility = View.VISIBLE
        } else if (AppConstants.isReSellerCompanyApp(this)) {
            findViewById<TextView>(R.id.tv_reset_company_code).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_reset_company_code).text =
                AdvocatePreference.getStringValue("dealer_screen_title", "")!!
                    .replace("Select", "Change").replace("select", "Change")
                    .replace("SELECT", "Change")
        }

        setLoginTheme()
        setOnListenerEdit()
        // Create Account is hidden for these company or app variants and shown otherwise. In
        // wallet mode setWalletSettings hides it anyway.
        findViewById<Button>(R.id.btn_Login_CreateAccount).visibility =
            if (AppConstants.isAppSSAmbassadorConnect(
                    this,
                    mCompanyCode
                ) || AppConstants.isAppHomeFranchiseConcepts(
                    mCompanyCode
                )
                || AppConstants.isIonSolarApp()
            ) View.GONE else View.VISIBLE
        // isWalletLogin() being false is the case that switches the screen into wallet re-login
        // mode.
        if (!WebKeys.isWalletLogin()) {
            setWalletSettings()
        }
    }

    /**
     * Rebuilds the screen for a returning wallet user: the stored email is filled in, the username
     * field is locked, and the sign-in label text changes. The create-account, reset-company-code
     * and wallet message views are hidden, and the forgot-password link is shown. The navigation
     * bar gets a referral button and a title.
     */
    private fun setWalletSettings() {
        findViewById<TextInputEditText>(R.id.ed_new_login_UserName).setText(
            AdvocatePreference.getStringValue(
                "email",
                ""
            )
        )
        // With the field disabled, the user can only submit the stored email. isValidateRequired
        // still checks it, so an empty or malformed stored value blocks login.
        findViewById<TextInputEditText>(R.id.ed_new_login_UserName).isEnabled = false
        findViewById<TextView>(R.id.label_signIn).text =
            resources.getText(R.string.re_enter_your_username_and_password)
        findViewById<TextView>(R.id.label_signIn).textSize = 17f
        findViewById<TextView>(R.id.label_signIn).isAllCaps = false

        findViewById<TextView>(R.id.tv_login_wallet_username_message).visibility = View.GONE
        findViewById<Button>(R.id.btn_Login_CreateAccount).visibility = View.GONE
        findViewById<TextView>(R.id.tv_forget_password).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_reset_company_code).visibility = View.GONE

        AppConstants.addReferralFromAllScreen(
            (findViewById<View>(R.id.il_login_navigation_bra)
                .findViewById<TextView>(R.id.ivAddReferral)), this, mCustomDialog
        )

        findViewById<View>(R.id.il_login_navigation_bra).visibility = View.VISIBLE
        // The title is looked up for the current company, with "Meldelia Wallet" as the fallback
        // text.
        findViewById<View>(R.id.il_login_navigation_bra)
            .findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName(
            "left_meldelia_wallet",
            mCompanyCode,
            "Meldelia Wallet"
        )

        // The screen width in pixels picks the layout weights for the two divider lines and the
        // label between them.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x
        var empParam: LinearLayout.LayoutParams? = null
        // The divider lines are one _1sdp dimension tall, with weight 0.3 up to 720 px, 0.4 up to
        // 1080 px and 0.3 above that. For example, a 1080 px wide screen gets 0.4 per line and 1.2
        // for the label.
        empParam = if (width <= 720) {
            val height = resources.getDimensionPixelOffset(R.dimen._1sdp)
            LinearLayout.LayoutParams(
                0, height, 0.3f
            )
        } else if (width <= 1080) {
            val height = resources.getDimensionPixelOffset(R.dimen._1sdp)
            LinearLayout.LayoutParams(
                0, height, 0.4f
            )
        } else {
            val height = resources.getDimensionPixelOffset(R.dimen._1sdp)
            LinearLayout.LayoutParams(
                0, height, 0.3f
            )
        }

        // The label gets weight 1.5 up to 720 px, 1.2 up to 1080 px and 1.0 above, so its share
        // narrows as the screen widens.
        val layoutParams = if (width <= 720) {
            LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f
            )
        } else
            if (width <= 1080) {
                LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f
                )
            } else {
                LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
                )
            }
        empParam.gravity = Gravity.CENTER
        layoutParams.gravity = Gravity.CENTER
        // Both divider lines are given the same params object, so any later change to it affects
        // both.
        findViewById<View>(R.id.left_line).layoutParams = empParam
        findViewById<View>(R.id.right_line).layoutParams = empParam
        findViewById<TextView>(R.id.label_signIn).layoutParams = layoutParams
    }

    /**
     * Attaches the inline checks: the keyboard's Next and Done actions, and focus loss on each
     * field. Each check marks the field in error or restores its normal look. Only the password
     * Done action starts a login.
     */
    private fun setOnListenerEdit() {
        findViewById<TextInputEditText>(R.id.ed_new_login_UserName)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_NEXT || event?.action == KeyEvent.ACTION_DOWN) {
                    if (v.text == null || v.text.isEmpty()) {
                        ComponentColor.setErrorMessages(
                            findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                            findViewById<TextInputLayout>(R.id.til_login_userName),
                            "Enter Email", "#ff0000"
                        )
                        // Every path returns false, so the keyboard's default handling, such as
                        // moving focus to the password field, still runs after an error is shown.
                        return@setOnEditorActionListener false
                    }
                    if (!VaildationManager.isEmailValid(v.text.toString().trim())) {
                        ComponentColor.setErrorMessages(
                            findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                            findViewById<TextInputLayout>(R.id.til_login_userName),
                            "Enter Valid Email", "#ff0000"
                        )
                        return@setOnEditorActionListener false
                    }
                    setDefaultColor(
                        findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                        findViewById<TextInputLayout>(R.id.til_login_userName), "Email"
                    )
                }
                false
            }

        findViewById<TextInputEditText>(R.id.ed_new_login_password)
            .setOnEditorActionListener { v, actionId, _ ->
                if (actionId == (EditorInfo.IME_ACTION_DONE)) {
                    if (v.text == null || v.text.isEmpty()) {
                        ComponentColor.setErrorMessages(
                            findViewById<TextInputEditText>(R.id.ed_new_login_password),
                            findViewById<TextInputLayout>(R.id.til_login_userPassword),
                            "Enter Password",
                            "#ff0000"
                        )
                        return@setOnEditorActionListener false
                    }
                    setDefaultColor(
                        findViewById<TextInputEditText>(R.id.ed_new_login_password),
                        findViewById<TextInputLayout>(R.id.til_login_userPassword),
                        "Password"
                    )
                    AppConstants.hideSoftKeyboard(this@LoginActivity, this@LoginActivity.currentFocus)
                    loginCall()
                }
                false
            }
        // When the username loses focus, it is checked in this order: empty after trimming, then
        // invalid email format, else its normal look is restored. Only the first failing check
        // shows.
        findViewById<TextInputEditText>(R.id.ed_new_login_UserName)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    when {
                        findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString()
                            .trim().isEmpty() -> {
                            ComponentColor.setErrorMessages(
                                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                                findViewById<TextInputLayout>(R.id.til_login_userName),
                                "Enter Email", "#ff0000"
                            )
                        }
                        !VaildationManager.isEmailValid(
                            findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString()
                                .trim()
                        ) -> {
                            ComponentColor.setErrorMessages(
                                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                                findViewById<TextInputLayout>(R.id.til_login_userName),
                                "Enter Valid Email", "#ff0000"
                            )
                        }
                        else -> {
                            setDefaultColor(
                                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                                findViewById<TextInputLayout>(R.id.til_login_userName), "Email"
                            )
                        }
                    }
                }
            }
        // When the password loses focus, a blank or whitespace-only value is marked as missing.
        // Otherwise its normal look and "Password" hint return.
        findViewById<TextInputEditText>(R.id.ed_new_login_password)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    if (findViewById<TextInputEditText>(R.id.ed_new_login_password).text.toString()
                            .trim().isBlank()
                    ) {
                        ComponentColor.setErrorMessages(
                            findViewById<TextInputEditText>(R.id.ed_new_login_password),
                            findViewById<TextInputLayout>(R.id.til_login_userPassword),
                            "Enter Password", "#ff0000"
                        )
                    } else {
                        setDefaultColor(
                            findViewById<TextInputEditText>(R.id.ed_new_login_password),
                            findViewById<TextInputLayout>(R.id.til_login_userPassword),
                            "Password"
                        )
                    }
                }
            }
    }

    /**
     * Applies the stored design settings: the navigation bar theme, the logo, button and text
     * colors, underline tints and divider colors. Each color is read from a stored preference with
     * an empty default.
     */
    private fun setLoginTheme() {
        ComponentColor.setNavigationBarTheme(
            findViewById(R.id.il_login_navigation_bra), 1, this,
            findViewById<ImageView>(R.id.img_login_main)
        )
        // The toolbar back icon goes through onBackPressed, so it gets the same exit confirmation
        // as the system Back key.
        findViewById<View>(R.id.il_login_navigation_bra).findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener {
                onBackPressed()

            }
        findViewById<View>(R.id.il_login_navigation_bra).findViewById<TextView>(R.id.textRight).visibility = View.GONE

        // The logo is loaded with Glide from the value stored under the APP_LOGO key.
        Glide.with(this)
            .load(
                AdvocatePreference.getStringValue(
                    WebKeys.GetDesignAPIKeys.APP_LOGO.key,
                    ""
                )
            )
            .into(findViewById<ImageView>(R.id.img_logo))
        // Both buttons take their text color from APP_BUTTON_TEXT_COLOR. Plain labels use
        // APP_TEXT_COLOR.
        ComponentColor.setButtonBorderDrawable(findViewById(R.id.btn_sign_in))
        ComponentColor.setButtonBorderDrawable(findViewById(R.id.btn_Login_CreateAccount))
        ComponentColor.setTextColor(
            findViewById(R.id.btn_Login_CreateAccount), AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, ""
            )!!
        )
        ComponentColor.setTextColor(
            findViewById(R.id.btn_sign_in), AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, ""
            )!!
        )

        ComponentColor.setEditTextColor(
            findViewById<TextInputEditText>(R.id.ed_new_login_password)
        )
        ComponentColor.setEditTextColor(
            findViewById<TextInputEditText>(R.id.ed_new_login_UserName)
        )
        ComponentColor.setTextColor(
            findViewById(R.id.tv_forget_password),
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )
        ComponentColor.setTextColor(
            findViewById(R.id.tv_login_wallet_username_message),
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )
        ComponentColor.setTextColor(
            findViewById(R.id.label_signIn),
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )

        ComponentColor.setTextColor(
            findViewById(R.id.tv_reset_company_code), AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, ""
            )!!
        )
        ComponentColor.setEditTextTintLineColor(findViewById<TextInputEditText>(R.id.ed_new_login_UserName))
        ComponentColor.setTextInputLayoutTintLineColor(findViewById<TextInputEditText>(R.id.ed_new_login_UserName))
        ComponentColor.setTextInputLayoutDefaulHintTextColor(findViewById(R.id.til_login_userName))
        ComponentColor.setEditTextTintLineColor(findViewById<TextInputEditText>(R.id.ed_new_login_password))
        ComponentColor.setTextInputLayoutTintLineColor(findViewById<TextInputEditText>(R.id.ed_new_login_password))
        ComponentColor.setTextInputLayoutDefaulHintTextColor(findViewById(R.id.til_login_userPassword))
        // The divider lines are colored with the text-box background color, not a text color.
        ComponentColor.setBackgroundColor(
            findViewById(R.id.left_line), AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, ""
            )!!
        )
        ComponentColor.setBackgroundColor(
            findViewById(R.id.right_line), AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, ""
            )!!
        )
        // The watermark shows only when LITE_VERSION is stored as exactly "1". Any other value,
        // including a missing one, hides it.
        if (AdvocatePreference.getStringValue(WebKeys.LITE_VERSION, "") == "1")
            findViewById<ImageView>(R.id.iv_login_watermark).visibility = View.VISIBLE
        else findViewById<ImageView>(R.id.iv_login_watermark).visibility = View.GONE
    }

    /**
     * Acts only for the reset-company-code link. It sets both reset flags, opens the company code
     * screen and finishes, so Back does not return to this login. A successful login later clears
     * reset_dealer_code again.
     */
    fun onCompanyCodeClicked(view: View) {
        if (view.id == R.id.tv_reset_company_code) {
            AdvocatePreference.saveBooleanValue("reset_company_code", true)
            AdvocatePreference.saveBooleanValue("reset_dealer_code", true)
            startActivity(
                Intent(
                    this,
                    CompanyCodeActivity::class.java
                )
            )
            finish()
        }
    }

    /**
     * Dispatches button taps by view ID. Forgot-password opens on top of this screen without
     * finishing it, so Back returns here.
     */
    fun onClickServerCall(view: View) {
        when (view.id) {
            R.id.btn_sign_in -> loginCall()
            R.id.btn_Login_CreateAccount -> getSaleReps()
            R.id.tv_forget_password -> startActivity(
                Intent(
                    this,
                    ForgotPasswordActivity::class.java
                )
            )
        }
    }

    /**
     * Fetches the company's sales reps before account creation. The connectivity check uses retry
     * index 1, which Retry maps back to this method. A progress dialog stays up until either
     * callback hides it.
     */
    private fun getSaleReps() {
        if (AppConstants.isInternetConnected(
                this,
                this,
                findViewById<RelativeLayout>(R.id.rel_login_main),
                1
            )
        ) {
            mCustomDialog.setDialogTitle("Getting Sales Rep Information...")
            mCustomDialog.show()
            val mApiService = WebRetroFitHelper.getRetrofitInstance()
                .create(WebApi::class.java)
            WebCalls().getAllCompanySaleRep(
                mApiService,
                AdvocatePreference.getStringValue(
                    WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, ""
                )!!, object : IWebserviceResponse {
                    // On failure the dialog is hidden and the error message is shown. Nothing is
                    // stored and no screen opens.
                    override fun onFailureResponse(errorMessage: String) {
                        mCustomDialog.hide()
                        showToast(errorMessage)
                    }

                    // The body must be a SalesRepModel or the cast throws. Only success "1" leads
                    // anywhere: exactly one rep opens account creation directly, with that rep
                    // saved in WebKeys.selectedSales. Zero or several reps open SalesRepActivity,
                    // with the full list saved in AppConstants.companySaleRepsList. Any other
                    // success value shows the server message. The dialog is hidden on every
                    // success path.
                    override fun onSuccessResponse(body: Any?) {
                        val salesRepModel = (body as SalesRepModel)
                        Log.e("LoginActivity", "SaleRepResponse: " + salesRepModel.result.size)
                        if (salesRepModel.success == "1") {
                            if (salesRepModel.result.size == 1) {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        CreateAccountActivity::class.java
                                    ).putExtra(
                                        "accountType", "create"
                                    )
                                )
                                WebKeys.selectedSales =
                                    salesRepModel.result[0]
                            } else {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        SalesRepActivity::class.java
                                    )
                                )
                                AppConstants.companySaleRepsList =
                                    salesRepModel.result
                            }
                        } else
                            showToast(salesRepModel.message)
                        mCustomDialog.hide()
                    }
                }
            )
        }
    }


    /**
     * The connectivity check runs first, with retry index 0. Because && stops early, field errors
     * are not shown while offline. Email and password are trimmed before sending.
     */
    private fun loginCall() {
        if (AppConstants.isInternetConnected(
                this,
                this,
                findViewById<RelativeLayout>(R.id.rel_login_main),
                0
            ) && isValidateRequired()
        ) {
            if (WebKeys.isWalletLogin())
                // The full login sends empty provider fields, the stored push token, device type
                // "Android" and the company code saved in preferences. The presenter answers
                // through onLoginSuccessFully or onFailure.
                loginPresenter.onLoginServerCall(
                    object : HashMap<String, String>() {
                        init {
                            put(
                                WebKeys.LoginAPIKeys.EMAIL.key, findViewById<TextInputEditText>(
                                    R.id.ed_new_login_UserName
                                ).text.toString().trim()
                            )
                            put(
                                WebKeys.LoginAPIKeys.PASSWORD.key, findViewById<TextInputEditText>(
                                    R.id.ed_new_login_password
                                ).text.toString().trim()
                            )
                            put(WebKeys.LoginAPIKeys.PROVIDER.key, "")
                            put(WebKeys.LoginAPIKeys.PROVIDE_ID.key, "")
                            put(
                                WebKeys.LoginAPIKeys.DEVICETOKEN.key,
                                AdvocatePreference.getStringValue(
                                    "token", ""
                                )!!
                            )
                            put(WebKeys.LoginAPIKeys.DEVICETYPE.key, "Android")
                            put(
                                WebKeys.LoginAPIKeys.COMPANY_CODE.key,
                                AdvocatePreference.getStringValue(
                                    WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, ""
                                )!!
                            )
                        }
                    }
                )
            else
                loginPresenter.onAdvocateWalletLogin(
                    object : HashMap<String, String>() {
                        init {
                            put(
                                WebKeys.LoginAPIKeys.EMAIL.key, findViewById<TextInputEditText>(
                                    R.id.ed_new_login_UserName
                                ).text.toString().trim()
                            )
                            put(
                                WebKeys.LoginAPIKeys.PASSWORD.key, findViewById<TextInputEditText>(
                                    R.id.ed_new_login_password
                                ).text.toString().trim()
                            )
                            put(WebKeys.LoginAPIKeys.TYPE.key, "wallet")
                            put(WebKeys.LoginAPIKeys.COMPANY_CODE.key, mCompanyCode)
                        }
                    }
                )
        }
    }

    /**
     * Returns true only when the username is non-empty after trimming, is a valid email and the
     * password is non-empty. It stops at the first failure and marks that field. On success both
     * fields return to their normal look.
     */
    private fun isValidateRequired(): Boolean {
        if (findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString()
                .trim().isEmpty()
        ) {
            ComponentColor.setErrorMessages(
                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                findViewById<TextInputLayout>(R.id.til_login_userName),
                "Enter Email", "#ff0000"
            )
            return false
        }

        if (!VaildationManager.isEmailValid(
                findViewById<TextInputEditText>(R.id.ed_new_login_UserName).text.toString().trim()
            )
        ) {
            ComponentColor.setErrorMessages(
                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                findViewById<TextInputLayout>(R.id.til_login_userName),
                "Enter Valid Email", "#ff0000"
            )
            return false
        }
        // This check uses the raw password text without trimming, unlike the focus check, so a
        // value of spaces passes here.
        if (findViewById<TextInputEditText>(R.id.ed_new_login_password)
                .text.toString().isEmpty()
        ) {
            // The username is known to be valid at this point, so its error look is cleared before
            // the password error is shown.
            setDefaultColor(
                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                findViewById<TextInputLayout>(R.id.til_login_userName),
                "Email"
            )

            ComponentColor.setErrorMessages(
                findViewById<TextInputEditText>(R.id.ed_new_login_password),
                findViewById<TextInputLayout>(R.id.til_login_userPassword),
                "Enter Password", "#ff0000"
            )
            return false
        } else {
            setDefaultColor(
                findViewById<TextInputEditText>(R.id.ed_new_login_UserName),
                findViewById<TextInputLayout>(R.id.til_login_userName),
                "Email"
            )
            setDefaultColor(
                findViewById<TextInputEditText>(R.id.ed_new_login_password),
                findViewById<TextInputLayout>(R.id.til_login_userPassword),
                "Password"
            )
        }
        return true
    }

    /**
     * Undoes the error look from ComponentColor.setErrorMessages: the tint colors and default hint
     * color come back, and the hint is set to the given label, such as "Email" or "Password".
     */
    private fun setDefaultColor(
        edNewLoginUsername: TextInputEditText,
        tilLoginUsername: TextInputLayout, message: String
    ) {
        ComponentColor.setEditTextTintLineColor(
            edNewLoginUsername
        )
        ComponentColor.setTextInputLayoutTintLineColor(
            edNewLoginUsername
        )
        ComponentColor.setTextInputLayoutDefaulHintTextColor(tilLoginUsername)
        tilLoginUsername.hint = message
    }

    /**
     * In wallet mode Back closes the screen at once. Otherwise a confirmation dialog opens with
     * pass type 1, which onYesClick checks before finishing.
     */
    override fun onBackPressed() {
        if (!WebKeys.isWalletLogin())
            finish()
        else
            ConfirmationDialog(
                this@LoginActivity,
                1, this
            ).openDialogForConfirmation(
                "Are you sure you want to exit?",
                "Yes", "No"
            )
    }

    /**
     * Finishes only for pass type 1, the exit confirmation. For other types the dialog stays open.
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        if (passType == 1) {
            mDialog.dismiss()
            finish()
        }
    }

    /**
     * Dismisses the dialog for any pass type and leaves the screen open.
     */
    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }

}
