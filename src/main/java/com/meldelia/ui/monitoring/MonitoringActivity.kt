/*
 * Shows a list of monitoring or review links and opens a chosen link in MeldeliaWebView. init
 * creates MonitoringPresenter, themes the navigation bar and registers a receiver for
 * "FINISH_ACTIVITY", then asks the presenter for links of the "linkedType" extra. The presenter
 * answers through getListingAdapter or errorMessage, and hands a picked link back through
 * singlePassLink or onMultiplePassLink. For linkedType "0", Facebook links are wrapped in the
 * mobile login URL, and the visit is reported to the server when the stored rating flag is "1.0".
 */
package com.meldelia.ui.monitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.model.MonRatlinkData
import com.meldelia.ui.MeldeliaWebView
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys
import kotlinx.android.synthetic.main.activity_monitoring.*
import java.net.URLEncoder

class MonitoringActivity : BaseActivity(), MonitoringView {

    lateinit var mMonitoringPresenter: MonitoringPresenter

    /**
     * Closes this screen whenever a "FINISH_ACTIVITY" broadcast arrives. It is registered in
     * applyScreenTheme and unregistered in onDestroy, so those two calls must stay paired.
     */
    private val finishBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }

    override fun init() {
        // The presenter must exist before the listing is requested, and applyScreenTheme runs
        // first so the title and receiver are in place beforehand.
        mMonitoringPresenter = MonitoringPresenter(this)
        applyScreenTheme()
        // The extra is required here: the !! throws if the launching intent omitted "linkedType".
        val callScreenForMonitorAndRating: String =
            intent.getStringExtra("linkedType")!!
        mMonitoringPresenter.getListMonitoringLink(callScreenForMonitorAndRating)
        // adding menu referral to all activity
        val referralImage: TextView =
            il_monitoring_navigation_bar.findViewById<TextView>(R.id.ivAddReferral)
        AppConstants.addReferralFromAllScreen(referralImage, this, mCustomDialog)
    }

    /**
     * With only one link, it is opened straight away and this screen finishes, so going back from
     * the web view skips the list.
     */
    override fun singlePassLink(items: MonRatlinkData) {
        callItemClickListener(items)
        finish()
    }

    override fun onMultiplePassLink(items: MonRatlinkData) {
        callItemClickListener(items)
    }

    /**
     * Example: with linkedType "0", a link containing the Facebook domain string and a flag of
     * "1.0", the link is URL-encoded into the login page's next parameter, isFacebookSite becomes
     * true and the visit is reported. With any other linkedType, both flags stay false and the
     * link is unchanged.
     */
    private fun callItemClickListener(items: MonRatlinkData) {

        val ratingEnabledFlag: String? =
            AdvocatePreference.getStringValue("is_rating_enabled", "0.0")
        val callScreenForMonitorAndRating: String? = intent.getStringExtra("linkedType")
        Log.e(
            "TAG",
            "singlePassLink: $ratingEnabledFlag  $callScreenForMonitorAndRating  Facebook Link: ${items.link}"
        )

        var postFacebookSite = false
        var isFacebookSite = false

        /**
         * facebook links are opened through the mobile login page,
         * and the visit is reported only when rating is enabled
         */
        if (callScreenForMonitorAndRating == "0") {
            if (items.link.contains(getString(R.string.facebook_domain))) {
                val urlEncoded: String = URLEncoder.encode(items.link, "UTF-8")
                // This overwrites the item's own link, so the same object carries the rewritten
                // URL afterwards.
                items.link = "https://m.facebook.com/login/?next=${urlEncoded}"
                isFacebookSite = true
            }
            // This applies to every link under "0", not only Facebook ones, and only the exact
            // string "1.0" enables reporting.
            postFacebookSite = ratingEnabledFlag == "1.0"
        }

        startWebView(items, postFacebookSite, isFacebookSite)

    }

    /**
     * Builds the body for callToReviewSite from the stored company and user IDs plus the item's
     * id; if no ID is stored, it is sent as an empty string.
     */
    private fun sendReviewSite(items: MonRatlinkData) {
        val params: HashMap<String, String> = HashMap()
        val companyId: String =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        params["company_id"] = companyId
        val userId: String = AdvocatePreference.getStringValue("user_id", "")!!
        params["user_id"] = userId
        params["review_link_id"] = items.id

        //Report the site visit to the server
        mMonitoringPresenter.callToReviewSite(params)
    }

    override fun getListingAdapter(mMonitoringAdapter: MonitoringAdapter, isRatingReview: Boolean) {
        rv_monitoring_list_view.visibility = View.VISIBLE
        // Rating or review lists use a single column; other lists use a two-column grid.
        rv_monitoring_list_view.layoutManager = if (isRatingReview) {
            LinearLayoutManager(this)
        } else {
            GridLayoutManager(this, 2)
        }
        rv_monitoring_list_view.adapter = mMonitoringAdapter
    }

    override fun errorMessage(errorMessage: String) {
        rv_monitoring_list_view.visibility = View.GONE
        AppConstants.setErrorLayoutVisible(il_monitoring_error_message, errorMessage)
    }

    override fun getLayout(): Int {
        return R.layout.activity_monitoring
    }

    /**
     * function will use for set the screen theme by customLayout
     */
    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(
            il_monitoring_navigation_bar,
            1,
            this,
            iv_monitoring_main_layout
        )
        il_monitoring_navigation_bar.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        il_monitoring_navigation_bar.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            //close the activity on back press.
            finish()
        }

        val callScreenForMonitorAndRating: String? = intent.getStringExtra("linkedType")
        // "1" gets the Monitoring title; any other value, including null, gets the Write A Review
        // title, each overridable by the DB title for the company code.
        if (callScreenForMonitorAndRating == "1") {
            il_monitoring_navigation_bar.findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName(
                "left_monitoring",
                mCompanyCode,
                "Monitoring"
            )
        } else {
            il_monitoring_navigation_bar.findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName(
                "left_write_review",
                mCompanyCode,
                "Write A Review"
            )
        }
        AppConstants.registerAppReceiver(this, finishBroadcastReceiver, IntentFilter("FINISH_ACTIVITY"))
    }

    private fun startWebView(
        items: MonRatlinkData,
        postFacebookSite: Boolean,
        isFacebookSite: Boolean
    ) {
        // The visit is reported before the web view starts, not after it closes.
        if (postFacebookSite) {
            sendReviewSite(items)
        }

        val intent = Intent(this, MeldeliaWebView::class.java)
        intent.putExtra("actionTitle", items.title)
        intent.putExtra("actionLink", items.link)
        intent.putExtra("isMonitoringShow", "1")
        intent.putExtra("isFacebookSite", isFacebookSite)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the receiver registered in applyScreenTheme.
        unregisterReceiver(finishBroadcastReceiver)

    }
}
