/*
 * Shows a privacy policy or terms-and-conditions document in a full-window WebView, using either
 * HTML stored in preferences or a remote URL, depending on stored type flags. onCreate reads the
 * intent extras and configures the WebView. It installs AdvocateWebViewClient and then calls
 * loadWebView, which either hands stored HTML to AppConstants.loadHtml or loads a URL built by
 * getUrlForDocuments. The inner client shows and hides the shared LoadingDialog as pages load. The
 * button saves a preference and returns RESULT_OK, while back sends the user to the home screen.
 */
package com.meldelia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_privacy_policy.*

class PrivacyPolicyActivity : AppCompatActivity() {

    // Set once from the intent extra in onCreate; it picks the terms branch in loadWebView and the
    // dialog title.
    private var isTermsAndConditionPop: Boolean = false
    // Must be assigned before loadWebView runs, because the client callbacks call show and hide on
    // it.
    lateinit var mCustomDialog: LoadingDialog
    // checkUrlContentDocument prepends this prefix; the target URL is appended as is, without
    // encoding.
    private val googleDocs = "https://docs.google.com/viewer?embedded=true&url="

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touching outside the window does not close it, so only the button or back leaves the
        // screen.
        setFinishOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        mCustomDialog = LoadingDialog(this)
        isTermsAndConditionPop = intent.getBooleanExtra("is_terms_and_condition_pop", false)

        var title = "Loading Privacy Policy..."
        if (isTermsAndConditionPop) title = "Loading Terms And Condition..."
        mCustomDialog.setDialogTitle(title)

        wvPrivacyPolicy.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        wvPrivacyPolicy.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Clearing with true also drops disk-cached files, so each open fetches the document
        // again.
        wvPrivacyPolicy.clearCache(true)

        wvPrivacyPolicy.settings.javaScriptEnabled = true
        wvPrivacyPolicy.settings.allowFileAccess = false
        wvPrivacyPolicy.settings.domStorageEnabled = true
        wvPrivacyPolicy.isSoundEffectsEnabled = true


        wvPrivacyPolicy.settings.javaScriptCanOpenWindowsAutomatically = true
        wvPrivacyPolicy.settings.pluginState = WebSettings.PluginState.ON

        wvPrivacyPolicy.settings.allowUniversalAccessFromFileURLs = false
        wvPrivacyPolicy.settings.allowFileAccessFromFileURLs = false

        wvPrivacyPolicy.settings.loadWithOverviewMode = true
        wvPrivacyPolicy.settings.useWideViewPort = true

        wvPrivacyPolicy.settings.javaScriptCanOpenWindowsAutomatically = true
        wvPrivacyPolicy.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // For example, a base agent "X" becomes "X [App Android/1.0.2]".
        val userAgent = String.format("%s [%s/%s]", wvPrivacyPolicy.settings.userAgentString,
                "App Android", "1.0.2")
        wvPrivacyPolicy.settings.userAgentString = userAgent

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        wvPrivacyPolicy.webViewClient = AdvocateWebViewClient()
        wvPrivacyPolicy.webChromeClient = WebChromeClient()

        // Runs after the client is installed, so the first load already triggers onPageStarted and
        // shows the dialog.
        loadWebView()

        // Only the exact value "yes" gives the agree label; null or anything else gives Close.
        if (intent.getStringExtra("is_privacy_policy_value") == "yes") {
            btnAgreeAndContinue.text = "I Agree & Continue"
        } else {
            btnAgreeAndContinue.text = "Close"
        }

        btnAgreeAndContinue.setOnClickListener {
            // Both labels behave the same: the click saves false and returns RESULT_OK with an
            // empty Intent.
            AdvocatePreference.saveBooleanValue("is_allow_privacy", false)
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }


    }

    // The value "0" means opposite things in the two branches. For terms, a null, blank or "0"
    // tos_type loads stored HTML, and any other value loads tnc_url. For privacy, exactly "0"
    // loads the URL, and any other value, including the empty default, loads stored HTML.
    private fun loadWebView() {
        if (isTermsAndConditionPop) {
            val tosType = AdvocatePreference.getStringValue("tos_type", "")
            if (tosType.isNullOrBlank() || tosType == "0") {
                wvPrivacyPolicy.settings.defaultFontSize = resources.getDimensionPixelSize(R.dimen._12sdp)
                // The !! throws if the preference lookup returns null.
                AppConstants.loadHtml(wvPrivacyPolicy, AdvocatePreference.getStringValue("franchisee_terms_and_conditions", "")!!)
            } else {
                wvPrivacyPolicy.loadUrl(getUrlForDocuments("tnc_url"))
            }

        } else {
            if (AdvocatePreference.getStringValue("privacy_policy_type", "") == "0") {
                Log.e("TAG", "Privacy Policy " + getUrlForDocuments("android_privacy_policy"))
                wvPrivacyPolicy.loadUrl(getUrlForDocuments("android_privacy_policy"))
            } else {
                wvPrivacyPolicy.settings.defaultFontSize = resources.getDimensionPixelSize(R.dimen._12sdp)
                AppConstants.loadHtml(wvPrivacyPolicy, AdvocatePreference.getStringValue("franchisee_privacy_policy", "")!!)
            }

        }
    }

    // For example, "x/policy.html" is returned unchanged, while "x/policy.pdf" goes to
    // checkUrlContentDocument and comes back with the viewer prefix.
    private fun getUrlForDocuments(keyParam: String): String {
        val url_p: String = AdvocatePreference.getStringValue(keyParam, "")!!
        return if (url_p.endsWith(".html") || url_p.endsWith(".php")) {
            url_p
        } else {
            checkUrlContentDocument(url_p)
        }
    }

    // Document files are opened through the Google Docs viewer
    private fun checkUrlContentDocument(url: String): String {
        // The suffix check is case-sensitive, so ".PDF" or a URL with a query after the extension
        // is not wrapped.
        if (url.endsWith(".pdf")
                || url.endsWith(".xlsx")
                || url.endsWith(".xls")
                || url.endsWith(".ods") // Various Office Formats

                || url.endsWith(".doc")
                || url.endsWith(".docx")
                || url.endsWith(".ppt")
                || url.endsWith(".pptx")
                || url.endsWith(".rtf")
                || url.endsWith(".txt")
                || url.endsWith(".csv")
        ) {
            return googleDocs + url
        }
        return url
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with ViewPump so layout inflation goes through its wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    private inner class AdvocateWebViewClient : WebViewClient() {

        /**
         * Allows only one automatic reload per blank result, which prevents an endless reload
         * loop.
         */
        private var reloadedBlankPage = false

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mCustomDialog.show()

        }

        /**
         * Every link click reloads in this same WebView, with document links wrapped in the
         * viewer; returning true stops the WebView's own navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            mCustomDialog.show()
            view.loadUrl(checkUrlContentDocument(url))
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // For example, if the first finish has contentHeight 0, the flag is set and the page
            // reloads. On the next finish the flag is cleared and the dialog is hidden, even if
            // the page is still blank.
            if (view.contentHeight == 0 && !reloadedBlankPage) {
                reloadedBlankPage = true
                view.loadUrl(url)
            } else {
                reloadedBlankPage = false
                mCustomDialog.hide()
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Uses dismiss rather than hide; this callback can also fire for a failing
            // subresource, not only the main page.
            mCustomDialog.dismiss()
            Log.e("TAG", "onReceivedError: " + error)
        }

    }

    override fun onBackPressed() {

        run {
            // Opens the home screen and finishes without setResult, so the caller gets
            // RESULT_CANCELED instead of a return to the previous screen.
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
            finish()
            return
        }
    }


}
