package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ContactUsModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetContactInformationCallback] hands the response of [WebApi.getContactDetails] to its presenter
 */
class GetContactInformationCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<ContactUsModel> {

    override fun onFailure(call: Call<ContactUsModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ContactUsModel>, response: Response<ContactUsModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
