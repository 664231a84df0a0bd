/*
 * Relays the outcome of a deletion-details request to an IWebResponse: the body and the int type
 * given at construction go to onSuccessResponse, and every other outcome becomes a message for
 * onFailureResponse.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.AdvocateDeletionDetailsResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [AdvocateDeletionDetailsCallback] hands the response of [WebApi.getAdvocateDeletionDetails] to its presenter
 */
class AdvocateDeletionDetailsCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<AdvocateDeletionDetailsResponse> {

    /**
     * Transport errors such as a lost connection arrive here; localizedMessage may be null, so
     * toString() is used instead and the presenter never gets a null message.
     */
    override fun onFailure(call: Call<AdvocateDeletionDetailsResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<AdvocateDeletionDetailsResponse>, response: Response<AdvocateDeletionDetailsResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
