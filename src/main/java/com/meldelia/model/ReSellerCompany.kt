/*
 * Immutable pairing of a company code, company id and in-app name.
 */
package com.meldelia.model

data class ReSellerCompany(
    val company_code: Int,
    val company_id: Int,
    val name_in_app: String
)
