package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.MyNetworkUserModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetUserAmountDetailsCallback] hands the response of [WebApi.getUserAmount] to its presenter
 */
class GetUserAmountDetailsCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<MyNetworkUserModel> {

    override fun onFailure(call: Call<MyNetworkUserModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<MyNetworkUserModel>, response: Response<MyNetworkUserModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
