package com.meldelia.interfaces

import com.meldelia.model.SharingList

/**
 * Click on a share option
 */
interface OnShareOption {
    fun onShareClick(content: SharingList, linkString: String)
}
