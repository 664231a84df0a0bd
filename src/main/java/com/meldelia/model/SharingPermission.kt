/*
 * Holds eight non-null string fields, one per named sharing channel or share type, with no
 * defaults.
 */
package com.meldelia.model

data class SharingPermission(
    val advocate_share: String,
    val email: String,
    val facebook: String,
    val nextdoor: String,
    val referral_share: String,
    val sms: String,
    val twitter: String,
    val whatsapp: String
)
