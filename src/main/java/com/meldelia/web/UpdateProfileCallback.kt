package com.meldelia.web

import com.meldelia.interfaces.IWebServiceJSONResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [UpdateProfileCallback] hands the response of [WebApi.updateAdvocateProfile] to its presenter
 */
class UpdateProfileCallback(private val webResponse: IWebServiceJSONResponse) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        webResponse.onServerFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onServerSuccessResponse(body)
        } else {
            webResponse.onServerFailureResponse(response.message())
        }
    }
}
