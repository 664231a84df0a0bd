/*
 * Builds and shows a confirmation dialog whose yes and no buttons report back through
 * IDialogInterface. The caller constructs it with a context, an integer type and the callback,
 * then calls openDialogForConfirmation; each call inflates a fresh Dialog, colors it from stored
 * toolbar preferences and hands the dialog plus that type to onYesClick or onNoClick.
 */
package com.meldelia.utils

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.web.WebKeys

class MessageAlertDialog(var mContext: Context, type: Int,
                         private val mDialogInterface : IDialogInterface) {

    /**
     * Echoed unchanged to both callbacks so one IDialogInterface can tell apart dialogs opened for
     * different purposes.
     */
    private var mPassType = type
    fun openDialogForConfirmation(mMessage: String, yesButtonText: String, noButtonText: String) {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.message_alert_dialog)


        val window = dialog.window!!
        // A transparent window background lets the rounded container drawn below show its own
        // corners.
        window.setBackgroundDrawable(ColorDrawable(0))

        val displayMetrics = mContext.resources.displayMetrics

        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        // The window stretches to the full display width, while the height keeps whatever the
        // copied attributes held.
        params.width = displayMetrics.widthPixels
        dialog.window!!.attributes = params
        dialog.window!!.setDimAmount(0.2f)

        dialog.findViewById<TextView>(R.id.tv_message_alert_yes).text = yesButtonText

        // An empty no text hides that button with GONE, so it takes no layout space and its
        // listener cannot fire; the yes button is always shown.
        if (noButtonText.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.tv_message_alert_no).text = noButtonText
            dialog.findViewById<TextView>(R.id.tv_message_alert_no).visibility = View.VISIBLE
        } else dialog.findViewById<TextView>(R.id.tv_message_alert_no).visibility = View.GONE

        // Messages over 75 characters may wrap without limit; shorter ones get setLines(3), which
        // fixes the text height at three lines.
        if(mMessage.length > 75) {
            dialog.findViewById<TextView>(R.id.tv_message_alert).maxLines = Integer.MAX_VALUE
            dialog.findViewById<TextView>(R.id.tv_message_alert).text = mMessage
        } else {
            dialog.findViewById<TextView>(R.id.tv_message_alert).maxLines = 4
            dialog.findViewById<TextView>(R.id.tv_message_alert).setLines(3)
            dialog.findViewById<TextView>(R.id.tv_message_alert).text = mMessage
        }


        // The same toolbar color key feeds the button borders here and the container background
        // below; the !! assumes the preference lookup returns non-null.
        val appToolBarColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")

        ComponentColor.setDialogButtonRoundedBorderDrawable(dialog.findViewById<TextView>(R.id.tv_message_alert_no), mContext, appToolBarColor!!, true)
        ComponentColor.setDialogButtonRoundedBorderDrawable(dialog.findViewById<TextView>(R.id.tv_message_alert_yes), mContext, appToolBarColor, true)

        val textColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!
        val backgroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!

        (dialog.findViewById<ConstraintLayout>(R.id.cl_dialog_container) as ConstraintLayout).run {
            ComponentColor.setDialogRoundedBorderLikeiOSDrawable(this, mContext, backgroundColor)
        }
        ComponentColor.setTextColor(dialog.findViewById<TextView>(R.id.tv_message_alert_no),textColor)
        ComponentColor.setTextColor(dialog.findViewById<TextView>(R.id.tv_message_alert_yes),textColor)
        ComponentColor.setTextColor(dialog.findViewById<TextView>(R.id.tv_message_alert),textColor)

        // Nothing here dismisses the dialog, so the callback receives it and must close it.
        dialog.findViewById<TextView>(R.id.tv_message_alert_no).setOnClickListener {
            mDialogInterface.onNoClick(dialog,mPassType)
        }
        dialog.findViewById<TextView>(R.id.tv_message_alert_yes).setOnClickListener {
            mDialogInterface.onYesClick(dialog,mPassType)
        }
        dialog.show()
    }
}
