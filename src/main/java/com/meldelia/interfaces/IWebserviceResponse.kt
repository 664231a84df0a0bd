package com.meldelia.interfaces

/**
 * Response of a web service call
 */
interface IWebserviceResponse {
    fun onSuccessResponse(body: Any?)
    fun onFailureResponse(errorMessage: String)
}
