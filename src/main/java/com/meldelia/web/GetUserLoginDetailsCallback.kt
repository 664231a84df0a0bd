package com.meldelia.web

import com.meldelia.interfaces.IWebResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetUserLoginDetailsCallback] hands the response of [WebApi.getUserLogin] to its presenter
 */
class GetUserLoginDetailsCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
