/*
 * Shows a web link, office document or privacy policy inside a WebView screen, handing PDFs and
 * some store links to other apps. init wires the header buttons, configures the WebView and
 * installs Callback, then calls loadWebView, which picks either the privacy policy path or the
 * actionLink extra. Every URL to be loaded passes through checkURLContentDocument, which wraps
 * office files in the online viewer or diverts PDFs to byPassDocumentToDefault. Callback
 * intercepts every in-page navigation and drives the shared mCustomDialog, showing it on page
 * start and hiding it on finish.
 */
package com.meldelia.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.InternetConnection
import com.meldelia.ui.dashborad.DashBoardActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebServices
import kotlinx.android.synthetic.main.activity_load_in_app_content.*

/**
 * This Class is load Document in WebView.
 */
class MeldeliaWebView : BaseActivity(), InternetConnection {
    // Tag used only when logging intercepted navigations in Callback.
    private val logTag = LoadInAppContentActivity::class.java.simpleName
    // Prefix placed before a document URL so the WebView opens the online viewer instead of the
    // raw file; the URL is appended as-is.
    private val googleDocs = "https://docs.google.com/viewer?url="

    // Position 0 is the value loadWebView passes to isInternetConnected, so a retry re-runs the
    // whole load; other positions are ignored.
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> {
                loadWebView()
            }
        }

    }

    override fun init() {
        //Set Font Color and Icon Color Based on Theme.
        ComponentColor.setNavigationBarTheme(nl_load_in_app_view, 1, this, iv_in_app_main)
        nl_load_in_app_view.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        nl_load_in_app_view.findViewById<TextView>(R.id.textTitle).text = intent.getStringExtra("actionTitle")


        nl_load_in_app_view.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        // With exitFromLoadingScreen true, the dashboard is started in a fresh task; otherwise a
        // FINISH_ACTIVITY broadcast is sent and this screen closes.
        nl_load_in_app_view.findViewById<TextView>(R.id.ivAddReferral).setOnClickListener {
            if (intent.getBooleanExtra("exitFromLoadingScreen", false)) {
                val intent = Intent(this, DashBoardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else {
                val broadCastIntent = Intent("FINISH_ACTIVITY")
                sendBroadcast(broadCastIntent)
                finish()
            }
        }
        // The extra is compared as the string "1"; a missing or other value takes the else branch.
        if (intent.getStringExtra("isMonitoringShow") == "1") {
            AppConstants.addReferralFromAllScreen(
                nl_load_in_app_view.findViewById<TextView>(R.id.ivAddReferral),
                this,
                mCustomDialog,
                1
            )

        } else {
            AppConstants.addReferralFromAllScreen(
                nl_load_in_app_view.findViewById<TextView>(R.id.ivAddReferral),
                this,
                mCustomDialog
            )

        }


        webView_privacy.settings.javaScriptEnabled = true
        webView_privacy.settings.allowFileAccess = true
        webView_privacy.settings.loadsImagesAutomatically = true
        webView_privacy.settings.allowContentAccess = true
        webView_privacy.isSoundEffectsEnabled = true
        webView_privacy.settings.domStorageEnabled = true
        webView_privacy.settings.javaScriptCanOpenWindowsAutomatically = true
        webView_privacy.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView_privacy.settings.mediaPlaybackRequiresUserGesture = true
        webView_privacy.settings.loadWithOverviewMode = true
        webView_privacy.settings.setSupportMultipleWindows(false)
        // This later assignment wins, so media may autoplay without a gesture.
        webView_privacy.settings.mediaPlaybackRequiresUserGesture = false
        // Pages flagged this way get a fixed mobile-browser user agent and no wide viewport.
        if (intent.getBooleanExtra("isFacebookSite", false)) {
            webView_privacy.settings.useWideViewPort = false
            webView_privacy.settings.userAgentString =
                "Mozilla/5.0 (iPad; CPU OS 16_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)CriOS/109.0.5414.83 Mobile/15E148 Safari/604.1"

        } else {
            webView_privacy.settings.useWideViewPort = true
        }
        webView_privacy.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Callback must be installed before loadWebView runs so the first page already toggles the
        // progress dialog.
        webView_privacy.webViewClient = Callback()
        webView_privacy.webChromeClient = WebChromeClient()

        loadWebView()

    }

    private fun loadWebView() {
        // Nothing loads while offline; the check is told position 0 so Retry can repeat this call.
        if (AppConstants.isInternetConnected(this, this, ll_loadInApp, 0)) {
            if (intent.getBooleanExtra("isPrivacyPolicyValue", false)) {
                loadPrivacyPolicy()
            } else {
                // The actionLink extra is required here; a missing value throws.
                var strURL = intent.getStringExtra("actionLink")!!

                if (!strURL.contains("http")) {
                    strURL = "http://$strURL"
                }
                // For PDFs checkURLContentDocument returns an empty string after launching an
                // external viewer, so this loads an empty URL.
                webView_privacy.loadUrl(checkURLContentDocument(strURL))

            }
        }
    }

    private fun loadPrivacyPolicy() {
        // Type "1" means the policy is stored as HTML and rendered directly; any other type is
        // treated as a URL.
        if (AdvocatePreference.getStringValue("privacy_policy_type", "") == "1") {
            webView_privacy.settings.defaultFontSize =
                resources.getDimensionPixelSize(R.dimen._10sdp)
            AppConstants.loadHtml(
                webView_privacy,
                AdvocatePreference.getStringValue("franchisee_privacy_policy", "")!!
            )
        } else {
            var privacyPolicyUrl = AdvocatePreference.getStringValue("privacy_policy_url", "")!!
            // An empty URL or either form of the sample policy name, encoded or plain, falls back
            // to the built-in policy address.
            if (privacyPolicyUrl.isEmpty() || privacyPolicyUrl.contains("Customer%20Privacy%20Policy%20Sample%20-%20Get%20The%20Referral")
                || privacyPolicyUrl.contains("Customer Privacy Policy Sample - Get The Referral")
            ) {
                privacyPolicyUrl = WebServices.PRIVACY_POLICY
            }
            webView_privacy.loadUrl(checkURLContentDocument(privacyPolicyUrl))

        }
    }

    // Branches are tried in order and the first match wins; extension checks are case-sensitive
    // suffix checks, but the PDF check matches "pdf" anywhere. For example, "a.com/f.docx" gets
    // the viewer prefix, "a.com/pdf/x.html" is opened externally and returns "", and "a.com/f.PDF"
    // is returned unchanged.
    private fun checkURLContentDocument(url: String): String {
        var url = url
        when {
            url.endsWith(".xlsx") -> {
                url = googleDocs + url
            }
            url.endsWith(".xls") -> {
                url = googleDocs + url
            }
            url.endsWith(".ods") -> {
                url = googleDocs + url


            }
            url.endsWith(".doc") -> {
                url = googleDocs + url

            }
            url.endsWith(".docx") -> {
                url = googleDocs + url


            }
            url.endsWith(".ppt") -> {
                url = googleDocs + url


            }
            url.endsWith(".pptx") -> {
                url = googleDocs + url

            }
            url.endsWith(".rtf") -> {
                url = googleDocs + url

            }
            url.endsWith(".txt") -> {
                url = googleDocs + url

            }
            url.endsWith(".csv") -> {
                url = googleDocs + url

            }
            url.contains("pdf") -> {
                byPassDocumentToDefault(url)
                url = ""
            }
        }
        return url
    }

    // Asks another app to show the URL as a PDF; a missing handler and any other launch failure
    // each produce a short toast instead of a crash.
    private fun byPassDocumentToDefault(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "No PDF application found", Toast.LENGTH_SHORT)
                .show()
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "Unknown error", Toast.LENGTH_SHORT).show()
        }
    }

    // One instance per screen, so mLoaded persists across all navigations in it.
    private inner class Callback : WebViewClient() {
        /**
         * Set once a link has been routed through this client or one empty-page retry has
         * happened; after that onPageFinished never retries.
         */
        private var mLoaded = false

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mCustomDialog.show()
        }

        /**
         * Always returns true, so the WebView never follows a link itself and every navigation
         * goes through these branches.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.e(logTag, "shouldOverrideUrlLoading: $url")
            // YouTube links are dropped and the current page stays.
            if (url.contains("youtube.com")) {
                // YouTube links are swallowed without loading
            } else if (url.contains("play.google.com") == true) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                // The screen closes before the store link is opened.
                finish()
                startActivity(i)
            } else if (url.endsWith(".pdf")) {
                byPassDocumentToDefault(url)
            } else {
                view.loadUrl(checkURLContentDocument(url))
                mLoaded = true
            }

            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // A page that finishes with zero content height is reloaded once with the dialog
            // shown; setting mLoaded first means a second empty result hides the dialog instead of
            // looping.
            if (view.contentHeight == 0 && !mLoaded) {
                mLoaded = true
                mCustomDialog.show()
                view.loadUrl(url)
            } else {
                mCustomDialog.hide()
            }
            super.onPageFinished(view, url)
        }
    }

    override fun onBackPressed() {
        // In monitoring mode, back closes the screen without walking the WebView history.
        if (intent.getStringExtra("isMonitoringShow") == "1") {
            finish()
        } else {
            if (webView_privacy.canGoBack()) {
                webView_privacy.goBack()
            } else {
                finish()
            }
        }
    }

    // Layout whose views the synthetic accessors above refer to.
    override fun getLayout(): Int {
        return R.layout.activity_load_in_app_content
    }
}
