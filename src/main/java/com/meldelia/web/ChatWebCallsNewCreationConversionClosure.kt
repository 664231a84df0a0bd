/*
 * Receives the untyped result of the createNewConversionId request and forwards it to the
 * IWebResponse listener, hiding the loading dialog before reporting on both the failure and
 * response paths.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.utils.LoadingDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [ChatWebCallsNewCreationConversionClosure] handles response of [WebApi.createNewConversionId]
 *
 */
class ChatWebCallsNewCreationConversionClosure(private val loadingDialog: LoadingDialog, private val webResponse: IWebResponse, private val type: Int) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        loadingDialog.hide()
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val loadingDialog = loadingDialog
        val webResponse = webResponse
        val requestType = type
        loadingDialog.hide()

        // Only status 200 counts as success; the raw body goes to the listener as Any, so casting
        // it is left to the receiver, which can tell requests apart by the type tag.
        if (response.code() == 200) {
            webResponse.onSuccessResponse(response.body()!!, requestType)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
