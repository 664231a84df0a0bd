/*
 * Pairs a NewConversionResult with a success string; error is optional at construction.
 */
package com.meldelia.model

data class NewConversionModel(
    val result: NewConversionResult,
    val error:String="",
    val success: String
)
