/*
 * Holds one review record: Int ids and rating, with String timestamps and response text.
 */
package com.meldelia.model

data class ClickToReviewSiteResult(
    val company_id: Int,
    val created_at: String,
    val id: Int,
    val rating: Int,
    val response: String,
    val updated_at: String,
    val user_id: Int
)
