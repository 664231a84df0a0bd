/*
 * Shows web content inside the app. init styles the header, wires the back and referral actions,
 * configures one WebView and calls loadWebView, which loads either the stored privacy policy or
 * the link passed in the intent extras. Every URL goes through checkURLContentDocument, which
 * sends office-type files through a document viewer prefix and hands PDF links to an external app.
 * The Callback client shows the dialog from BaseActivity while pages load, hides it when they
 * finish and retries a blank first page once. The chrome client moves full-screen views in and out
 * of the window's decor view.
 */
package com.meldelia.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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

class LoadInAppContentActivity : BaseActivity(), InternetConnection {

    private val logTag = LoadInAppContentActivity::class.java.simpleName
    private val googleDocs = "https://docs.google.com/viewer?url="

    override fun getLayout(): Int {
        return R.layout.activity_load_in_app_content;
    }

    override fun init() {
        ComponentColor.setNavigationBarTheme(
            findViewById<View>(R.id.nl_load_in_app_view),
            1,
            this,
            findViewById<ImageView>(R.id.iv_in_app_main)
        )
        findViewById<View>(R.id.nl_load_in_app_view).findViewById<TextView>(R.id.textRight).visibility=View.GONE
        // The caller supplies the header title in the actionTitle extra.
        findViewById<View>(R.id.nl_load_in_app_view).findViewById<TextView>(R.id.textTitle).text=intent.getStringExtra("actionTitle")
        findViewById<View>(R.id.nl_load_in_app_view).findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<View>(R.id.nl_load_in_app_view).findViewById<TextView>(R.id.ivAddReferral).setOnClickListener {
            // With exitFromLoadingScreen set, the dashboard starts as the root of a new task and
            // this task is cleared. Without it the activity just finishes and returns to whatever
            // started it.
            if (intent.getBooleanExtra("exitFromLoadingScreen", false)) {
                val intent = Intent(this, DashBoardActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)

            } else {
                finish()
            }
        }

        // The extra is compared as a string, so only exactly "1" picks the overload with the extra
        // argument. A null or any other value takes the else branch.
        if(intent.getStringExtra("isMonitoringShow")=="1")
        {
            AppConstants.addReferralFromAllScreen(findViewById<View>(R.id.nl_load_in_app_view).findViewById<TextView>(R.id.ivAddReferral), this, mCustomDialog,1)
        }
        else
        AppConstants.addReferralFromAllScreen(findViewById<View>(R.id.nl_load_in_app_view).findViewById<TextView>(R.id.ivAddReferral), this, mCustomDialog)
        // These settings are applied before the clients are set and before loadWebView runs, so
        // the first page already loads with them.
        findViewById<WebView>(R.id.webView_privacy).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView_privacy).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView_privacy).settings.allowFileAccessFromFileURLs = true
        findViewById<WebView>(R.id.webView_privacy).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView_privacy).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView_privacy).setSoundEffectsEnabled(true)
        findViewById<WebView>(R.id.webView_privacy).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView_privacy).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView_privacy).settings.pluginState = WebSettings.PluginState.ON;
        findViewById<WebView>(R.id.webView_privacy).settings.mixedContentMode=WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        findViewById<WebView>(R.id.webView_privacy).settings.allowUniversalAccessFromFileURLs = true
        findViewById<WebView>(R.id.webView_privacy).settings.mediaPlaybackRequiresUserGesture = true;
        findViewById<WebView>(R.id.webView_privacy).settings.useWideViewPort=true
        findViewById<WebView>(R.id.webView_privacy).settings.loadWithOverviewMode=true
        findViewById<WebView>(R.id.webView_privacy).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webView_privacy).settings.mediaPlaybackRequiresUserGesture = false

        findViewById<WebView>(R.id.webView_privacy).setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)


        // Both clients are set before any load, so Callback's onPageStarted shows the dialog for
        // the first page too.
        findViewById<WebView>(R.id.webView_privacy).webViewClient = Callback()
        findViewById<WebView>(R.id.webView_privacy).webChromeClient = MeldeliaChromeClient()
        val userAgentString =
            String.format("%s [%s/%s]", findViewById<WebView>(R.id.webView_privacy).settings.userAgentString, "App Android", "1.0.2")
        loadWebView()
    }

    private fun loadWebView() {
        // The 0 passed here is the only position for which Retry reloads, so a retry reruns this
        // method.
        if (AppConstants.isInternetConnected(this, this, findViewById<LinearLayout>(R.id.ll_loadInApp), 0)) {
            if (intent.getBooleanExtra("isPrivacyPolicyValue", false)) {
                loadPrivacyPolicy()
            } else {
                // actionLink is required on this path, and the !! throws if the extra is missing.
                var URL = intent.getStringExtra("actionLink")!!
                if (!URL.contains("http")) {
                    URL = "http://$URL"
                }

                val url = checkURLContentDocument(URL)

                // For a PDF link, url is the empty string that checkURLContentDocument returns
                // after launching the external viewer.
                findViewById<WebView>(R.id.webView_privacy).loadUrl(url)
            }
        }
    }

    private fun loadPrivacyPolicy() {
        // When the type is "1", the stored franchisee_privacy_policy string goes to
        // AppConstants.loadHtml with the font size taken from the _10sdp dimension. Any other
        // value, including the "" default, loads a URL instead.
        if (AdvocatePreference.getStringValue("privacy_policy_type", "") == "1") {
            findViewById<WebView>(R.id.webView_privacy).settings.defaultFontSize = resources.getDimensionPixelSize(R.dimen._10sdp)
            AppConstants.loadHtml(findViewById<WebView>(R.id.webView_privacy), AdvocatePreference.getStringValue("franchisee_privacy_policy", "")!!)
        } else {
            var url: String = AdvocatePreference.getStringValue("privacy_policy_url", "")!!
            // An empty URL, or one naming the sample policy file in either encoded or plain form,
            // falls back to WebServices.PRIVACY_POLICY.
            if (url.isEmpty() || url.contains("Customer%20Privacy%20Policy%20Sample%20-%20Get%20The%20Referral")
                || url.contains("Customer Privacy Policy Sample - Get The Referral")
            ) {
                url = WebServices.PRIVACY_POLICY
            }
            url = checkURLContentDocument(url)
            findViewById<WebView>(R.id.webView_privacy).loadUrl(url)
        }
    }

    /**
     * Suffixes are checked first: "…/r.docx" gets the viewer prefix. Otherwise any URL containing
     * "pdf" anywhere, such as "…/doc.pdf", is sent to an external app and "" is returned.
     * Everything else, like "…/page.html", passes through unchanged. The suffix checks are
     * case-sensitive, so "R.DOCX" gets no prefix.
     */
    private fun checkURLContentDocument(url: String): String {
        return if (url.endsWith(".xlsx")
            || url.endsWith(".xls") || url.endsWith(".ods")
            || url.endsWith(".doc") || url.endsWith(".docx")
            || url.endsWith(".ppt") || url.endsWith(".pptx")
            || url.endsWith(".rtf") || url.endsWith(".txt")
            || url.endsWith(".csv")
        ) {
            googleDocs + url
        } else if (url.contains("pdf")) {
            byPassDocumentToDefault(url)
            ""
        } else url
    }

    /**
     * Hands the URL to any installed app that can view application/pdf. A failure shows a short
     * toast and leaves the WebView as it is.
     */
    private fun byPassDocumentToDefault(url: String) {
        val path = Uri.parse(url)
        val pdfOpenintent = Intent(Intent.ACTION_VIEW)
        pdfOpenintent.setDataAndType(path, "application/pdf")
        // Assigning flags replaces any set earlier, so the read-permission flag has to be added
        // after this line.
        pdfOpenintent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            this@LoadInAppContentActivity.startActivity(pdfOpenintent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                applicationContext,
                "No PDF application found",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                "Unknown error",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private inner class MeldeliaChromeClient : WebChromeClient() {

        /**
         * Non-null exactly while a full-screen view is attached to the decor view. Both overrides
         * use it as the shown or hidden state.
         */
        private var mCustomView: View? = null

        private var mCustomViewCallback: CustomViewCallback? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0

        override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
            // a custom view is already shown: hide it instead of showing the new one
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            // The orientation and system UI flags are saved before they change, so
            // onHideCustomView can restore them.
            mCustomView = paramView
            mOriginalSystemUiVisibility = this@LoadInAppContentActivity.getWindow().decorView.systemUiVisibility
            mOriginalOrientation = this@LoadInAppContentActivity.getRequestedOrientation()
            mCustomViewCallback = paramCustomViewCallback
            this@LoadInAppContentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            (this@LoadInAppContentActivity.getWindow().decorView as FrameLayout).addView(
                mCustomView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            this@LoadInAppContentActivity.getWindow().decorView.systemUiVisibility = 3846
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573)
        }

        /**
         * This must follow onShowCustomView, because the callback is dereferenced with !!, so a
         * call with nothing shown throws. The view is removed and the saved state restored before
         * the callback is told the view is hidden.
         */
        override fun onHideCustomView() {
            (this@LoadInAppContentActivity.getWindow().decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            this@LoadInAppContentActivity.getWindow().decorView.systemUiVisibility = mOriginalSystemUiVisibility
            this@LoadInAppContentActivity.setRequestedOrientation(mOriginalOrientation)
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }
    }

    private inner class Callback : WebViewClient() {
        /**
         * Set once a link was handled or a blank page was retried. After that, onPageFinished
         * never retries again, which limits the blank-page reload to one.
         */
        private var mLoaded = false
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mCustomDialog.show()
        }

        /**
         * Returning true stops the WebView from navigating on its own. Links ending in ".pdf" go
         * to an external app, and every other link is loaded here after checkURLContentDocument,
         * so office files get the viewer prefix.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.e(logTag, "shouldOverrideUrlLoading: $url")
            if (url.endsWith(".pdf")) {
                byPassDocumentToDefault(url)
            } else {
                view.loadUrl(checkURLContentDocument(url))
                mLoaded = true
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // A finished page with zero content height is loaded once more while the dialog stays
            // up. On the second finish mLoaded is true, so the dialog is hidden even if the page
            // is still blank.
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
        // In monitoring mode, back always closes the screen without walking the WebView history.
        // Otherwise it steps back through the history until none is left, then finishes.
        if(intent.getStringExtra("isMonitoringShow")=="1")
        {
            finish()
        }
        else
        if (findViewById<WebView>(R.id.webView_privacy).canGoBack()) {
            findViewById<WebView>(R.id.webView_privacy).goBack()
        } else {
            finish()
        }
    }

    /**
     * Called back through InternetConnection. Only position 0, the value loadWebView passes to the
     * connectivity check, triggers a reload.
     */
    override fun Retry(pos: Int) {
        if (pos == 0) loadWebView()
    }
}
