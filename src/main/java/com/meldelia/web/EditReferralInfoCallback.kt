package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [EditReferralInfoCallback] hands the response of [WebApi.editLead] to its presenter
 */
class EditReferralInfoCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<CommonResponse> {

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
