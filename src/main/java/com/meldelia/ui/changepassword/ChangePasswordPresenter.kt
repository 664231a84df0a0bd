/*
 * Bridges the password screen and the web layer. Each send method shows the loading dialog, then
 * hands the parameters, a Retrofit-created WebApi and the presenter itself as callback to
 * WebCalls. Both response callbacks report to the view and then hide the dialog.
 */
package com.meldelia.ui.changepassword

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.CommonResponse
import com.meldelia.ui.forgotpassword.onForgotPasswordView
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebRetroFitHelper

class ChangePasswordPresenter(
    var mOnChangePasswordView: onForgotPasswordView,
    var mLoading: LoadingDialog,
) : IWebserviceResponse {
    /**
     * Casts the body to CommonResponse. A success value of "1" goes to onSuccessMessage, and any
     * other value goes to onErrorMessaage, each with the response message.
     */
    override fun onSuccessResponse(body: Any?) {
        val response = body as CommonResponse
        when (response.success) {
            "1" -> {
                mOnChangePasswordView.onSuccessMessage(response.message)
            }
            else -> mOnChangePasswordView.onErrorMessaage(response.message)
        }
        mLoading.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        mOnChangePasswordView.onErrorMessaage(errorMessage)
        mLoading.hide()
    }

    /**
     * Used for the reset modes. changePasswordToServer differs only in calling sendChangePassword.
     */
    fun sendNewPasswordToServer(params: HashMap<String, String>) {
        mLoading.show()
        val mWebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mWebCall = WebCalls()
        mWebCall.sendNewPassword(mWebApi, params, this)
    }

    fun changePasswordToServer(params: HashMap<String, String>) {
        mLoading.show()
        val mWebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mWebCall = WebCalls()
        mWebCall.sendChangePassword(mWebApi, params, this)
    }

}
