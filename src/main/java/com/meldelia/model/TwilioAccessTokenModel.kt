/*
 * Wraps an AccessTokenResult with message and success strings; all three are non-null.
 */
package com.meldelia.model

data class TwilioAccessTokenModel(
    val message: String,
    val result: AccessTokenResult,
    val success: String
)
