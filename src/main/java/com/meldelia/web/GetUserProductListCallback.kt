package com.meldelia.web

import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ProductDetails

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetUserProductListCallback] hands the response of [WebApi.getProducts] to its presenter
 */
class GetUserProductListCallback(private val webResponse: IWebserviceResponse) : Callback<ProductDetails> {

    override fun onFailure(call: Call<ProductDetails>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ProductDetails>, response: Response<ProductDetails>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
