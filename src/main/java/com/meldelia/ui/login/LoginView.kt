/*
 * Callbacks for login outcomes: normal success, wallet login response, or failure text.
 */
package com.meldelia.ui.login

interface LoginView {
    fun onLoginSuccessFully()
    fun onWalletLoginResponse()
    fun onFailure(errorMessage: String)
}
