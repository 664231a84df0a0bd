package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetLanguageDataCallback] hands the response of [WebApi.getLanguageData] to its presenter
 */
class GetLanguageDataCallback(private val webResponse: IWebserviceResponse) : Callback<LangModel> {

    override fun onFailure(call: Call<LangModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<LangModel>, response: Response<LangModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
