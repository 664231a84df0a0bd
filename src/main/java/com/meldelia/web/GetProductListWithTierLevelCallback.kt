package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ReferralProductModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetProductListWithTierLevelCallback] hands the response of [WebApi.getProductTierList] to its presenter
 */
class GetProductListWithTierLevelCallback(private val webResponse: IWebserviceResponse) : Callback<ReferralProductModel> {

    override fun onFailure(call: Call<ReferralProductModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ReferralProductModel>, response: Response<ReferralProductModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
