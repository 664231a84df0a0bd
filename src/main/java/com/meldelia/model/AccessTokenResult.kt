/*
 * Pairs an access token string with an identity string; neither may be null.
 */
package com.meldelia.model

data class AccessTokenResult(
    val access_token: String,
    val identity: String
)
