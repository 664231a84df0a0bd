/*
 * Callbacks for the allowed share list, raw amount details, showing options, and errors.
 */
package com.meldelia.ui.share

import com.meldelia.model.SharingList

interface ShareView {
    fun onShareAdapter(list: ArrayList<SharingList>)
    fun onShareInformation(sharePermissionResult: Any)
    fun onShowShareOptions()
    fun onErrorMessage(errorMessage: String)
}
