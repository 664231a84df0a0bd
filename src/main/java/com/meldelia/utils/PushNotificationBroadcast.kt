package com.meldelia.utils

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldelia.PushNotificationActivity
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.model.PushMessage
import com.meldelia.ui.chat.InboxActivity
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Receiver of "com.meldelia.app.pushnotification", sent by NotificationMessageService when a chat
 * message arrives while the app is in the foreground: updates the launcher badge and shows the message
 * (NotificationPopDialog over the screen that registered the receiver, else PushNotificationActivity).
 */
class PushNotificationBroadcast : BroadcastReceiver(), IDialogInterface {

    private var mContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        mContext = context
        ShortcutBadger.applyCount(context, AppConstants.getNotificationBadgeCount())

        val message = intent.getStringExtra("message") ?: return
        if (context is Activity) {
            val pushMessage = Gson().fromJson(message, PushMessage::class.java)
            NotificationPopDialog(context, this).openDialogForMessage(
                pushMessage.username + ": " + pushMessage.message, "Read", "Close"
            )
        } else {
            context.startActivity(
                Intent(context, PushNotificationActivity::class.java)
                    .putExtra("message", message)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onYesClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
        mContext?.startActivity(Intent(mContext, InboxActivity::class.java))
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }
}
