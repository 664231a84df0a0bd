package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.UtilityImageModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [EditReferralWithDocumentUploadCallback] hands the response of [WebApi.editLeadWithDocumentUpload] to its presenter
 */
class EditReferralWithDocumentUploadCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<UtilityImageModel> {

    override fun onFailure(call: Call<UtilityImageModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<UtilityImageModel>, response: Response<UtilityImageModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
