/*
 * Holds result and success, both plain Strings, as one immutable value.
 */
package com.meldelia.model

data class ImageUploadModel(
    val result: String,
    val success: String
)
