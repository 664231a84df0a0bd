package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ReviewSettingsResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetRatingSettingsCallback] hands the response of [WebApi.getCompanyRatingSettings] to its presenter
 */
class GetRatingSettingsCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<ReviewSettingsResponse> {

    override fun onFailure(call: Call<ReviewSettingsResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ReviewSettingsResponse>, response: Response<ReviewSettingsResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
