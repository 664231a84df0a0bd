/*
 * Pairs a list of ProductResult items with message and success text.
 */
package com.meldelia.model

data class ProductDetails(
    val message: String,
    val result: List<ProductResult>,
    val success: String
)
