/*
 * Wraps a message and success string around one MyNetworkUserResult payload.
 */
package com.meldelia.model

data class MyNetworkUserModel(
    val message: String,
    val result: MyNetworkUserResult,
    val success: String
)
