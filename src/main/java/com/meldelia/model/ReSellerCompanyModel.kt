/*
 * Wraps a ReSellerResult with message and success strings, none of them nullable.
 */
package com.meldelia.model

data class ReSellerCompanyModel(
    val message: String,
    val result: ReSellerResult,
    val success: String
)
