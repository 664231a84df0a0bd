/*
 * Pairs a list of ChatInboxList entries with a success value kept as a String.
 */
package com.meldelia.model

data class ChatInboxListModel(
    val result: List<ChatInboxList>,
    val success: String
)
