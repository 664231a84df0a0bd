package com.meldelia.web

import com.meldelia.interfaces.IWebServiceJSONResponse
import com.meldelia.model.VerificationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [PhoneNumberVerificationCallback] hands the response of [WebApi.sendVerificationCode] to its presenter
 */
class PhoneNumberVerificationCallback(private val webResponse: IWebServiceJSONResponse) : Callback<VerificationResponse> {

    override fun onFailure(call: Call<VerificationResponse>, t: Throwable) {
        webResponse.onServerFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<VerificationResponse>, response: Response<VerificationResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onServerSuccessResponse(body)
        } else {
            webResponse.onServerFailureResponse(response.message())
        }
    }
}
