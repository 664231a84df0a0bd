/*
 * Receives Firebase Cloud Messaging pushes, keeps the device token and unread counters in
 * AdvocatePreference, and turns data messages into system notifications or an in-app broadcast.
 * onMessageReceived branches on the data field type: types 0 and 1 always post a notification and
 * bump the unreadCounter badge. Type 2 bumps unreadMessage, then either broadcasts the chat
 * payload when the app is in the foreground and no chat is active, or posts a notification when it
 * is in background. sendNotification builds through getNotificationBuilder, picks the activity a
 * tap opens and, for type 0, downloads the body as a picture. Any other type value is ignored.
 */
package com.meldelia.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.PushMessage
import com.meldelia.ui.chat.InboxActivity
import com.meldelia.ui.dashborad.DashBoardActivity
import com.meldelia.web.WebKeys
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class NotificationMessageService : FirebaseMessagingService() {

    val tAG = NotificationMessageService::class.java.simpleName

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // Each token refresh overwrites the value stored under key token.
        AdvocatePreference.saveStringValue("token", newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e(tAG, "Notification Message: $remoteMessage")

        val data = remoteMessage.data

        // Wrapping the data map in a JSONObject lets the nested message field be read with
        // getString, which throws JSONException if the key is absent.
        val jsonObject = JSONObject(data as Map<*, *>)
        if (data["type"] == "0") {
            // Type 0 passes isImage true, so pushMessage.message is later fetched as an image URL,
            // and isChat false, so a tap opens InboxActivity.
            val pushMessage = Gson().fromJson(jsonObject.getString("message"), PushMessage::class.java)
            getBadgeCount()
            sendNotification(pushMessage.username, pushMessage.message, false,true)
        } else if (data["type"] == "1") {
            val namInApp = AdvocatePreference.getStringValue(WebKeys.NAME_IN_APP, "Meldelia")
            // Type 1 uses the stored in-app name, defaulting to Meldelia, as title and the raw
            // body field as text; isChat true routes a tap to DashBoardActivity and sends the
            // UPDATE_NOTIFICATION broadcast.
            sendNotification(namInApp!!, data["body"], true)
            getBadgeCount()
        } else if (data["type"] == "2") {
            setMessageBadgeCount()
            // In the foreground the payload is broadcast only when active_chat is false; if it is
            // true, only the counter changes and neither a notification nor a broadcast is made.
            if (!AppConstants.isAppInBackground()) {

                val activeChatClientId = AdvocatePreference.getBooleanValue("active_chat", false)
                if (!activeChatClientId) {
                    val intent = Intent()
                    intent.putExtra("message", jsonObject.getString("message"))
                    intent.action = "com.meldelia.app.pushnotification"
                    // setPackage limits delivery of the broadcast to receivers inside this app.
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                }
            } else {
                val pushMessage = Gson().fromJson(jsonObject.getString("message"), PushMessage::class.java)
                sendNotification(pushMessage.username, pushMessage.message, false)
            }



        }
    }
    private fun sendNotification(title: String?, body: String?, isChat: Boolean, isImage: Boolean = false) {

        val intent = if (isChat) {
            Intent(this, DashBoardActivity::class.java).putExtra("notification", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else {
            Intent(this, InboxActivity::class.java)
        }
        // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE on
        // that branch.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        }
        val notificationManager = notificationManager

        val id = Date().time.toString()

        // The body!! means a null body, such as a type 1 push with no body field, throws here.
        val notificationBuilder = getNotificationBuilder(this, title, body!!, notificationManager)

        notificationBuilder.setContentIntent(pendingIntent)

        notificationBuilder.setStyle(NotificationCompat.InboxStyle())
        // Each setStyle call replaces the previous style, so BigTextStyle applies unless the
        // picture style below replaces it in turn.
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body))

        if (isImage) {
            // The body is treated as the image URL
            val bitmapFromURL = getBitmapFromURL(body)
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmapFromURL))
        }
        // The id is the last five digits of the current millisecond time, so it ranges from 0 to
        // 99999; a time string ending in 04321 gives id 4321. Two notifications whose times share
        // those five digits get the same id, and the later one replaces the earlier.
        notificationManager.notify(id.substring(id.length - 5).toInt(), notificationBuilder.build())

        if (isChat) {
            applicationContext.sendBroadcast(Intent("UPDATE_NOTIFICATION"))
        }
    }

    private val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun getNotificationBuilder(mContext: Context?, title: String?, message: String, mNotificationManager: NotificationManager): NotificationCompat.Builder {

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // On Android O and later the channel is created on every call; once it exists, the system
        // only updates its name and keeps the other settings.
        val mBuilder = NotificationCompat.Builder(applicationContext, "PRIMARY_CHANNEL").setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_stat_notifications).setContentTitle(title).setSound(defaultSoundUri).setTicker(title).setWhen(0).setContentText(message).setAutoCancel(true)
        mBuilder.color = Color.parseColor("#F79647")
        mBuilder.setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("PRIMARY_CHANNEL")
            val channel = NotificationChannel("PRIMARY_CHANNEL", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            mNotificationManager.createNotificationChannel(channel)
        }
        return mBuilder
    }

    private fun getBadgeCount() {
        Log.e("NotificationMessage", "Before Notification Count " + AppConstants.getNotificationBadgeCount())
        var unread_counter: Int
        // The count is stored as a string, and toInt throws NumberFormatException if the stored
        // value is not numeric. The incremented count is saved before the launcher badge is
        // refreshed from AppConstants.
        val unreadMessage: String = AdvocatePreference.getStringValue("unreadCounter", "0")!!
        unread_counter = unreadMessage.toInt()

        unread_counter++
        AdvocatePreference.saveStringValue("unreadCounter", unread_counter.toString())
        Log.e("NotificationMessage", "Notification Count " + AppConstants.getNotificationBadgeCount())
        ShortcutBadger.applyCount(this, AppConstants.getNotificationBadgeCount())
    }

    private fun setMessageBadgeCount() {
        Log.e("NotificationMessage", "Before Message Count " + AppConstants.getNotificationBadgeCount())
        var unread_counter: Int
        // This repeats the read, increment and save of getBadgeCount on key unreadMessage, which
        // only type 2 pushes reach.
        val unreadMessage: String = AdvocatePreference.getStringValue("unreadMessage", "0")!!
        unread_counter = unreadMessage.toInt()

        unread_counter++
        AdvocatePreference.saveStringValue("unreadMessage", unread_counter.toString())
        Log.e("NotificationMessage", "Message Count " + AppConstants.getNotificationBadgeCount())
        ShortcutBadger.applyCount(this, AppConstants.getNotificationBadgeCount())
    }

    private fun getBitmapFromURL(strURL: String): Bitmap? {
        return try {
            // Opens a blocking HTTP connection and decodes the stream. Any IOException, including
            // a malformed URL, yields null, and the picture style then gets a null bitmap.
            val connection = URL(strURL).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val inputStream = connection.inputStream
            BitmapFactory.decodeStream(inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

}
