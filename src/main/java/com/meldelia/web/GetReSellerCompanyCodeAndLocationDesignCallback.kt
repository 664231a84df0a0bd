package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ReSellerCompanyModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetReSellerCompanyCodeAndLocationDesignCallback] hands the response of [WebApi.getReSellerCompanyDetails] to its presenter
 */
class GetReSellerCompanyCodeAndLocationDesignCallback(private val webResponse: IWebserviceResponse) : Callback<ReSellerCompanyModel> {

    override fun onFailure(call: Call<ReSellerCompanyModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ReSellerCompanyModel>, response: Response<ReSellerCompanyModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
