/*
 * View contract: show or hide a dialog, keep the old icon, or apply a new one.
 */
package com.meldelia.ui.changeappicon

interface ChangeIconView {
    fun showDialog()
    fun hideDialog()
    fun useOldIcon()
    fun updateNewIcon(activeName: String, testDisableNames: ArrayList<String>)
}
