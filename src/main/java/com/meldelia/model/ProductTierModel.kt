/*
 * Holds a message, a success value stored as text, and a list of ProductTierResult entries.
 */
package com.meldelia.model

data class ProductTierModel(
    val message: String,
    val result: List<ProductTierResult>,
    val success: String
)
