/*
 * Bundles message and success strings with one LeadHistoryResult payload.
 */
package com.meldelia.model

data class LeadHistory(
    val message: String,
    val result: LeadHistoryResult,
    val success: String
)
