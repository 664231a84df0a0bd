/*
 * Immutable data class pairing a list of companies with one design value.
 */
package com.meldelia.model

data class ReSellerResult(
    val companies: List<ReSellerCompany>,
    val design: ReSellerDesign,
)
