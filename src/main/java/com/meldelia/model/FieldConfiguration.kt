/*
 * Combines a list of MandatoryFieldSetting entries with an Int phone_validate setting.
 */
package com.meldelia.model

data class FieldConfiguration(
    val MandatoryFieldSettings: List<MandatoryFieldSetting>,
    val phone_validate: Int
)
