package com.meldelia.interfaces

import android.app.Dialog

/**
 * Buttons of the confirmation dialogs
 */
interface IDialogInterface {
    fun onYesClick(mDialog: Dialog, passType: Int)
    fun onNoClick(mDialog: Dialog, passType: Int)
}
