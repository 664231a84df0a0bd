/*
 * Delivers the reply to a click-to-review-site request to an IWebResponse, tagging a successful
 * body with the type given at construction.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ClickToReviewSiteResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [ClickToReviewSiteCallCallback] hands the response of [WebApi.clickToReviewSite] to its presenter
 */
class ClickToReviewSiteCallCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<ClickToReviewSiteResponse> {

    override fun onFailure(call: Call<ClickToReviewSiteResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    /**
     * Success needs both a 2xx status and a non-null body; for example, a 500 reply, or a 200
     * whose body is null, goes to onFailureResponse with response.message().
     */
    override fun onResponse(call: Call<ClickToReviewSiteResponse>, response: Response<ClickToReviewSiteResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
