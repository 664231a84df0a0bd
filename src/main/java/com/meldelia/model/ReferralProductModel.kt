/*
 * Holds a response message, a success value kept as a String, and one ReferralProductResult.
 */
package com.meldelia.model

data class ReferralProductModel(
    val message: String,
    val result: ReferralProductResult,
    val success: String
)
