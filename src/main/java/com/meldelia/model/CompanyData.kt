/*
 * Immutable company record with address, email, phone and name_in_app strings.
 */
package com.meldelia.model

data class CompanyData(
    val address: String,
    val email: String,
    val name_in_app: String,
    val phone: String
)
