package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.TwilioAccessTokenModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetTwilioAccessTokenCallback] hands the response of [WebApi.getTwilioAccess] to its presenter
 */
class GetTwilioAccessTokenCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<TwilioAccessTokenModel> {

    override fun onFailure(call: Call<TwilioAccessTokenModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<TwilioAccessTokenModel>, response: Response<TwilioAccessTokenModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
