package com.meldelia.interfaces

import android.app.Dialog

/**
 * Actions of the one time password dialog
 */
interface IPhoneNumberVerification {
    fun onVerifyCode(verificationCode: String, dialog: Dialog)
    fun onClose(dialog: Dialog)
    fun onReSendCode(dialog: Dialog)
}
