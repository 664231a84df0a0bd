/*
 * User record whose only var, is_selected, can change after construction.
 */
package com.meldelia.model

data class UserListResult(
    val firstname: String,
    val icon: String,
    var is_selected: Int,
    val lastname: String,
    val role_name: String,
    val user_id: String
)
