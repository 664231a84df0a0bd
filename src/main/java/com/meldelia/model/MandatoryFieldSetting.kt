/*
 * Describes one field setting: field and code strings, with integer ids, visibility, restriction,
 * type and value.
 */
package com.meldelia.model

data class MandatoryFieldSetting(
    val field: String,
    val code: String,
    val company_id: Int,
    val f_id: Int,
    val is_visible: Int,
    val isrestricted: Int,
    val type: Int,
    val value: Int
)
