package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetCompanyDesignCallback] hands the response of [WebApi.getCompanyDesign] to its presenter
 */
class GetCompanyDesignCallback(private val webResponse: IWebserviceResponse) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
