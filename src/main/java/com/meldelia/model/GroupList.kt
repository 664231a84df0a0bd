/*
 * Holds five String fields; ids is a single String, not a list.
 */
package com.meldelia.model

data class GroupList(
    val c_id: String,
    val grp_id: String,
    val grp_name: String,
    val icon: String,
    val ids: String
)
