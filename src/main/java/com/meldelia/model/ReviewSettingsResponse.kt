/*
 * Wraps one RatingSettingsResult with a message and a success value kept as a String.
 */
package com.meldelia.model

data class ReviewSettingsResponse(
    val message: String,
    val result: RatingSettingsResult,
    val success: String
)
