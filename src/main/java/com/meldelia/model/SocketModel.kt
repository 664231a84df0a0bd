/*
 * Pairs a required UserMessageList payload with a required string type tag.
 */
package com.meldelia.model

data class SocketModel(
    val message: UserMessageList,
    val type: String
)
