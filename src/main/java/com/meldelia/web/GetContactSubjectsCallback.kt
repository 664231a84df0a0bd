package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ContactSubjects

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetContactSubjectsCallback] hands the response of [WebApi.getContactSubjects] to its presenter
 */
class GetContactSubjectsCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<ContactSubjects> {

    override fun onFailure(call: Call<ContactSubjects>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ContactSubjects>, response: Response<ContactSubjects>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
