/*
 * Pairs a success string with a list of GroupList entries.
 */
package com.meldelia.model

data class GroupListModel(
    val result: List<GroupList>,
    val success: String
)
