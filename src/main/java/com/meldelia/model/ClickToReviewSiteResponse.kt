/*
 * Wraps a message and a success string; result is typed Any, so callers must cast it before use.
 */
package com.meldelia.model

data class ClickToReviewSiteResponse(
    val message: String,
    val result: Any,
    val success: String
)
