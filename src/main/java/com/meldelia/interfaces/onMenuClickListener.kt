package com.meldelia.interfaces

import com.meldelia.model.LeftMenuResult

/**
 * Selection of a menu item
 */
interface onMenuClickListener {
    fun onMenuSelection(position: Int, leftMenuResult: LeftMenuResult)
}
