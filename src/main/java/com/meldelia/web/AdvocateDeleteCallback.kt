/*
 * Routes the Retrofit result of a deletion request to an IWebResponse presenter: on success it
 * passes the parsed DeletionResponse with the caller's type tag, and otherwise it passes a text
 * message.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.DeletionResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [AdvocateDeleteCallback] hands the response of [WebApi.advocateDeletionRequest] to its presenter
 */
class AdvocateDeleteCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<DeletionResponse> {

    override fun onFailure(call: Call<DeletionResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<DeletionResponse>, response: Response<DeletionResponse>) {
        val body = response.body()
        // A 2xx reply with a null body also counts as a failure and is reported with the HTTP
        // status message.
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
