/*
 * Carries a success string and an error string, both non-null, in one model.
 */
package com.meldelia.model

data class SuccessModel(
    val success: String,
    val error: String,
)
