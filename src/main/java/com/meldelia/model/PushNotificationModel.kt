/*
 * Pairs a PushMessage with an outer type field, separate from the message's own type.
 */
package com.meldelia.model

data class PushNotificationModel(
    val message: PushMessage,
    val type: String
)
