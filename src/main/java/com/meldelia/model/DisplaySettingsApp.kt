/*
 * Groups nine immutable Boolean flags; the data class generates equals, hashCode and copy over all
 * nine.
 */
package com.meldelia.model

data class DisplaySettingsApp(
    val add_referrals: Boolean,
    val advocate_stages: Boolean,
    val meldelia_wallet: Boolean,
    val contact_us: Boolean,
    val dashboard_display: Boolean,
    val how_app_works: Boolean,
    val privacy_policy: Boolean,
    val products_list: Boolean,
    val referral_history: Boolean
)
