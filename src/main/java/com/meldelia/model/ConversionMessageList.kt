/*
 * Holds the eleven string fields of one message entry, including ids, both dates, title and text;
 * ConversionMessageModel collects these entries in a list.
 */
package com.meldelia.model

data class ConversionMessageList(
    val active_flag: String,
    val conv_id: String,
    val created: String,
    val crt_date: String,
    val icon: String,
    val message: String,
    val msg_id: String,
    val title: String,
    val type: String,
    val user_id: String,
    val username: String
)
