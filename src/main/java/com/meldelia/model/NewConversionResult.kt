/*
 * Holds a single Int conv_id, so equality and copies compare only that value.
 */
package com.meldelia.model

data class NewConversionResult(
    val conv_id: Int
)
