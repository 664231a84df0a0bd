/*
 * Every field is nullable, so an instance can be built with any value missing, including id.
 */
package com.meldelia.model

data class SuResLanguage(
    val added_on: String?,
    val company_code: Int?,
    val id: Int?,
    val is_default: Int?,
    val lang_code: String?,
    val lang_key: String?,
    val lang_label: String?,
    val lang_value: String?
)
