/*
 * Runs a two-step app rating screen: it loads rating settings, lets the user pick a star rating,
 * then either sends the rating and moves on to the write-a-review screen, or, at or below the
 * settings' unsatisfactory threshold, sends the rating and asks for a feedback message. The
 * presenter fetches settings and posts both requests. It calls back into onSuccessResponse, which
 * stores ratingSettingsResult, and into onRatingSuccessResponse, which stores the server id that
 * the later message request must include. The star listener and the submit handler read
 * ratingSettingsResult, which only onSuccessResponse sets.
 */
package com.meldelia.ui.monitoring

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.RatingSettingsResult
import com.meldelia.model.SaveCompanyReviewResult
import com.meldelia.ui.dashborad.setTextColorValue
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.MessageAlertDialog
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlin.math.roundToInt

class RatingViewActivity : BaseActivity(), RatingViewModel, InternetConnection, IDialogInterface {
    private val TAG = RatingViewActivity::class.java.simpleName

    /**
     * Rounded star value kept by the rating listener; the submit handler reads the bar's rating
     * directly instead.
     */
    private var ratingBarValue = 0
    /**
     * Becomes true only when validationFunction finds non-blank message text; the send button
     * checks it to choose between validating and sending.
     */
    private var isMessageValidation: Boolean = false
    /**
     * Remembers which request kind sendReview last tried, so Retry repeats the same kind.
     */
    private var isRetryRatingId: Boolean = false

    override fun getLayout(): Int {
        return R.layout.activity_rating_view
    }

    private lateinit var mRatingViewPresenter: RatingViewPresenter
    private lateinit var ratingSettingsResult: RatingSettingsResult
    /**
     * Id returned by the rating request; a message request cannot be built until this is set.
     */
    private lateinit var ratingServerId: String

    /**
     * Theming runs before the presenter exists, and the listeners are attached before the settings
     * request starts.
     */
    override fun init() {
        applyThemesScreen()

        mRatingViewPresenter = RatingViewPresenter(this, mCustomDialog)

        findViewById<TextView>(R.id.tv_rating_app_title).text =
            AdvocatePreference.getStringValue(WebKeys.NAME_IN_APP, "")
        setListener()
        reviewSettings()
    }

    private fun reviewSettings() {
        mRatingViewPresenter.getRatingSettings()
    }

    private fun setListener() {
        // Reads ratingSettingsResult, which onSuccessResponse sets, for labels, messages and the
        // threshold.
        findViewById<RatingBar>(R.id.rb_app_rating).onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                ratingBarValue = rating.roundToInt()
                // Assigning 1f raises this listener again, so the label and message branch runs
                // for one star. For example, a drag to 0 snaps back and shows star_label_1.
                if (rating < 1f) {
                    ratingBar.rating = 1f
                } else {
                    findViewById<TextView>(R.id.tv_rating_value).visibility =
                        if (rating.roundToInt() > 0) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tv_rating_value).text =
                        when (ratingBar.rating.roundToInt()) {
                            5 -> ratingSettingsResult.star_label_5
                            4 -> ratingSettingsResult.star_label_4
                            3 -> ratingSettingsResult.star_label_3
                            2 -> ratingSettingsResult.star_label_2
                            1 -> ratingSettingsResult.star_label_1
                            else -> ""
                        }

                    findViewById<TextView>(R.id.tv_rating_app_message1).text =
                        if (rating.roundToInt() <= ratingSettingsResult.unsatisfactory_threshold) {
                            ratingSettingsResult.negative_message_1
                        } else {
                            ratingSettingsResult.positive_message_1
                        }

                    findViewById<TextView>(R.id.tv_rating_app_message2).text =
                        if (rating.roundToInt() <= ratingSettingsResult.unsatisfactory_threshold) {
                            ratingSettingsResult.negative_message_2
                        } else {
                            ratingSettingsResult.positive_message_2
                        }

                    findViewById<Button>(R.id.btn_submit_message).visibility =
                        if (rating.roundToInt() <= 0) View.GONE else View.VISIBLE

                    // Joins the two messages with a space into the summary text.
                    val submitMessageAlert =
                        findViewById<TextView>(R.id.tv_rating_app_message1).text.toString() + " " +
                                findViewById<TextView>(R.id.tv_rating_app_message2).text.toString()
                    findViewById<TextView>(R.id.tv_rating_submit_message).text = submitMessageAlert

                }
            }

        findViewById<Button>(R.id.btn_submit_message).setOnClickListener {
            // This local holds the unrounded bar rating and hides the field of the same name. The
            // threshold compare uses the raw float.
            val ratingBarValue = findViewById<RatingBar>(R.id.rb_app_rating).rating
            if (ratingBarValue <= ratingSettingsResult.unsatisfactory_threshold) {
                // A low rating swaps the star panel for the feedback form and still posts the bare
                // rating first, which gives the form a server id to attach its message to.
                findViewById<ConstraintLayout>(R.id.cl_rating_view_layout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.cl_review_view_layout).visibility =
                    View.VISIBLE
                sendReview(false)
            } else {
                // A high rating posts the rating and goes straight to MonitoringActivity, which
                // finishes this screen without waiting for the response.
                sendReview(false)
                openWriteAReview()
            }
        }

        findViewById<Button>(R.id.btn_send_review).setOnClickListener {
            // When the flag is false, a click only runs validation, so a click after valid text is
            // entered is what sends.
            if (!isMessageValidation) {
                validationFunction()
            } else {
                sendReview(true)
            }
        }

        // Losing focus validates too, so the flag can already be true when the send button is
        // pressed.
        findViewById<TextInputEditText>(R.id.ed_message).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validationFunction()
            }
        }

    }

    private fun validationFunction() {
        // Text that is only whitespace counts as empty. It shows the red "Enter Message" error and
        // clears the flag; otherwise the default "Message" style is restored.
        isMessageValidation = if (findViewById<TextInputEditText>(R.id.ed_message).text.toString()
                .trim().isEmpty()
        ) {
            ComponentColor.setErrorMessages(
                findViewById<TextInputEditText>(R.id.ed_message),
                findViewById<TextInputLayout>(R.id.til_message),
                "Enter Message",
                "#ff0000"
            )
            false
        } else {
            ComponentColor.setDefaultColor(
                findViewById<TextInputEditText>(R.id.ed_message),
                findViewById<TextInputLayout>(R.id.til_message),
                "Message"
            )
            true
        }
    }

    private fun sendReview(isRatingId: Boolean){
        // A message request needs ratingServerId from an earlier rating response. Without it, the
        // call returns silently.
        if (isRatingId && !::ratingServerId.isInitialized) return
        isRetryRatingId = isRatingId

        // The 2 passed here is the position that Retry checks before resending.
        if (AppConstants.isInternetConnected(this, this, findViewById<ConstraintLayout>(R.id.cl_rating_view_main), 2)) {
            val map = HashMap<String, String>()
            map["user_id"] = AdvocatePreference.getStringValue("user_id","")!!
            map["company_id"] =
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            // A message request sends the stored id and the trimmed text. A rating request sends
            // only the star count rounded to a whole number.
            if (isRatingId) {
                map["id"] = ratingServerId
                map["response"] = findViewById<TextInputEditText>(R.id.ed_message).text.toString().trim()
            } else {
                map["rating"] =
                    findViewById<RatingBar>(R.id.rb_app_rating).rating.roundToInt().toString()
            }
            mRatingViewPresenter.sendReviewToServer(map, isRatingId)
        }
    }

    /**
     * Sets up the back button, navigation bar, button and text colours, the logo, the referral
     * link and the star tints from stored design preferences.
     */
    private fun applyThemesScreen() {
        findViewById<View>(R.id.il_rating_view_navigation).findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener { onBackPressed() }

        ComponentColor.setNavigationBarTheme(findViewById<View>(R.id.il_rating_view_navigation), 1,this,findViewById(R.id.iv_rating_view_main_layout))
        findViewById<View>(R.id.il_rating_view_navigation).findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName("left_write_review", mCompanyCode, "Write A Review")

        ComponentColor.setButtonBorderDrawable(findViewById<Button>(R.id.btn_send_review) as View)
        ComponentColor.setTextColor(findViewById<Button>(R.id.btn_send_review) as TextView, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)

        ComponentColor.setButtonBorderDrawable(findViewById<Button>(R.id.btn_submit_message) as View)
        ComponentColor.setTextColor(findViewById<Button>(R.id.btn_submit_message) as TextView, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)

        setTextColorValue(findViewById(R.id.tv_rating_app_message1), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_rating_app_message2), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_rating_value), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_rating_app_title), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_rating_redirect), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_rating_submit_message), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_feedback_label), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)

        ComponentColor.setInputTextLayoutAndInputEditLayout(findViewById<TextInputEditText>(R.id.ed_message), findViewById<TextInputLayout>(R.id.til_message))

        Glide.with(this).load(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_LOGO.key, "")).into(findViewById<ImageView>(R.id.iv_app_logo))
        AppConstants.addReferralFromAllScreen(findViewById<View>(R.id.il_rating_view_navigation).findViewById<TextView>(R.id.ivAddReferral), this, mCustomDialog)

        // Color.parseColor throws on an empty or malformed string, so this needs a valid stored
        // text colour.
        findViewById<RatingBar>(R.id.rb_app_rating).progressTintList = ColorStateList.valueOf(
            Color.parseColor(AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key,""))
        )
        findViewById<RatingBar>(R.id.rb_app_rating).secondaryProgressTintList = ColorStateList.valueOf(Color.parseColor("#000000"))

        // Tint the empty-star layer gray
        val stars: LayerDrawable =
            findViewById<RatingBar>(R.id.rb_app_rating).progressDrawable as LayerDrawable
        stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)



        // "Click Here" is appended to the string resource and then marked clickable by matching
        // that same text.
        val tvRedirectText = getString(R.string.rating_no_message)
        val tvRedirectText1  = "$tvRedirectText Click Here"

        val ss: SpannableString = VaildationManager.getClickableSpannableString(tvRedirectText1, "Click Here") {
            openWriteAReview()
        }
        findViewById<TextView>(R.id.tv_rating_redirect).apply {
            text = ss
            // LinkMovementMethod lets the clickable span receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Opens MonitoringActivity with linkedType "0" and closes this screen, so back does not return
     * to the rating.
     */
    private fun openWriteAReview() {
        val intent = Intent(this, MonitoringActivity::class.java)
        intent.putExtra("linkedType", "0")
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // From the feedback form, back returns to the star panel; from the star panel, it closes
        // the activity.
        if(findViewById<ConstraintLayout>(R.id.cl_review_view_layout).visibility == View.VISIBLE){
            findViewById<ConstraintLayout>(R.id.cl_review_view_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cl_rating_view_layout).visibility = View.VISIBLE
        } else{
            finish()
        }
    }

    override fun onSuccessResponse(reviewSettingsResponse: RatingSettingsResult) {
        // Showing the star panel only here means the user sees the stars only once the settings
        // have arrived.
        ratingSettingsResult = reviewSettingsResponse

        findViewById<ConstraintLayout>(R.id.cl_rating_view_layout).visibility = View.VISIBLE
    }

    override fun onFailureResponse(message: String) {
        showToast(message)
    }

    override fun onRatingSuccessResponse(
        reviewResponse: SaveCompanyReviewResult,
        isRatingId: Boolean
    ) {
        // Stored for each rating response, so a later message request can reference it.
        ratingServerId = reviewResponse.id.toString()
        if(isRatingId) {
            // The confirmation uses pass type 1, which onYesClick and onNoClick match to tell it
            // apart from other dialogs.
            val messageAlertDialog = MessageAlertDialog(this, 1, this)
            messageAlertDialog.openDialogForConfirmation(
                ratingSettingsResult.negative_submission_response,
                "Leave a Review",
                "Home"
            )
        }
    }

    /**
     * Only position 2, the one used by the connectivity check in sendReview, triggers a resend
     * with the remembered request kind.
     */
    override fun Retry(pos: Int) {
        if(pos == 2) {
            sendReview(isRetryRatingId)
        }
    }

    override fun onYesClick(mDialog: Dialog, passType: Int) {
        if(passType == 1) {
            // "Leave a Review" leads to the write-a-review screen.
            openWriteAReview()
        }
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        if(passType == 1) {
            // "Home" dismisses the dialog and closes this screen.
            mDialog.dismiss()
            finish()
        }
    }

    override fun setFinishOnTouchOutside(finish: Boolean) {
        // Whatever flag is passed, the activity finishes right after the framework setting is
        // applied.
        super.setFinishOnTouchOutside(finish)
        this.finish()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Outside touches are only logged here; the event still goes to the default handling.
        if (event!!.action == MotionEvent.ACTION_OUTSIDE) {
            Log.e(TAG, "onTouchEvent: Touch click")
        }
        return super.onTouchEvent(event)
    }

}
