package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.SaveCompanyReviewResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [SaveCompanyReviewCallback] hands the response of [WebApi.saveCompanyReview] to its presenter
 */
class SaveCompanyReviewCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<SaveCompanyReviewResponse> {

    override fun onFailure(call: Call<SaveCompanyReviewResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<SaveCompanyReviewResponse>, response: Response<SaveCompanyReviewResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
