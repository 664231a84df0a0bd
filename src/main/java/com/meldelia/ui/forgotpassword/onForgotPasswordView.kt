/*
 * Callbacks for the forgot password result: an error text or the raw success body.
 */
package com.meldelia.ui.forgotpassword

interface onForgotPasswordView {
    fun onErrorMessaage(errorMessage: String)
    fun onSuccessMessage(body: Any)
}
