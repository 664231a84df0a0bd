/*
 * Immutable holder of one rating settings record: an enabled flag, five star labels, message texts
 * and an integer threshold.
 */
package com.meldelia.model

/**
 * Both timestamps are typed Any, so callers must check their runtime type before use.
 */
data class RatingSettingsResult(
    val company_id: Int,
    val created_at: Any,
    val enabled: Boolean,
    val id: Int,
    val logo: String,
    val negative_message_1: String,
    val negative_message_2: String,
    val negative_submission_response: String,
    val opt_out_message: String,
    val positive_message_1: String,
    val positive_message_2: String,
    val star_label_1: String,
    val star_label_2: String,
    val star_label_3: String,
    val star_label_4: String,
    val star_label_5: String,
    val unsatisfactory_threshold: Int,
    val updated_at: Any
)
