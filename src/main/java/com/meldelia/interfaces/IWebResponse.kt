package com.meldelia.interfaces

/**
 * Response of a web service call, with the type of the request it answers
 */
interface IWebResponse {
    fun onSuccessResponse(body: Any, type: Int)
    fun onFailureResponse(errorMessage: String)
}
