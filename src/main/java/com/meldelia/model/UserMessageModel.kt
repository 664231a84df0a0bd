/*
 * Response wrapper: a list of chat messages plus a success string.
 */
package com.meldelia.model

data class UserMessageModel(
    val result: ArrayList<UserMessageList>,
    val success: String
)
