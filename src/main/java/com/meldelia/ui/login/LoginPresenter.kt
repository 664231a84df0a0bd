/*
 * Sends two kinds of login request and passes their outcome to a LoginView while a loading dialog
 * is shown. onLoginServerCall and onAdvocateWalletLogin both use the same WebCalls method, tagged
 * 1 or 2, with this presenter as the callback. onSuccessResponse picks its branch by that tag.
 * When the success field is "1", every field of the result object is saved to AdvocatePreference
 * under its own key and the view is notified; otherwise the server's message goes to onFailure.
 * The dialog is hidden once a success or failure callback runs.
 */
package com.meldelia.ui.login

import android.util.Log

import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.gson.Gson

import org.json.JSONObject

class LoginPresenter(var mLoginView: LoginView, var mCustomDialog: LoadingDialog?) :
    IWebResponse {

    override fun onSuccessResponse(body: Any, type: Int) {
        Log.e("LoginPresenter","onSuccess Response: $body")
        when (type) {
            1 -> {
                // Serializing the body with Gson and parsing it back as a JSONObject lets its
                // fields be read by name, whatever object type the body arrived as.
                val mServerResponse = JSONObject(Gson().toJson(body))
                // Only the string value "1" counts as success; any other value sends the server's
                // message to the view.
                if (mServerResponse.getString("success") == "1") {
                    val resultObj = mServerResponse.getJSONObject("result")
                    // Each result key is stored as a string preference. For example,
                    // {"id":5,"name":"A"} saves "id" as "5" and "name" as "A", and a nested object
                    // is stored as its JSON text.
                    for (i in 0 until resultObj.length()) {
                        AdvocatePreference.saveStringValue(
                            resultObj.names()!!.get(i).toString(),
                            resultObj.get(resultObj.names()!!.get(i).toString()).toString()
                        )
                    }
                    mLoginView.onLoginSuccessFully()
                } else {
                    mLoginView.onFailure(mServerResponse.getString("message"))
                }
            }

            2 ->{
                val mServerResponse = JSONObject(Gson().toJson(body))
                if (mServerResponse.getString("success") == "1") {
                    val resultObj = mServerResponse.getJSONObject("result")
                    for (i in 0 until resultObj.length()) {
                        AdvocatePreference.saveStringValue(
                            resultObj.names()!!.get(i).toString(),
                            resultObj.get(resultObj.names()!!.get(i).toString()).toString()
                        )
                    }
                    // The global wallet marker is set before the view is notified, so code reached
                    // from onWalletLoginResponse already sees wallet mode.
                    WebKeys.WALLET_LOGIN = "Wallet"
                    mLoginView.onWalletLoginResponse()
                } else {
                    mLoginView.onFailure(mServerResponse.getString("message"))
                }
            }

            else -> {
                // Any tag other than 1 or 2 reports a generic failure.
                mLoginView.onFailure("Went Something Wrong")
            }
        }
        // This runs after every branch, including the failure ones, so the dialog closes whatever
        // the server returned.
        mCustomDialog?.let {
            it.hide()
        }
    }


    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog?.hide()
        mLoginView.onFailure(errorMessage)
        Log.e("LoginPresenter","On Failure Response: $errorMessage")
    }

    fun onLoginServerCall(params: MutableMap<String, String>) {
        // The dialog is set up and shown only when it is not already visible, so a repeated call
        // does not retitle a dialog that is open.
        if (!mCustomDialog!!.isShowing) {
            mCustomDialog?.let {
                it.setDialogTitle("Signing in...")
                it.show()
            }
        }
        val mWebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        // Tag 1 routes the reply to the plain-login branch of onSuccessResponse.
        WebCalls().getUserLoginDetails(
            mWebApi, params, 1, this@LoginPresenter)
    }

    fun onAdvocateWalletLogin(params: MutableMap<String, String>) {
        if (!mCustomDialog!!.isShowing) {
            mCustomDialog?.let {
                it.setDialogTitle("Verifying Token...")
                it.show()
            }
        }
        val mWebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        // This is the same request method as plain login; only the params and tag 2 differ, which
        // sends the reply to the wallet branch.
        WebCalls().getUserLoginDetails(
            mWebApi, params, 2, this@LoginPresenter)
    }
}
