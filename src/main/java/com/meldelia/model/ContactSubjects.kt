/*
 * Wraps a ContactSubjectResult with success and message, both kept as plain strings.
 */
package com.meldelia.model

data class ContactSubjects(
    val success: String,
    val message: String,
    val result: ContactSubjectResult
)
