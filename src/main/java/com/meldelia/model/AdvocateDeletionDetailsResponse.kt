/*
 * Wraps an AdvocateDeletionDetailsResult together with a message string and a success value kept
 * as a String.
 */
package com.meldelia.model

data class AdvocateDeletionDetailsResponse(
    val message: String,
    val result: AdvocateDeletionDetailsResult,
    val success: String
)
