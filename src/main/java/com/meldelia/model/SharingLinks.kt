/*
 * Holds six link strings, one for each sharing channel its fields name.
 */
package com.meldelia.model

data class SharingLinks(
    val email_link: String,
    val facebook_link: String,
    val nextdoor_link: String,
    val sms_link: String,
    val twitter_link: String,
    val whatsapp_link: String
)
