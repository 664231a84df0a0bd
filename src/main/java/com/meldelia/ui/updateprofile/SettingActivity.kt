/*
 * Settings screen that fills in the user's name, email, city and profile picture from
 * AdvocatePreference. It themes the navigation bar from stored design values and wires rows to
 * change password, update profile, account deletion, app review and logout. init applies the theme
 * first, which also attaches the logout, referral and picture-tap handlers, and then binds profile
 * data and row clicks. Confirmation dialogs are opened with a pass type, 1 for the update prompt
 * and 2 for logout, and onYesClick switches on that same number to choose the action.
 */
package com.meldelia.ui.updateprofile

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.ui.changepassword.ChangePasswordActivity
import com.meldelia.ui.createaccount.CreateAccountActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.ImagePopScreen
import com.meldelia.utils.ViewExtension.setFontAwesome
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity(), IDialogInterface {
    // Set in init after applyScreenTheme has registered the picture click handler that reads it;
    // this works because the read only happens when the picture is tapped.
    private lateinit var advocateLogo: String
    val TAG: String = SettingActivity::class.java.simpleName
    override fun init() {
        applyScreenTheme()
        //Set user details from shared preference
        tv_setting_userName.text = "${
            AdvocatePreference
                .getStringValue("firstname", "")
        } ${
            AdvocatePreference
                .getStringValue("lastname", "")
        }"
        tv_setting_userEmail.text =
            AdvocatePreference.getStringValue("email", "")
        val cityAddress: String = AdvocatePreference.getStringValue("city", "")!!
        // An empty stored city leaves the layout's own text in place.
        if (cityAddress.isNotEmpty()) {
            tv_setting_userAddress.text = cityAddress
        }
        //Getting profile image path from shared preference
        advocateLogo = AdvocatePreference
            .getStringValue("logo", "")!!
        //->Apply Rounded corners on profile image <-\\
        val requestOptions =
            RequestOptions().centerCrop().transform(
                RoundedCorners(
                    resources.getDimensionPixelOffset(R.dimen._68sdp)
                )
            )
        // The stored logo URL is loaded with the profile icon as both placeholder and error image;
        // the rounded-corner options are applied first and the circle crop after them.
        Glide.with(this)
            .load(AdvocatePreference.getStringValue("logo", ""))
            .apply(requestOptions)
            .placeholder(ContextCompat.getDrawable(this@SettingActivity, R.drawable.ic_profile_icon))
            .error(ContextCompat.getDrawable(this@SettingActivity, R.drawable.ic_profile_icon))
            .apply(RequestOptions.circleCropTransform())
            .into(iv_userProfile_icon)

        //->set the border drawable for profile with default color and text <-\\
        ComponentColor.setProfileImageBorderDrawable(
            iv_userProfile_icon,
            resources.getDimensionPixelOffset(R.dimen._68sdp)
        )

        //Apply FontAwesome Icon Here
        tv_fa_change_password.setTypeface(AdvocateApp.fontAwesome)
        tv_fa_change_profile.setTypeface(AdvocateApp.fontAwesome)
        tv_fa_logout.setTypeface(AdvocateApp.fontAwesome)
        tv_fa_check_update.setTypeface(AdvocateApp.fontAwesome)
        tv_fa_delete.setFontAwesome()

        ll_setting_changePassword.setOnClickListener {
            startActivity(
                Intent(this@SettingActivity, ChangePasswordActivity::class.java)
                    .putExtra("passwordType", "Change")
            )
        }
        ll_setting_updateProfile.setOnClickListener {
            startActivity(
                Intent(this@SettingActivity, CreateAccountActivity::class.java)
                    .putExtra("accountType", "update")
            )

        }
        // This row starts the in-app review request through applyRatingAndReviewForApp.
        ll_setting_checkUpdate.setOnClickListener {
            applyRatingAndReviewForApp()
        }
        // The update-profile row is hidden when AppConstants.isAppSSAmbassadorConnect is true for
        // the current mCompanyCode.
        ll_setting_updateProfile.visibility =
            if (AppConstants.isAppSSAmbassadorConnect(this, mCompanyCode)) View.GONE else View.VISIBLE

        // Account deletion is handled on its own screen, AccountDeletionActivity.
        ll_setting_delete.setOnClickListener {
            startActivity(
                Intent(this, AccountDeletionActivity::class.java)
            )
        }
    }

    // Asks the review manager for a ReviewInfo asynchronously and, on success, launches the review
    // flow over this activity; completion is only logged. If appReviewManager is null, the safe
    // calls skip everything. If the request fails, the exception message is logged and shown in a
    // long toast.
    private fun applyRatingAndReviewForApp() {
        val requestReviewFlow = AdvocateApp.appReviewManager?.requestReviewFlow()
        requestReviewFlow?.addOnCompleteListener { task ->

            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo: ReviewInfo = task.result
                Log.e(TAG, "Request Review Flow:  " + reviewInfo.describeContents())
                // The listener only exists if appReviewManager was non-null when the request was
                // made, which is what the !! here relies on.
                val flow = AdvocateApp.appReviewManager!!.launchReviewFlow(this, reviewInfo)

                flow.addOnCompleteListener {
                    Log.e(TAG, "Review Flow AddOnCompleteListener:")
                }

            } else {
                // There was some problem, continue regardless of the result.
                val exception = task.exception?.localizedMessage
                Log.e(TAG, "Exception $exception")
                Toast.makeText(this, "Exception Value $exception", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Styles the navigation bar through ComponentColor with variant 1 and hides its right-hand
    // text. The title comes from DBHelper using the "left_settings" key, the company code and
    // "Setting". It also attaches the back, logout, referral and profile-picture handlers.
    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(
            il_setting_navigation_bar,
            1,
            this@SettingActivity,
            iv_setting_main
        )
        //Hide Right Text for this screen
        il_setting_navigation_bar.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        il_setting_navigation_bar.findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName(
                "left_settings", mCompanyCode,
                "Setting"
            )
        // Falls back to "#ffffff" when nothing is stored; a stored string that Color.parseColor
        // cannot read throws IllegalArgumentException.
        val toolBarColor: String? =
            AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "#ffffff")
        toolBarColor.let {
            iv_toolbar_view.setBackgroundColor(Color.parseColor(it))
        }
        //->>Back to Finish Activity <<-
        il_setting_navigation_bar.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }

        //->>User Log Out<-
        ll_setting_userLogOut.setOnClickListener { view ->
            val dialogDelete = ConfirmationDialog(this, 2, this)
            dialogDelete.openDialogForConfirmation(
                "Are you sure, You want to logout?",
                "Ok",
                "Cancel"
            )
        }
        //set account settings text color
        ComponentColor.setTextColor(
            tv_account_settings,
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )

        //Add Referral
        val plusImage = il_setting_navigation_bar.findViewById<TextView>(R.id.ivAddReferral)
        // The plus button in the navigation bar opens the shared add-referral flow, using this
        // screen's mCustomDialog.
        AppConstants.addReferralFromAllScreen(
            plusImage,
            this,
            mCustomDialog
        )

        iv_userProfile_icon.setOnClickListener {
            // A logo URL containing "default-user-image" is only logged; any other URL opens in
            // the full-screen image popup.
            if (advocateLogo.contains("default-user-image")) {
                Log.e("SettingActivity", "default Image")
            } else {
                //getting image from url and set to full screen image view
                val imagePopScreen = ImagePopScreen(this@SettingActivity)
                // The URL is read again from preferences at tap time instead of using
                // advocateLogo.
                val imageUrl: String =
                    AdvocatePreference.getStringValue("logo", "")!!
                imagePopScreen.openDialogImageShow(imageUrl)
            }
        }
    }

    // Fetches AppUpdateInfo asynchronously and prompts only when an update is available and the
    // FLEXIBLE type is allowed; otherwise it shows a short toast. Only a success listener is
    // attached, so a failed task shows nothing.
    private fun checkAppUpdateVersion() {
        val mAppUpdateManager = AdvocateApp.appUpdateManager
        // Task that returns the app update info
        val appUpdateInfoTask = mAppUpdateManager?.getAppUpdateInfo()
        Log.e(TAG, "Checking App Update Task")

        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                // Pass type 1 sends the "Update" press to the Play Store branch of onYesClick.
                val updateConfirmationDialog = ConfirmationDialog(this, 1, this)
                updateConfirmationDialog.openDialogForConfirmation(
                    "An update to " + getString(R.string.app_name) + " is available. " +
                            "Would you like to update?.", "Update", "Not Now"
                )
                Log.e(TAG, "Update available")

            } else {
                Log.e(TAG, "No Update available")
                Toast.makeText(this, "Currently No New App Update Available", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_setting
    }

    // Pass type 1 opens this package's store page without dismissing the dialog. Pass type 2
    // dismisses the dialog and then logs the user out. Any other type does nothing.
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        //->> User Log Out <<-
        when (passType) {
            1 -> {
                Toast.makeText(this, "Redirect to Play Store", Toast.LENGTH_LONG)
                    .show()
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${packageName}")
                    )
                )
            }
            2 -> {
                mDialog.dismiss()
                AppConstants.userLogOut(
                    this,
                    mCustomDialog
                )
            }
        }
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        // Every cancel press only closes the dialog, whatever its pass type.
        mDialog.dismiss()
    }

}
