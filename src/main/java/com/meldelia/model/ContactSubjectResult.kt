/*
 * Pairs an integer subject_type with a list of subject_options strings.
 */
package com.meldelia.model

data class ContactSubjectResult(
    val subject_type: Int,
    val subject_options: List<String>
)
