package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ExtraPayModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetBonusdetailsCallback] hands the response of [WebApi.getExtraPay] to its presenter
 */
class GetBonusdetailsCallback(private val webResponse: IWebserviceResponse) : Callback<ExtraPayModel> {

    override fun onFailure(call: Call<ExtraPayModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ExtraPayModel>, response: Response<ExtraPayModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
