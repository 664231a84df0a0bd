/*
 * Carries one person's name, contact, address, company and role details as strings, plus a
 * selection flag.
 */
package com.meldelia.model

/**
 * isSelected is the only mutable field and starts false; as a constructor property it is part of
 * the generated equals and hashCode.
 */
data class ResultSaleReps(
    val added_on: String,
    val city: String,
    val company_id: String,
    val created_at: String,
    val email: String,
    val firstname: String,
    val is_active: String,
    val is_deleted: String,
    val lastname: String,
    val logo: String,
    val modified_on: String,
    val phone: String,
    val provider: String,
    val provider_id: String,
    val role_id: String,
    val state: String,
    val street1: String,
    val street2: String,
    val updated_at: String,
    val user_company_map_id: String,
    val user_id: String,
    val zip: String,
    var isSelected:Boolean = false
)
