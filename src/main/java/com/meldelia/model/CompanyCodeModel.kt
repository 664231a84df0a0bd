/*
 * Wraps one CompanyCodeResult together with its message and success strings.
 */
package com.meldelia.model

data class CompanyCodeModel(
    val message: String,
    val result: CompanyCodeResult,
    val success: String
)
