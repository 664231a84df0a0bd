/*
 * One saved review: its id, rating, response text and creation and update times.
 */
package com.meldelia.model

data class SaveCompanyReviewResult(
    val company_id: String,
    val created_at: String,
    val id: Int,
    val rating: String,
    val response: String,
    val updated_at: String,
    val user_id: String
)
