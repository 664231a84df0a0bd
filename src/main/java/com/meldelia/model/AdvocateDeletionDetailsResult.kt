/*
 * Groups nine display texts as non-null Strings: two headings, two body texts, a password heading
 * and text, and a form heading with two options.
 */
package com.meldelia.model

/**
 * Data class equality compares all nine strings, so instances with the same texts are equal.
 */
data class AdvocateDeletionDetailsResult(
    val form_delayed_option: String,
    val form_heading: String,
    val form_immediate_option: String,
    val heading_1: String,
    val heading_2: String,
    val password_heading: String,
    val password_text: String,
    val text_1: String,
    val text_2: String
)
