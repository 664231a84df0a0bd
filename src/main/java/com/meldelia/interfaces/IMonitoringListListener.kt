package com.meldelia.interfaces

import com.meldelia.model.MonRatlinkData

/**
 * Click on a monitoring / review link
 */
interface IMonitoringListListener {
    fun onItemClickListener(items: MonRatlinkData)
}
