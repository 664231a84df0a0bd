/*
 * Carries only a message and a success value, both as non-null Strings.
 */
package com.meldelia.model

data class CommonResponse(
    val message: String,
    val success: String
)
