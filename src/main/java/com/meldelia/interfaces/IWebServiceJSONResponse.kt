package com.meldelia.interfaces

/**
 * Response of a server call answered apart from the app's web services (SMS verification)
 */
interface IWebServiceJSONResponse {
    fun onServerSuccessResponse(body: Any?)
    fun onServerFailureResponse(errorMessage: String)
}
