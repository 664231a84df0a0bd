/*
 * Wraps a BonusResult together with a message string and a success value kept as a String.
 */
package com.meldelia.model

data class BonusModel(
    val message: String,
    val result: BonusResult,
    val success: String
)
