/*
 * Holds bonus amounts and the manual value as Strings, so callers must parse them before any
 * arithmetic.
 */
package com.meldelia.model

data class Bonus(
    val amountToBePaid: String,
    val manual: String,
    val totalPaidAmount: String
)
