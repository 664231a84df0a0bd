package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.SharePermissionModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetSharePermissionCallback] hands the response of [WebApi.sharePermission] to its presenter
 */
class GetSharePermissionCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<SharePermissionModel> {

    override fun onFailure(call: Call<SharePermissionModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<SharePermissionModel>, response: Response<SharePermissionModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
