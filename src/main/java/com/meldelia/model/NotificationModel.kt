/*
 * Wraps a List of Result items together with message and success strings.
 */
package com.meldelia.model

data class NotificationModel(
    val message: String,
    val result: List<Result>,
    val success: String
)
