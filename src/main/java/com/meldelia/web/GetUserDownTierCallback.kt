package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.DownTiersModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetUserDownTierCallback] hands the response of [WebApi.getDownTierList] to its presenter
 */
class GetUserDownTierCallback(private val webResponse: IWebserviceResponse) : Callback<DownTiersModel> {

    override fun onFailure(call: Call<DownTiersModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<DownTiersModel>, response: Response<DownTiersModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
