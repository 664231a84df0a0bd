/*
 * Groups three quote strings with a list of ProductTierResult entries.
 */
package com.meldelia.model

data class ReferralProductResult(
    val bonus_quote: String,
    val products: List<ProductTierResult>,
    val sold_quote: String,
    val verified_quote: String
)
