/*
 * Passes the result of a notification deletion to an IWebserviceResponse; unlike the other
 * callbacks here it carries no type tag, so onSuccessResponse receives only the CommonResponse
 * body.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [DeleteUserNotificationCallback] hands the response of [WebApi.deleteUserNotification] to its presenter
 */
class DeleteUserNotificationCallback(private val webResponse: IWebserviceResponse) : Callback<CommonResponse> {

    /**
     * A throwable without a message falls back to its toString(), so the reported text is never
     * null.
     */
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
