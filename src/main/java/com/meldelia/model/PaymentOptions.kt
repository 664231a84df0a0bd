/*
 * Groups four Boolean flags, one for each payment method offered.
 */
package com.meldelia.model

data class PaymentOptions(
    val bankTranser: Boolean,
    val debitCard: Boolean,
    val giftCard: Boolean,
    val paypal: Boolean
)
