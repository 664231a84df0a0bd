/*
 * Holds two strings, contact_emails and contact_phone, together as one immutable value.
 */
package com.meldelia.model

data class ContactResult(
    val contact_emails: String,
    val contact_phone: String
)
