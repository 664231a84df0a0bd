package com.meldelia.utils

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.model.PushMessage
import com.meldelia.ui.chat.InboxActivity
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Receiver of "com.meldelia.app.pushnotification", sent by NotificationMessageService when a chat
 * message arrives while the app is in the foreground. Each screen registers one while it is in front
 * (BaseActivity): it updates the launcher badge and shows the message in NotificationPopDialog over that screen.
 */
class PushNotificationBroadcast(private val mContext: Activity) : BroadcastReceiver(), IDialogInterface {

    override fun onReceive(context: Context, intent: Intent) {
        ShortcutBadger.applyCount(context, AppConstants.getNotificationBadgeCount())

        val message = intent.getStringExtra("message") ?: return
        val pushMessage = Gson().fromJson(message, PushMessage::class.java)
        NotificationPopDialog(mContext, this).openDialogForMessage(
            pushMessage.username + ": " + pushMessage.message, "Read", "Close"
        )
    }

    override fun onYesClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
        mContext.startActivity(Intent(mContext, InboxActivity::class.java))
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }
}
