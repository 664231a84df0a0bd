/*
 * Sends a share link to other apps through Android intents, copies text to the clipboard, and
 * turns a server JSON response into stored per-channel sharing settings. Each share method builds
 * an ACTION_SEND or ACTION_SENDTO intent and shows a toast when no target is found or launching
 * throws. parseSharaPermission writes channel flags and links into AdvocatePreference under fixed
 * keys, then calls loadShareContain, which reads those keys back and appends a SharingList entry
 * per enabled channel to WebKeys.shareList. The object keeps no state of its own; the shared state
 * lives in AdvocatePreference and WebKeys.
 */
package com.meldelia.utils

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.ClipboardManager
import android.widget.Toast
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.SharingList
import com.meldelia.web.WebKeys
import org.json.JSONException
import org.json.JSONObject

object ShareFeature {

    /**
     * Queries every activity that accepts a text/plain ACTION_SEND and takes the first one whose
     * activity class name, not package, contains "facebook". The intent is then pinned to that
     * component and launched inside a chooser; if nothing matches, only the not-installed toast is
     * shown.
     */
    fun sendFaceBookPost(mContext: Context, shareLink: String) {
        var isInstalled = false
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("text/plain")
        shareIntent.putExtra(Intent.EXTRA_TITLE, shareLink)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
        val pm = mContext.packageManager
        val activityList = pm.queryIntentActivities(shareIntent, 0)
        for (app in activityList) {
            if (app.activityInfo.name.contains("facebook")) {
                val activityInfo = app.activityInfo
                val componentName: ComponentName = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // These flags go on the inner share intent, not on the chooser intent that
                // createChooser returns and that is actually started.
                shareIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                shareIntent.component = componentName
                shareIntent.putExtra(Intent.EXTRA_TITLE, shareLink)
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
                isInstalled = true
                break
            }
        }
        if (isInstalled) {
            try {
                // Any Throwable from the launch is caught here and reported as a toast instead of
                // reaching the caller.
                mContext.startActivity(Intent.createChooser(shareIntent, "Share link"))
            } catch (e: Throwable) {
                (e as java.lang.Throwable).printStackTrace()
                Toast.makeText(mContext, "There was an error trying to open Facebook App", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(mContext, "Facebook App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * setPackage restricts resolution to "com.whatsapp"; when no activity in that package handles
     * the intent, startActivity throws ActivityNotFoundException, which the catch turns into the
     * toast.
     */
    fun sharePostOnWhatsApp(mContext: Context, shareLink: String) {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
            sendIntent.type = "text/plain"
            sendIntent.setPackage("com.whatsapp")
            mContext.startActivity(sendIntent)
        } catch (e: Exception) {
            Toast.makeText(mContext, "Whatsapp App is not installed", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Uses the same lookup as the Facebook method, but matches on a package prefix and starts the
     * explicit intent directly, with no chooser.
     */
    fun sharePostOnTwitter(mContext: Context, shareLink: String) {
        var isInstalled = false
        val intentTwitter = Intent(Intent.ACTION_SEND)
        intentTwitter.putExtra(Intent.EXTRA_TEXT, shareLink)
        intentTwitter.type = "text/plain"

        val pm = mContext.packageManager
        val act = pm.queryIntentActivities(intentTwitter, 0)
        for (app in act) {
            // This is a prefix match, so any package name beginning with "com.twitter.android" is
            // accepted, and the first one in query order wins.
            if (app.activityInfo.packageName.startsWith("com.twitter.android")) {
                intentTwitter.setClassName(app.activityInfo.packageName, app.activityInfo.name)
                isInstalled = true
                break
            }
        }
        if (isInstalled) {
            mContext.startActivity(intentTwitter)
        } else {
            Toast.makeText(mContext, "Twitter App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * No package or component is set, so the system resolves the intent against every app that
     * declares this MIME type; if none does, the exception is shown as the toast.
     */
    fun sharePostOnEmail(mContext: Context, shareLink: String) {
        try {
            val email = Intent(Intent.ACTION_SEND)
            email.type = "plain/text"
            email.putExtra(Intent.EXTRA_TEXT, shareLink)
            email.putExtra(Intent.EXTRA_SUBJECT, "Links to share")
            mContext.startActivity(email)
        } catch (e: Exception) {
            Toast.makeText(mContext, "Mailing App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Follows the Twitter method step for step, except that the package prefix checked is
     * "com.nextdoor".
     */
    fun sharePostOnNextDoor(
        mContext: Context,
        shareLink: String
    ) {
        var isInstalled = false
        val intentTwitter = Intent(Intent.ACTION_SEND)
        intentTwitter.putExtra(Intent.EXTRA_TEXT, shareLink)
        intentTwitter.type = "text/plain"

        val pm = mContext.packageManager
        val act = pm.queryIntentActivities(intentTwitter, 0)
        for (app in act) {
            if (app.activityInfo.packageName.startsWith("com.nextdoor")) {
                intentTwitter.setClassName(app.activityInfo.packageName, app.activityInfo.name)
                isInstalled = true
                break
            }
        }

        if (isInstalled) {
            mContext.startActivity(intentTwitter)
        } else {
            Toast.makeText(mContext, "Nextdoor App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    fun sharePostOnSMS(mContext: Context, shareLink: String) {
        // A bare "smsto:" URI with no number opens a messaging app without a recipient. The
        // "sms_body" and "exit_on_sent" keys are plain string extras, not platform constants.
        val smsIntent = Intent(Intent.ACTION_SENDTO)
        smsIntent.data = (Uri.parse("smsto:"))
        smsIntent.putExtra("sms_body", shareLink)
        smsIntent.putExtra("exit_on_sent", true)
        try {
            mContext.startActivity(smsIntent)
        } catch (e: Exception) {
            Toast.makeText(mContext, "Messaging App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Below HONEYCOMB (API 11) the older android.text.ClipboardManager is used; otherwise the text
     * is wrapped in a ClipData. In both branches, !! throws if the clipboard service is missing.
     * Empty text is still copied, but no toast is shown for it.
     */
    fun setClipboardText(
        text: String,
        mContext: Context
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboard!!.text = text
        } else {
            val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager?
            val clip = ClipData.newPlainText("text label", text)
            clipboard!!.setPrimaryClip(clip)
        }
        if (text.isNotEmpty()) {
            Toast.makeText(mContext, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expects an object with "success" plus either "result" holding "getSharingPermission" and
     * "share_link" objects, or a "message". getString coerces a numeric success to text, so 1 and
     * "1" both pass the check.
     */
    fun parseSharaPermission(
        context: Context,
        result: String
    ) {
        try {
            val jsonObject = JSONObject(result)
            val success = jsonObject.getString("success")
            if (success == "1") {
                // All three objects are fetched before any save, so a missing "result",
                // "getSharingPermission" or "share_link" throws before anything is written.
                val data = jsonObject.getJSONObject("result")
                val sharePermission = data.getJSONObject("getSharingPermission")
                val shareLink = data.getJSONObject("share_link")
                // optString returns an empty string for an absent key, so a missing permission is
                // stored as "". loadShareContain's == "true" test then treats it as disabled.
                var xx = sharePermission.optString("facebook")
                AdvocatePreference.saveStringValue("facebook", xx)
                xx = sharePermission.optString("twitter")
                AdvocatePreference.saveStringValue("twitter", xx)
                xx = sharePermission.optString("email")
                AdvocatePreference.saveStringValue("email", xx)
                xx = sharePermission.optString("sms")
                AdvocatePreference.saveStringValue("sms", xx)
                xx = sharePermission.optString("whatsapp")
                AdvocatePreference.saveStringValue("whatsapp", xx)
                xx = sharePermission.optString("nextdoor")
                AdvocatePreference.saveStringValue("nextdoor", xx)
                xx = sharePermission.optString(WebKeys.IS_ALLOW_SHARE_REFEERAL)
                AdvocatePreference.saveStringValue(WebKeys.IS_ALLOW_SHARE_REFEERAL, xx)
                xx = sharePermission.optString(WebKeys.IS_ALLOW_SHARE_ADVOCATE)
                AdvocatePreference.saveStringValue(WebKeys.IS_ALLOW_SHARE_ADVOCATE, xx)
                xx = shareLink.optString("nextdoor_link")
                AdvocatePreference.saveStringValue("nextdoor_link", xx)
                xx = shareLink.optString("sms_link")
                AdvocatePreference.saveStringValue("sms_link", xx)
                xx = shareLink.optString("whatsapp_link")
                AdvocatePreference.saveStringValue("whatsapp_link", xx)
                xx = shareLink.optString("twitter_link")
                AdvocatePreference.saveStringValue("twitter_link", xx)
                xx = shareLink.optString("email_link")
                AdvocatePreference.saveStringValue("email_link", xx)
                xx = shareLink.optString("facebook_link")
                AdvocatePreference.saveStringValue("facebook_link", xx)
            } else {
                // getString("message") throws JSONException when the key is absent, which sends
                // control to the catch block below.
                Toast.makeText(
                    context,
                    jsonObject.getString("message"),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // This runs on both the success and the failure branch, so the list is rebuilt from
            // whatever the preferences hold, including values saved by earlier responses.
            loadShareContain(context)
        } catch (e: JSONException) {
            e.printStackTrace()
            loadShareContain(context)
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    fun getInviteUrl(originalLink: String): String {
        var link: String = AdvocatePreference.getStringValue("advocate_invite_url", "")!!
        if (link.isNotEmpty() && link != "null") {
            link = link
        } else {
            link = originalLink
        }
        return link
    }

    /**
     * Reads the channel flags and links saved by parseSharaPermission. For each flag equal to
     * exactly "true", it appends SharingList(link, flag, label, icon) to WebKeys.shareList in a
     * fixed order: Facebook, Twitter, Email, WhatsApp, SMS, Nextdoor.
     */
    private fun loadShareContain(context: Context) {
        WebKeys.shareArrayList = ArrayList()
        WebKeys.shareArrayList.clear()
        // == on a nullable String is null-safe, so a null lookup counts as not enabled rather than
        // throwing.
        if (AdvocatePreference.getStringValue("facebook", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("facebook_link", "")!!,
                    AdvocatePreference.getStringValue("facebook", "false")!!,
                    "Facebook",
                    R.drawable.ic_share_facebook
                )
            )
        }
        if (AdvocatePreference.getStringValue("twitter", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("twitter_link", "")!!,
                    AdvocatePreference.getStringValue("twitter", "false")!!,
                    "Twitter",
                    R.drawable.ic_share_twitter
                )
            )
        }
        // The email entry is gated on, and gets its flag from, the "share_email" key, while its
        // link comes from "email_link".
        if (AdvocatePreference.getStringValue("share_email", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("email_link", "")!!,
                    AdvocatePreference.getStringValue("share_email", "false")!!,
                    "Email",
                    R.drawable.ic_share_email
                )
            )
        }
        if (AdvocatePreference.getStringValue("whatsapp", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("whatsapp_link", "")!!,
                    AdvocatePreference.getStringValue("whatsapp", "false")!!,
                    "WhatsApp",
                    R.drawable.ic_share_whatsapp
                )
            )
        }
        // The SMS entry uses R.drawable.ic_share_message as its icon, and its link comes from the
        // "sms_link" value saved from share_link.
        if (AdvocatePreference.getStringValue("sms", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("sms_link", "")!!,
                    AdvocatePreference.getStringValue("sms", "false")!!,
                    "SMS",
                    R.drawable.ic_share_message
                )
            )
        }
        // Nextdoor is added last, so when every channel is enabled it is the sixth entry appended
        // in this call.
        if (AdvocatePreference.getStringValue("nextdoor", "false") == "true") {
            WebKeys.shareList.add(
                SharingList(
                    AdvocatePreference.getStringValue("nextdoor_link", "")!!,
                    AdvocatePreference.getStringValue("nextdoor", "false")!!,
                    "Nextdoor",
                    R.drawable.ic_share_nextdoor
                )
            )
        }
    }
}
