package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.NotificationModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetUserNotificationCallback] hands the response of [WebApi.getUserNotification] to its presenter
 */
class GetUserNotificationCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<NotificationModel> {

    override fun onFailure(call: Call<NotificationModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<NotificationModel>, response: Response<NotificationModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
