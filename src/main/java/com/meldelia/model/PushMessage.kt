/*
 * Immutable push payload; being a data class, it gets value equality and copy.
 */
package com.meldelia.model

data class PushMessage(
    val conv_id: Int,
    val icon: String,
    val message: String,
    val type: String,
    val username: String
)
