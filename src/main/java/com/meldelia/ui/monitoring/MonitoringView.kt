/*
 * Callbacks of the monitoring screen: error text, single or multiple pass link, and the built
 * adapter with its mode.
 */
package com.meldelia.ui.monitoring

import com.meldelia.model.MonRatlinkData

interface MonitoringView {
    fun errorMessage(errorMessage: String)
    fun singlePassLink(items: MonRatlinkData)
    fun onMultiplePassLink(items: MonRatlinkData)
    fun getListingAdapter(mMonitoringAdapter: MonitoringAdapter, isRatingReview: Boolean)
}
