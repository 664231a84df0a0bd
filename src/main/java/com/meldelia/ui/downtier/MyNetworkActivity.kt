/*
 * Runs the downline network screen. It shows earned and pending amounts, a team member count, an
 * optional suggested affiliate message and a grid of share targets. init fills the static parts
 * from stored preferences, then asks SharePresenter for the share permission list and the account
 * figures, each only when the connectivity check passes. The presenter's results come back through
 * onShareAdapter and onShareInformation. onShareInformation stores the training link in
 * trainingLinks, which trainingDocument reads later. Retry maps the indices 0 and 1, given to the
 * connectivity checks, back to the two fetch methods.
 */
package com.meldelia.ui.downtier

import android.content.Intent
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.interfaces.OnShareOption
import com.meldelia.model.MyNetworkUserModel
import com.meldelia.model.MyNetworkUserResult
import com.meldelia.model.SharingList
import com.meldelia.ui.LoadInAppContentActivity
import com.meldelia.ui.share.ShareAdapter
import com.meldelia.ui.share.SharePresenter
import com.meldelia.ui.share.ShareView
import com.meldelia.utils.AdvocateTextView
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ShareFeature
import com.meldelia.web.WebKeys
import com.meldelia.web.WebServices

import org.json.JSONException

/**
 * Acts as the view, share-option listener and connectivity callback for its own presenter, so
 * every network result and retry request is handled in this class.
 */
class MyNetworkActivity : BaseActivity(), ShareView, OnShareOption, InternetConnection {
    /**
     * Created in init before either fetch method runs; reading it before init throws because it is
     * lateinit.
     */
    lateinit var mSharePresenter: SharePresenter
    lateinit var share_message: String
    /**
     * Stays empty until a successful account-details response sets it to the result's
     * how_app_works value; trainingDocument treats empty as "no document".
     */
    var trainingLinks: String? = ""

    override fun init() {
        // Cleared on every init, so the Training Document action shows the "not available" toast
        // until a fresh response arrives.
        trainingLinks = ""
        // Must come before getSharePermission and getUserAccountDetails, which both call into the
        // presenter.
        mSharePresenter = SharePresenter(this, mCustomDialog)
        setScreenTheme()
        setDataInformation()
        getSharePermission()
        getUserAccountDetails()
        // Copies the trimmed text of the suggested-message box, which setDataInformation fills
        // from the stored affiliate message.
        findViewById<Button>(R.id.btn_copy_to_clipboard).setOnClickListener { ShareFeature.setClipboardText(findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).text.toString().trim(), this@MyNetworkActivity) }
    }

    override fun getLayout(): Int = R.layout.activity_my_network

    private fun getSharePermission() {
        val layout = findViewById<ConstraintLayout>(R.id.cl_my_downtier_network)
        // Index 0 is the value Retry maps back to this method.
        if (AppConstants.isInternetConnected(this, this, layout, 0)) {
            val paramsMap = HashMap<String, String>()
            // The non-null assertions mean a null from getStringValue throws here; a missing value
            // with the "" default is sent as an empty string.
            paramsMap["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            paramsMap[WebKeys.DesignAPIKeys.COMPANY_ID.key] = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            paramsMap["device_type"] = "Android"
            mSharePresenter.getSharePermissionList(paramsMap)
        }
    }

    private fun getUserAccountDetails() {
        val layout = findViewById<ConstraintLayout>(R.id.cl_my_downtier_network)
        // Index 1 is the value Retry maps back to this method.
        if (AppConstants.isInternetConnected(this, this, layout, 1)) {
            mSharePresenter.getUserAmountDetails()
        }
    }

    private fun setDataInformation() {
        val companyAffiliate = AdvocatePreference.getStringValue(WebKeys.AFFILIATE_MESSAGE, "")!!
        // The title comes from DBHelper for the current company code, with "My Network" as the
        // fallback text.
        findViewById<View>(R.id.il_navigation_layout).findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName("left_my_network", mCompanyCode, "My Network")
        findViewById<View>(R.id.il_navigation_layout).findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
        // The literal text "null" counts as absent, like an empty string, so the label, copy
        // button and message box are hidden together.
        if (companyAffiliate == "null" || companyAffiliate.isEmpty()) {
            findViewById<AdvocateTextView>(R.id.tv_affiliate_suggested).visibility = View.GONE
            findViewById<Button>(R.id.btn_copy_to_clipboard).visibility = View.GONE
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).visibility = View.GONE
        } else {
            // Not focusable, so the user cannot edit the message, but ScrollingMovementMethod
            // still lets long text scroll inside the box.
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).isFocusable = false
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).isVerticalScrollBarEnabled = true
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).movementMethod = ScrollingMovementMethod()
            findViewById<AdvocateTextView>(R.id.tv_affiliate_suggested).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_copy_to_clipboard).visibility = View.VISIBLE
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).visibility = View.VISIBLE
            // Reads the same preference as companyAffiliate again; the value shown is the one the
            // visibility check just tested.
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(AdvocatePreference.getStringValue(WebKeys.AFFILIATE_MESSAGE, "")!!)
        }
    }

    private fun setScreenTheme() {
        val navigationView = findViewById<View>(R.id.il_navigation_layout)
        ComponentColor.setNavigationBarTheme(navigationView, 1, this, findViewById<ImageView>(R.id.iv_my_downtier_main_image))
        findViewById<TextView>(R.id.tv_icon_copy_affiliate_code).typeface = AdvocateApp.fontAwesome
        findViewById<TextView>(R.id.tv_icon_team_tiers_member).typeface = AdvocateApp.fontAwesome
        findViewById<TextView>(R.id.tv_icon_training_document_link).typeface = AdvocateApp.fontAwesome
        // The icons, hints and dividers of the top and bottom menus take the tab text color. The
        // menu backgrounds below take the tab color.
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_icon_copy_affiliate_code), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_icon_team_tiers_member), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_icon_training_document_link), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_training_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_copy_affiliate_code_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_team_tier_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_team_tier_divider), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_training_document_divider), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)
        ComponentColor.setBackgroundColor(findViewById<ConstraintLayout>(R.id.cl_top_menu_view), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!)
        ComponentColor.setBackgroundColor(findViewById<ConstraintLayout>(R.id.cl_bottom_menu_view), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!)
        // The statistic values, their labels and dividers take the toolbar text color, set apart
        // from the menu colors.
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_pending_amount_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_team_member_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_total_earned_hint), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_my_down_tier_pending), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_my_down_tier_member), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_my_down_tier_earned), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_team_member_divider), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_total_earned_divider), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        // The section labels and the message box border use the general app text color.
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_affiliate_suggested), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<AdvocateTextView>(R.id.tv_shared_suggested), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        ComponentColor.setButtonBorderDrawable(findViewById<Button>(R.id.btn_copy_to_clipboard))
        ComponentColor.setTextColor(findViewById<Button>(R.id.btn_copy_to_clipboard), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        ComponentColor.setEditTextBoarderLayoutColor(findViewById<EditText>(R.id.ed_my_down_tier_suggest_message), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        ComponentColor.setEditTextColor(findViewById<EditText>(R.id.ed_my_down_tier_suggest_message))
    }

    /**
     * Opens the stored training link in LoadInAppContentActivity only when one has been received.
     * Otherwise it shows a long toast.
     */
    fun trainingDocument(view: View) {
        if (trainingLinks!!.isNotEmpty() && trainingLinks != null) {
            startActivity(Intent(this@MyNetworkActivity, LoadInAppContentActivity::class.java)
                    .putExtra("actionTitle", "Training Document")
                    .putExtra("actionLink", trainingLinks)
                    .putExtra("isMonitoringShow", "0")
            )
        } else {
            Toast.makeText(this@MyNetworkActivity, "Training Document is not available", Toast.LENGTH_LONG).show()
        }
    }

    fun shareAffiliateCode(view: View) {
        // The stored referral code is turned into an invite URL, which is copied to the clipboard
        // instead of being shared.
        val referralCode: String = AdvocatePreference.getStringValue("refer_your_code", "")!!
        ShareFeature.setClipboardText(ShareFeature.getInviteUrl(referralCode), this@MyNetworkActivity)
    }

    fun onTeamTierClick(view: View) {
        // The user id is appended as a raw query parameter. For example, user id 42 gives
        // LOAD_TIER_PAGE + "?user_id=42".
        startActivity(Intent(this@MyNetworkActivity, LoadInAppContentActivity::class.java)
                .putExtra("actionTitle", "Team Tiers")
                .putExtra("actionLink", WebServices.LOAD_TIER_PAGE + "?user_id=" + AdvocatePreference.getStringValue("user_id", ""))
                .putExtra("isMonitoringShow", "0")
        )
    }

    //---------- Share Options -----
    override fun onShareAdapter(list: ArrayList<SharingList>) {
        // With an empty list the grid is hidden rather than shown blank.
        if (list.isEmpty()) {
            findViewById<RecyclerView>(R.id.rv_share_menu_option).visibility = View.GONE
        } else {
            // Share targets are laid out three per row.
            findViewById<RecyclerView>(R.id.rv_share_menu_option).layoutManager = GridLayoutManager(this, 3)
            // This activity is passed to the adapter along with the fixed arguments 1, 1 and true.
            val mPostOptionAdapter = ShareAdapter(list, this, 1, 1, true)
            findViewById<RecyclerView>(R.id.rv_share_menu_option).adapter = mPostOptionAdapter
        }
    }

    //------- Result -----
    override fun onShareInformation(sharePermissionResult: Any) {
        // The presenter result arrives untyped and is cast to MyNetworkUserModel; only
        // JSONException is handled in the catch below.
        try {
            val myNetworkUserModel: MyNetworkUserModel = sharePermissionResult as MyNetworkUserModel
            Log.e("MyNetwork", "dadas: $myNetworkUserModel")
            // Success is the string "1". Any other value shows the server's message instead of
            // updating the figures.
            if (myNetworkUserModel.success == "1") {
                val result: MyNetworkUserResult = myNetworkUserModel.result
                // Converting through toString means a numeric or a text field both parse. For
                // example, "12.5" becomes 12.5 and is shown as "$12.50". Non-numeric text throws
                // NumberFormatException.
                val totalEarned: Double = result.totalEarned.toString().toDouble()
                val pending: Double = result.pendingAmt.toString().toDouble()
                // String.format uses the device's default locale, so the decimal separator follows
                // the device settings.
                findViewById<AdvocateTextView>(R.id.tv_my_down_tier_earned).text = "$" + String.format("%.2f", totalEarned)
                findViewById<AdvocateTextView>(R.id.tv_my_down_tier_member).text = result.teamMembers.toString()
                findViewById<AdvocateTextView>(R.id.tv_my_down_tier_pending).text = "$" + String.format("%.2f", pending)
                // This stores the link that trainingDocument later opens.
                trainingLinks = result.how_app_works
            } else {
                Toast.makeText(this@MyNetworkActivity, myNetworkUserModel.message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Prints the stack trace and shows the exception message as a short toast.
            Toast.makeText(this@MyNetworkActivity, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Presenter error messages are ignored on this screen.
     */
    override fun onErrorMessage(errorMessage: String) {}
    //-----------OnShare Option Click---------------------
    override fun onShareClick(content: SharingList, linkString: String) {
        // Matches exact share names; a name outside these six does nothing.
        when (content.sharingName) {
            "SMS" -> ShareFeature.sharePostOnSMS(this, linkString)
            "Email" -> ShareFeature.sharePostOnEmail(this, linkString)
            "Facebook" -> ShareFeature.sendFaceBookPost(this, linkString)
            "Twitter" -> ShareFeature.sharePostOnTwitter(this, linkString)
            "Nextdoor" -> ShareFeature.sharePostOnNextDoor(this, linkString)
            "WhatsApp" -> ShareFeature.sharePostOnWhatsApp(this, linkString)
        }
    }

    /**
     * Only 0 and 1 are used. They are the indices given to isInternetConnected in
     * getSharePermission and getUserAccountDetails; any other value is ignored.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> getSharePermission()
            1 -> getUserAccountDetails()
        }
    }

    /**
     * Does nothing here, because the share grid is filled directly in onShareAdapter.
     */
    override fun onShowShareOptions() {}
}
