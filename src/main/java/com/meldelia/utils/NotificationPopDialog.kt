/*
 * Builds and shows a full-width, untitled two-button prompt whose message and labels come from the
 * caller and whose button colors come from stored design preferences. Taps on either button go
 * back to the IDialogInterface given at construction. Each call creates a new Dialog.
 */
package com.meldelia.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.web.WebKeys

/**
 * mContext must be an Activity, because openDialogForMessage casts it to read the screen metrics.
 */
class NotificationPopDialog(var mContext: Context, var mDialogInterface: IDialogInterface) {

    fun openDialogForMessage(mMessage: String, yesButtonText: String, noButtonText: String) {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        // A back press does nothing, but a touch outside closes the dialog without calling either
        // listener method.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.user_logout_layout)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val displaymetrics = DisplayMetrics()
        (mContext as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels
        val lpWindow = WindowManager.LayoutParams()
        lpWindow.copyFrom(dialog.getWindow()!!.attributes)
        // Sets the width to the full screen width in pixels, so a 1080 px screen gives a 1080 px
        // dialog.
        lpWindow.width = (screenWidth * 1.00f).toInt()
        // The copied attributes take effect only once they are assigned back to the window.
        dialog.getWindow()!!.attributes = lpWindow
        dialog.window!!.setDimAmount(0.2f)
        dialog.findViewById<TextView>(R.id.tv_user_logout_yes).text = yesButtonText
        // An empty noButtonText hides the no button, leaving a single-button dialog.
        if (noButtonText.length > 0) {
            dialog.findViewById<TextView>(R.id.tv_user_logout_no).text = noButtonText
            dialog.findViewById<TextView>(R.id.tv_user_logout_no).visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.tv_user_logout_no).visibility = View.GONE
        }
        // Messages over 75 characters grow without a line limit. Shorter ones take exactly three
        // lines, because setLines(3) overrides the maxLines of 4.
        if (mMessage.length > 75) {
            dialog.findViewById<TextView>(R.id.tv_logout_message).maxLines = Integer.MAX_VALUE
            dialog.findViewById<TextView>(R.id.tv_logout_message).text = mMessage
        } else {
            dialog.findViewById<TextView>(R.id.tv_logout_message).maxLines = 4
            dialog.findViewById<TextView>(R.id.tv_logout_message).setLines(3)
            dialog.findViewById<TextView>(R.id.tv_logout_message).text = mMessage
        }

        // A white configured button color is replaced by light grey
        var mButtonColor: String? =
            AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key,
                "#ffffff"
            )
        // The match is case-sensitive, so "#FFFFFF" is not replaced. The else branch re-reads the
        // same stored value, which exists there since a missing key yields "#ffffff".
        if (mButtonColor.equals("#ffffff", ignoreCase = false)) {
            mButtonColor = "#cdcdcd"
        } else {
            mButtonColor =
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")
        }
        // Both buttons share one border color, even when the no button is hidden.
        ComponentColor.setDialogButtonRoundedBorderDrawable(
            dialog.findViewById<TextView>(R.id.tv_user_logout_no),
            mContext,
            mButtonColor!!
        )
        ComponentColor.setDialogButtonRoundedBorderDrawable(
            dialog.findViewById<TextView>(R.id.tv_user_logout_yes),
            mContext,
            mButtonColor
        )
        val mFontColor: String = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!
        ComponentColor.setTextColor(dialog.findViewById<TextView>(R.id.tv_user_logout_no), mFontColor)
        ComponentColor.setTextColor(dialog.findViewById<TextView>(R.id.tv_user_logout_yes), mFontColor)

        // Both callbacks pass 0, and neither dismisses the dialog, so closing it is left to the
        // listener.
        dialog.findViewById<TextView>(R.id.tv_user_logout_no).setOnClickListener(View.OnClickListener { mDialogInterface.onNoClick(dialog, 0) })
        dialog.findViewById<TextView>(R.id.tv_user_logout_yes).setOnClickListener(View.OnClickListener { mDialogInterface.onYesClick(dialog, 0) })
        dialog.show()
    }
}
