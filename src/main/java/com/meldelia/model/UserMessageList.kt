/*
 * One chat message; every field is a var with a default (empty strings, dateChange false), so it
 * can be built empty and filled later.
 */
package com.meldelia.model

data class UserMessageList(
    var active_flag: String = "",
    var conv_id: String = "",
    var created: String = "",
    var crt_date: String = "",
    var icon: String = "",
    var message: String = "",
    var msg_id: String = "",
    var title: String = "",
    var type: String = "",
    var user_id: String = "",
    var username: String = "",
    var dateChange: Boolean = false
)
