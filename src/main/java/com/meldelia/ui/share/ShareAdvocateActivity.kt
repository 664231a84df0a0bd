/*
 * Shows the share screen: it loads the share options the server allows for the user, lays them out
 * as a grid or a list, and fills a read-only box with a suggested post the user can copy. init
 * reads the two stored messages, wires the buttons and asks the presenter for the share option
 * list; the presenter answers through onShareAdapter or onErrorMessage. onShareAdapter fills the
 * RecyclerView and then calls isMlmEnable, which falls through to setShareMessageContentDetail
 * when no referral code is stored. Those methods pick what to show from the two messages and two
 * stored permission flags, and onShareClick sends a tapped option's link to the matching share
 * helper.
 */
package com.meldelia.ui.share

import android.graphics.Color
import android.graphics.Typeface
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.interfaces.OnShareOption
import com.meldelia.model.SharingList
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ShareFeature
import com.meldelia.web.WebKeys

class ShareAdvocateActivity : BaseActivity(), ShareView, OnShareOption, InternetConnection {

    /**
     * Created in init before requestToGetPermission runs, so Retry and the first request can
     * always use it.
     */
    lateinit var mSharePresenter: SharePresenter

    /**
     * Both messages come from preferences and are never null after init; an absent value or the
     * literal text "null" is held as "".
     */
    lateinit var referralMessage: String
    lateinit var becomeAdvocateMessage: String

    lateinit var shareAdapter: ShareAdapter

    lateinit var shareReferralMeldeliaList: java.util.ArrayList<SharingList>

    override fun getLayout(): Int {
        return R.layout.activity_share_advocate
    }

    /**
     * Re-runs the request only for position 0, the same position requestToGetPermission hands to
     * the connectivity check.
     */
    override fun Retry(pos: Int) {
        if (pos == 0) {
            requestToGetPermission()
        }
    }

    override fun onShareClick(content: SharingList, linkString: String) {
        // Matches on the exact, case-sensitive option name; any other name does nothing.
        when (content.sharingName) {
            "SMS" -> {
                ShareFeature.sharePostOnSMS(this, linkString)
            }
            "Email" -> {
                ShareFeature.sharePostOnEmail(this, linkString)
            }
            "Facebook" -> {
                ShareFeature.sendFaceBookPost(this, linkString)
            }
            "Twitter" -> {
                ShareFeature.sharePostOnTwitter(this, linkString)
            }
            "Nextdoor" -> {
                ShareFeature.sharePostOnNextDoor(this, linkString)
            }
            "WhatsApp" -> {
                ShareFeature.sharePostOnWhatsApp(this, linkString)
            }
        }
    }

    override fun onShareInformation(sharePermissionResult: Any) {

    }

    override fun onErrorMessage(errorMessage: String) {
        showToast(errorMessage)
    }

    override fun init() {
        // Must run before requestToGetPermission, which calls into the presenter.
        mSharePresenter = SharePresenter(this, mCustomDialog, true)
        applyScreenTheme()
        findViewById<View>(R.id.il_share_navigation_bar).findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener {
                finish()
            }
        // The !! holds only while getStringValue returns the given default for missing keys.
        referralMessage = AdvocatePreference.getStringValue(WebKeys.SHARE_REFERRAL_MESSAGE, "")!!
        becomeAdvocateMessage = AdvocatePreference.getStringValue("becomeadvocate", "")!!
        // A stored literal "null" is turned into "", so the empty checks in isReferralShareEnable
        // treat it as no message.
        if (referralMessage == "null") referralMessage = ""
        if (becomeAdvocateMessage == "null") becomeAdvocateMessage = ""
        setOnClickListener()
        requestToGetPermission()
    }

    private fun setOnClickListener() {
        // Copies the trimmed text, and only when it is not blank, so an empty box leaves the
        // clipboard alone.
        findViewById<Button>(R.id.btn_copy_to_clipboard).setOnClickListener {
            if (findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).text.toString().trim().isNotEmpty()) {
                ShareFeature.setClipboardText(
                    findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).text.trim().toString(), this
                )
            }
        }

        // Switches the box to the become-advocate message and highlights this button; it acts only
        // while referralMessage is non-empty.
        findViewById<Button>(R.id.btn_become_advocate_suggest_post).setOnClickListener {
            if (referralMessage.isNotEmpty() && referralMessage != "null") {
                findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(becomeAdvocateMessage)
                setTransparentButton(
                    findViewById(R.id.btn_referral_suggest_post),
                    findViewById(R.id.btn_become_advocate_suggest_post)
                )
            }
        }

        // The mirror of the listener above: shows the referral message and highlights the referral
        // button, acting only while becomeAdvocateMessage is non-empty.
        findViewById<Button>(R.id.btn_referral_suggest_post).setOnClickListener {
            if (becomeAdvocateMessage.isNotEmpty() && becomeAdvocateMessage != "null") {
                findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(referralMessage)
                setTransparentButton(
                    findViewById(R.id.btn_become_advocate_suggest_post),
                    findViewById(R.id.btn_referral_suggest_post)
                )
            }
        }
    }

    private fun requestToGetPermission() {
        // When there is no connection the request is skipped; this activity is passed as the
        // InternetConnection, so a retry comes back through Retry with position 0.
        if (AppConstants.isInternetConnected(
                this, this, findViewById<ConstraintLayout>(R.id.cl_share_main),
                0
            )
        ) {
            // The request carries the stored user id, the stored company id and a fixed device
            // type of "Android".
            val hashMap = HashMap<String, String>()
            hashMap["user_id"] =
                AdvocatePreference.getStringValue("user_id", "")!!
            hashMap[WebKeys.DesignAPIKeys.COMPANY_ID.key] = AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.COMPANY_ID.key,
                ""
            )!!
            hashMap["device_type"] = "Android"
            mSharePresenter.getSharePermissionList(hashMap)

        }
    }

    override fun onShowShareOptions() {}

    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(
            findViewById(R.id.il_share_navigation_bar),
            1,
            this,
            findViewById(R.id.iv_share_main_image)
        )
        // The title is looked up by the key "left_share" for the current company code, with
        // "Share" also passed in.
        findViewById<View>(R.id.il_share_navigation_bar)
            .findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName("left_share", mCompanyCode, "Share")
        /*Add Referral Form*/
        AppConstants.addReferralFromAllScreen(
            findViewById<View>(R.id.il_share_navigation_bar)
                .findViewById<TextView>(R.id.ivAddReferral), this, mCustomDialog
        )
        ComponentColor.setButtonBorderDrawable(findViewById(R.id.btn_copy_to_clipboard))
        ComponentColor.setTextColor(findViewById<Button>(R.id.btn_copy_to_clipboard), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_share_referral_form), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        ComponentColor.setTextColor(findViewById<TextView>(R.id.tv_share_suggested), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key,"")!!)
        ComponentColor.setEditTextBoarderLayoutColor(findViewById(R.id.ed_my_down_tier_suggest_message),AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!)
        ComponentColor.setSegmentBackgroundDrawable(findViewById(R.id.cl_referral_become_advocate_message))
        ComponentColor.setTextColor(findViewById<EditText>(R.id.ed_my_down_tier_suggest_message), AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
        // Not focusable, so the suggested post cannot be typed into, while ScrollingMovementMethod
        // below still lets a long message scroll.
        findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).isFocusable = false
        findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).isVerticalScrollBarEnabled = true
        findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).movementMethod =
            ScrollingMovementMethod()

    }

    /**
     * Sets a three-column grid and builds the adapter but does not attach it; onShareAdapter
     * attaches shareAdapter afterwards.
     */
    private fun setGridView(list: java.util.ArrayList<SharingList>) {
        findViewById<RecyclerView>(R.id.rv_share_referral_link).layoutManager =  GridLayoutManager(this, 3)
        shareAdapter = ShareAdapter(list, this, 0, 1)
    }

    /**
     * Grid layout is used when a referral code is stored, when the company check passes, or when
     * the advocate-share flag is "false" (also the default when unset); only otherwise does the
     * list keep the LinearLayoutManager with the three-argument adapter.
     */
    override fun onShareAdapter(list: java.util.ArrayList<SharingList>) {
        if (list.size != 0) {
            if ( AdvocatePreference.getStringValue("refer_your_code", "")!!.isNotEmpty() &&
                AdvocatePreference.getStringValue("refer_your_code", "") != null) {
                setGridView(list)
            } else {
                /*find default option*/
                findViewById<RecyclerView>(R.id.rv_share_referral_link).layoutManager =  LinearLayoutManager(this)
                if (AppConstants.isGreatSkySolarCompany(this, mCompanyCode)) {
                    setGridView(list)
                } else if (AdvocatePreference.getStringValue(WebKeys.IS_ALLOW_SHARE_ADVOCATE, "false") == "false") {
                    setGridView(list)
                } else {
                    shareAdapter = ShareAdapter(list, this, 0)
                }
            }
            // Every non-empty branch has assigned shareAdapter by now, so the adapter can be
            // attached here.
            findViewById<RecyclerView>(R.id.rv_share_referral_link).adapter = shareAdapter
            findViewById<RecyclerView>(R.id.rv_share_referral_link).visibility = View.VISIBLE
            findViewById<View>(R.id.il_error_message).visibility = View.GONE

            // The message area is set up only after the option list is shown, because isMlmEnable
            // and setPermissionErrorMessage may hide that list again.
            isMlmEnable()
        } else {
            /*Show error message*/
            AppConstants.setErrorLayoutVisible(findViewById(R.id.il_error_message), "No Share option available")
            findViewById<RecyclerView>(R.id.rv_share_referral_link).visibility = View.GONE

        }
    }

    /**
     * Decides the message area from two stored flags and whether each message is empty; branches
     * are tried in order and the first match wins.
     */
    private fun setShareMessageContentDetail() {
        // Neither permission: show the permission error and hide the whole message area and the
        // option list.
        if (!isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_ADVOCATE) &&
            !isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_REFEERAL)) {
            /*Set permission error message*/
            setPermissionErrorMessage(resources.getString(R.string.share_permission_error_message))
        } else if (!isReferralShareEnable(referralMessage) &&
            !isReferralShareEnable(becomeAdvocateMessage) &&
            isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_ADVOCATE) &&
            isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_REFEERAL)
        ) {
            /* Show referral message*/
            findViewById<TextView>(R.id.tv_share_suggested).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_share_suggested).text = resources.getString(
                    R.string.share_post
                )
            findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
                View.VISIBLE
            // The first argument becomes the plain button and the second the highlighted one, so
            // referral starts selected to match the text set below.
            setTransparentButton(
                findViewById(R.id.btn_become_advocate_suggest_post),
                findViewById(R.id.btn_referral_suggest_post)
            )
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(
                referralMessage)
        } else if (isReferralShareEnable(referralMessage) &&
            !isReferralShareEnable(becomeAdvocateMessage) &&
            isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_ADVOCATE)
        ) {
            /* Show become an advocate */
            findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.tv_share_suggested).visibility = View.VISIBLE
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(
                becomeAdvocateMessage
            )
            findViewById<TextView>(R.id.tv_share_suggested).text = resources
                .getString(
                    R.string.share_become_advocate_form_suggested_post
                )
            findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                View.GONE
        } else if (isReferralShareEnable(becomeAdvocateMessage) &&
            !isReferralShareEnable(referralMessage) &&
            isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_REFEERAL)
        ) {
            /* Show referral message*/
            findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.tv_share_suggested).visibility = View.VISIBLE
            findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(
                referralMessage
            )
            findViewById<TextView>(R.id.tv_share_suggested).text = resources
                .getString(
                    R.string.share_referral_from_suggested_post
                )
            findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                View.GONE
            findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
                View.GONE
            findViewById<TextView>(R.id.tv_share_suggested).visibility = View.GONE
        }

    }

    /**
     * Hides the option list and the referral form label as well as the messages, so only the error
     * text is left on screen.
     */
    private fun setPermissionErrorMessage(errorMessage: String) {
        findViewById<View>(R.id.il_error_message).findViewById<TextView>(R.id.tv_error_message).text =
            errorMessage
        findViewById<View>(R.id.il_error_message).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
            View.GONE
        findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
            View.GONE
        findViewById<TextView>(R.id.tv_share_suggested).visibility = View.GONE
        findViewById<TextView>(R.id.tv_share_referral_form).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_share_referral_link).visibility = View.GONE
    }

    /**
     * Both buttons are made visible; a null argument is skipped, so either side can be styled
     * alone.
     */
    fun setTransparentButton(
        btnTransparentButton: Button?,
        btnSetColorButton: Button?
    ) {
        if (btnTransparentButton != null) {
            btnTransparentButton.visibility = View.VISIBLE
            // The plain button gets a transparent background, normal weight and the app's button
            // text color.
            btnTransparentButton.setBackgroundColor(Color.TRANSPARENT)
            btnTransparentButton.setTypeface(null, Typeface.NORMAL)
            ComponentColor.setTextColor(btnTransparentButton, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        }
        if (btnSetColorButton != null) {
            btnSetColorButton.visibility = View.VISIBLE
            // The selected button gets bold text, the selected border drawable and the app's
            // button color as its text color.
            btnSetColorButton.setTypeface(null, Typeface.BOLD)
            ComponentColor.setSelectedButtonBorderDrawable(btnSetColorButton)
            ComponentColor.setTextColor(btnSetColorButton, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")!!)
        }
    }

    /**
     * With a referral code stored, only the referral message is considered: it is shown when the
     * referral flag is set and the message is non-empty, and the error is shown when the flag is
     * not set.
     */
    fun isMlmEnable() {
        Log.e("ShareAdvocateActivity: ", "Your Referral Code: " + AdvocatePreference.getStringValue("refer_your_code", ""))
       if ( AdvocatePreference.getStringValue("refer_your_code", "")!!.isNotEmpty() &&
               AdvocatePreference.getStringValue("refer_your_code", "") != null) {
            if (isReferralSharePermission(WebKeys.IS_ALLOW_SHARE_REFEERAL)) {
                // A set flag with an empty referral message changes nothing here and leaves the
                // area as the layout and earlier calls left it.
                if (!isReferralShareEnable(referralMessage)) {
                    /*Refer Advocate*/
                    findViewById<TextView>(R.id.tv_share_suggested).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.cl_my_down_tier_suggest_message).visibility =
                        View.VISIBLE
                    findViewById<EditText>(R.id.ed_my_down_tier_suggest_message).setText(
                        referralMessage)
                    findViewById<TextView>(R.id.tv_share_suggested)
                        .text =
                        resources.getString(
                            R.string.share_suggested_post
                        )
                    findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                        View.GONE
                }
            } else {
                setPermissionErrorMessage(resources.getString(R.string.share_permission_error_message))
            }
        } else {
            /*Become An advocate*/
            findViewById<ConstraintLayout>(R.id.cl_referral_become_advocate_message).visibility =
                View.VISIBLE
            setShareMessageContentDetail()
        }
    }

    /**
     * Returns true when the string is empty, so callers negate it to mean that the message has
     * text.
     */
    private fun isReferralShareEnable(key: String): Boolean {
        return key.isEmpty()
    }

    /**
     * Boolean.parseBoolean is true only for the text "true" in any letter case; a missing key
     * falls back to "false", so anything else counts as no permission.
     */
    private fun isReferralSharePermission(key: String): Boolean {
        return java.lang.Boolean.parseBoolean(AdvocatePreference.getStringValue(key, "false"))
    }
}
