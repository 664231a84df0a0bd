/*
 * Wraps one saved review result with a message and success text.
 */
package com.meldelia.model

data class SaveCompanyReviewResponse(
    val message: String,
    val result: SaveCompanyReviewResult,
    val success: String
)
