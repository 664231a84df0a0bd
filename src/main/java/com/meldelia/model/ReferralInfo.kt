/*
 * Immutable data class grouping five Int values, compared by value.
 */
package com.meldelia.model

data class ReferralInfo(
    val closed: Int,
    val sold: Int,
    val unverified: Int,
    val verified: Int,
    val working: Int
)
