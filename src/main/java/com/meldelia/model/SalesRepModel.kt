/*
 * Carries a response's message and success text plus a list of ResultSaleReps entries.
 */
package com.meldelia.model

data class SalesRepModel(
    val message: String,
    val result: List<ResultSaleReps>,
    val success: String
)
