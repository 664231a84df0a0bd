/*
 * Wraps a non-null, possibly empty list of UserListResult entries with a success string.
 */
package com.meldelia.model

data class UserListModel(
    val result: List<UserListResult>,
    val success: String
)
