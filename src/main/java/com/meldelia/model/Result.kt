/*
 * Pairs a message and its date text with numeric notification log and user ids.
 */
package com.meldelia.model

data class Result(
    val date: String,
    val message: String,
    val notification_log_id: Int,
    val user_id: Int
)
