/*
 * Decides how the monitoring screen presents its links. Given a flag, it picks either
 * WebKeys.monitoringItem or WebKeys.writeReviewItem and shows an error when that list is empty. A
 * single link goes straight to the view; otherwise it builds a MonitoringAdapter with this
 * presenter as its click listener, and clicked items come back through onItemClickListener to the
 * view. callToReviewSite sends a request through the Retrofit WebApi with this presenter as the
 * IWebResponse callback, whose handlers only log.
 */
package com.meldelia.ui.monitoring

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IMonitoringListListener
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.MonRatlinkData
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

class MonitoringPresenter(var mMonitoringView: MonitoringView) :
    IWebResponse, IMonitoringListListener {

    /**
     * Built once per presenter from the shared Retrofit instance and reused for every review-site
     * call.
     */
    private val monitoringWebAPI: WebApi =
        WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
    /**
     * Assigned only when the chosen list has two or more items, so reading it before such a call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: MonitoringAdapter

    fun getListMonitoringLink(flag: String) {
        //flag "1" shows the monitoring links, any other value the write review links
        if (flag == "1") {
            if (WebKeys.monitoringItem.isEmpty()) {
                mMonitoringView.errorMessage("No Monitoring Link available")
            } else if (WebKeys.monitoringItem.size == 1) {
                mMonitoringView.singlePassLink(WebKeys.monitoringItem[0])
            } else {
                adapter =
                    MonitoringAdapter(
                        WebKeys.monitoringItem,
                        this,
                    )
                mMonitoringView.getListingAdapter(adapter, false)
            }
        } else {
            if (WebKeys.writeReviewItem.isEmpty()) {
                mMonitoringView.errorMessage("No Write A Review Link available")
            } else if (WebKeys.writeReviewItem.size == 1) {
                mMonitoringView.singlePassLink(WebKeys.writeReviewItem[0])
            } else {
                // Only the stored text "1.0" enables rating; a missing key falls back to "0",
                // which makes the flag false.
                val ratingEnabledFlag: Boolean =
                    AdvocatePreference.getStringValue(
                        "is_rating_enabled",
                        "0"
                    )
                        .equals("1.0")
                Log.e(
                    "TAG",
                    "getListMonitoringLink: $ratingEnabledFlag  ${
                        AdvocatePreference.getStringValue(
                            "is_rating_enabled",
                            "0"
                        )
                    }"
                )
                // The write-review adapter and the view both get the rating flag, while the
                // monitoring branch always passes false to the view.
                adapter = MonitoringAdapter(
                    WebKeys.writeReviewItem,
                    this,
                    ratingEnabledFlag
                )
                mMonitoringView.getListingAdapter(adapter, ratingEnabledFlag)
            }
        }
    }

    fun callToReviewSite(params: HashMap<String, String>) {
        // Passes 1 as the request type, which is the only type onSuccessResponse logs.
        WebCalls().clickToReviewSiteCall(monitoringWebAPI, 1, params, this)
    }

    override fun onSuccessResponse(body: Any, type: Int) {
        if (type == 1) {
            Log.e("onSuccessResponse", body.toString())
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        Log.e("onFailureResponse: ", errorMessage.toString())
    }

    override fun onItemClickListener(items: MonRatlinkData) {
        mMonitoringView.onMultiplePassLink(items)
    }
}
