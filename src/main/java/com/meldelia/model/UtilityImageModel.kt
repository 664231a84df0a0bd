/*
 * Response holding a message and a success flag, both as strings.
 */
package com.meldelia.model

data class UtilityImageModel(
    val message: String,
    val success: String
)
