/*
 * Verification response with a message and a Boolean success flag, not a string one.
 */
package com.meldelia.model

data class VerificationResponse(
    val message: String,
    val success: Boolean
)
