/*
 * Web response handler for logout that hides the dialog and, when the server reports success,
 * resets the wallet flags, blanks the stored user id and unread values, removes the launcher badge
 * and restarts at the splash screen; otherwise it shows the message in a toast.
 */
package com.meldelia.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.ui.splashscreen.SplashScreenActivity
import com.meldelia.web.WebKeys
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

/**
 * [userLogOutResponse] handles the logout response of [AppConstants.userLogOut]: clears the user and starts again
 * from the splash screen
 */
class userLogOutResponse(private val mCustomDialog: LoadingDialog, private val mContext: Context) : IWebserviceResponse {

    override fun onSuccessResponse(body: Any?) {
        mCustomDialog.hide()
        // The body is turned back into JSON through Gson, so success and message can be read
        // without knowing its model class; optString returns a default for a missing key instead
        // of throwing.
        val mServerResponse = JSONObject(Gson().toJson(body))
        if (mServerResponse.optString("success") == "1") {
            WebKeys.WALLET_LOGIN = ""
            WebKeys.walletLogin = true
            AdvocatePreference.saveStringValue("user_id", "")
            AdvocatePreference.saveStringValue("unreadCounter", "")
            AdvocatePreference.saveStringValue("unreadMessage", "")
            ShortcutBadger.removeCount(mContext)
            val intent = Intent(mContext, SplashScreenActivity::class.java)
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops every
            // screen of the task, so Back cannot return to logged-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            mContext.startActivity(intent)
        } else {
            Toast.makeText(mContext, mServerResponse.optString("message"), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog.hide()
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
