package com.meldelia.web

import com.google.gson.JsonElement
import com.meldelia.interfaces.IWebResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetChartDataCallback] hands the response of [WebApi.getChart] to its presenter
 */
class GetChartDataCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<JsonElement> {

    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
