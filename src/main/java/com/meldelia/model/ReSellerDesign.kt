/*
 * Display settings for one reseller: colors, texts and a logo, all held as Strings, plus an
 * integer reseller id.
 */
package com.meldelia.model

data class ReSellerDesign(
    val background_color: String,
    val body_text: String,
    val body_text_color: String,
    val button_color: String,
    val button_text: String,
    val button_text_color: String,
    val reseller_id: Int,
    val reseller_logo: String,
    val title_text: String,
    val title_text_color: String,
    val toolbar_color: String
)
