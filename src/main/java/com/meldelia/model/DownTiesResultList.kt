/*
 * Holds five String fields and three Int fields: is_active, tier_level and user_id.
 */
package com.meldelia.model

data class DownTiesResultList(
    val added_on: String,
    val email: String,
    val firstname: String,
    val is_active: Int,
    val lastname: String,
    val phone: String,
    val tier_level: Int,
    val user_id: Int
)
