/*
 * Connects the activity to the forgot-password web call. sendDatatoServer shows the loading dialog
 * and passes itself as the callback to WebCalls.sendForgotPassword. Both response paths hide the
 * dialog before reporting back to the view.
 */
package com.meldelia.ui.forgotpassword

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.CommonResponse
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebRetroFitHelper

class ForgotPasswordPresenter(var forgotPasswordActivity: onForgotPasswordView, var mCustomDialog: LoadingDialog) : IWebserviceResponse{

    override fun onSuccessResponse(body: Any?) {
        mCustomDialog.hide()
        // A success value of exactly "1" sends the server message to onSuccessMessage; any other
        // value goes to onErrorMessaage.
        val res = body as CommonResponse
        if (res.success == "1") {
            forgotPasswordActivity.onSuccessMessage(res.message)
        } else {
            forgotPasswordActivity.onErrorMessaage(res.message)
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog.hide()
        forgotPasswordActivity.onErrorMessaage(errorMessage)
    }

    fun sendDatatoServer(params: HashMap<String, String>) {
        mCustomDialog.show()
        val service = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val webInvoke = WebCalls()
        webInvoke.sendForgotPassword(service, params, this)
    }

}
