/*
 * Bundles message and success strings with a result typed Any, which callers must cast before use.
 */
package com.meldelia.model

data class DeletionResponse(
    val message: String,
    val result: Any,
    val success: String
)
