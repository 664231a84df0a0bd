package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.SalesRepModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetAllCompanySaleRepCallback] hands the response of [WebApi.getCompanySalesRep] to its presenter
 */
class GetAllCompanySaleRepCallback(private val webResponse: IWebserviceResponse) : Callback<SalesRepModel> {

    override fun onFailure(call: Call<SalesRepModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<SalesRepModel>, response: Response<SalesRepModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
