/*
 * Wraps a ContactResult with message and success, where success is text rather than a boolean.
 */
package com.meldelia.model

data class ContactUsModel(
    val message: String,
    val result: ContactResult,
    val success: String
)
