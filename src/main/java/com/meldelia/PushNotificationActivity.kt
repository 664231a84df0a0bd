/*
 * Shows an incoming push message in a dimmed, transparent, title-less window over the current
 * screen. The "message" extra is parsed from JSON into a PushMessage, whose username and message
 * fill two text views. onNewIntent repeats this, so a push delivered to the running instance
 * replaces the shown text. The read action opens InboxActivity and closes this screen; the close
 * action only closes it.
 */
package com.meldelia

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meldelia.model.PushMessage
import com.meldelia.ui.chat.InboxActivity
import com.meldelia.web.WebKeys
import com.google.gson.Gson

class PushNotificationActivity : AppCompatActivity() {
    val TAG: String = PushNotificationActivity::class.java.simpleName
    lateinit var titleText: TextView
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e(TAG, "New Value")
        val gson = Gson()
        // The extra must be present, since the !! throws a NullPointerException when it is
        // missing, and a value that is not valid JSON makes Gson throw.
        val pushMessage = gson.fromJson(
            intent?.getStringExtra("message")!!,
            PushMessage::class.java
        )
        titleText = findViewById<TextView>(R.id.tv_notification_message)
        val tv_notification_title = findViewById<TextView>(R.id.tv_notification_title)
        tv_notification_title.text = pushMessage.username + ": "
        setNotificationTitle(pushMessage.message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features have to be requested before setContentView below, because the framework
        // throws if they are requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setDimAmount(0.2F);
        this.setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_push_notification)
        val gson = Gson()
        val pushMessage = gson.fromJson(
            intent.getStringExtra("message")!!,
            PushMessage::class.java
        )
        titleText = findViewById<TextView>(R.id.tv_notification_message)
        val tv_notification_title = findViewById<TextView>(R.id.tv_notification_title)
        tv_notification_title.text = pushMessage.username + ": "
        setNotificationTitle(pushMessage.message)
        findViewById<TextView>(R.id.tv_read_notification).setOnClickListener {
            startActivity(Intent(this, InboxActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tv_close_notification).setOnClickListener {
            finish()
        }
    }

    private fun setNotificationTitle(message: String?) {
        titleText.text = message

    }

    override fun onStart() {
        super.onStart()
        // WebKeys reports the notification as shown only while this activity is started.
        WebKeys.setNotificationShow(true)
    }

    override fun onStop() {
        super.onStop()
        // This is cleared on every stop, so the flag is true only between onStart and onStop.
        WebKeys.setNotificationShow(false)

    }
}
