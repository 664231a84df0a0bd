package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.LeadHistory

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetReferralHistoryCallback] hands the response of [WebApi.leadHistory] to its presenter
 */
class GetReferralHistoryCallback(private val webResponse: IWebserviceResponse) : Callback<LeadHistory> {

    override fun onFailure(call: Call<LeadHistory>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<LeadHistory>, response: Response<LeadHistory>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
