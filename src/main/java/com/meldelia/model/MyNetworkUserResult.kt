/*
 * Carries toolbar colours and texts as strings, with pendingAmt, teamMembers and totalEarned as
 * Ints.
 */
package com.meldelia.model

data class MyNetworkUserResult(
    val app_toolbar_color: String,
    val app_toolbar_text_color: String,
    val how_app_works: String,
    val pendingAmt: Int,
    val refer_your_code: String,
    val teamMembers: Int,
    val totalEarned: Int
)
