package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.LeftMenuModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetLeftSideMenuCallback] hands the response of [WebApi.getLeftNavigationMenu] to its presenter
 */
class GetLeftSideMenuCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<LeftMenuModel> {

    override fun onFailure(call: Call<LeftMenuModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<LeftMenuModel>, response: Response<LeftMenuModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
