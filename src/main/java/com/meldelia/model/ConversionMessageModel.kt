/*
 * Carries a success string and a list of ConversionMessageList entries, which may be empty.
 */
package com.meldelia.model

data class ConversionMessageModel(
    val result: List<ConversionMessageList>,
    val success: String
)
