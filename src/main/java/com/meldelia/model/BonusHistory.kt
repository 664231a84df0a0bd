/*
 * Describes one bonus-related transaction, holding its ids, an amount, a status, a comment, and
 * who made it and when.
 */
package com.meldelia.model

/**
 * included_leads and tier_level are typed Any, so readers must check their runtime type before
 * use.
 */
data class BonusHistory(
    val affiliate_id: Int,
    val amount: Int,
    val comment: String,
    val included_leads: Any,
    val is_bonus: Int,
    val lead_id: Int,
    val payment_tran_id: String,
    val tier_level: Any,
    val transaction_by: Int,
    val transaction_by_fullname: String,
    val transaction_id: Int,
    val transaction_on: String,
    val transaction_status: String
)
