/*
 * Holds one chat inbox entry as a Kotlin data class, so two entries with equal fields compare
 * equal and copy() can change single fields; every field is a non-null String except chat_type,
 * which is an Int.
 */
package com.meldelia.model

data class ChatInboxList(
    val active_flag: String,
    val c_id: String,
    val chat_type: Int,
    val conv_id: String,
    val created: String,
    val crt_date: String,
    val email: String,
    val grp_id: String,
    val grp_name: String,
    val hidefromchat: String,
    val icon: String,
    val message: String,
    val msg_id: String,
    val time: String,
    val title: String,
    val type: String,
    val unreadCounter: String,
    val userId: String,
    val user_id: String,
    val username: String
)
