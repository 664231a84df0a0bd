package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.FieldConfiguration

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetMandatoryFieldCallback] hands the response of [WebApi.getFieldConfiguration] to its presenter
 */
class GetMandatoryFieldCallback(private val webResponse: IWebserviceResponse) : Callback<FieldConfiguration> {

    override fun onFailure(call: Call<FieldConfiguration>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<FieldConfiguration>, response: Response<FieldConfiguration>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
