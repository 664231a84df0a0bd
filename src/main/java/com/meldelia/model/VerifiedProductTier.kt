package com.meldelia.model

/**
 * contains properties related to verified product tier
 */
data class VerifiedProductTier(
    /*
   * added by user id
   * */
    val added_by: Int,
    /*
   * added_on
   * */
    val added_on: String,
    /*
   * company id
   * */
    val company_id: Int,
    /*
   * converted_customer_amount
   * */
    var converted_customer_amount: Int,
    /*
   * converted_opportunity_amount
   * */
    var converted_opportunity_amount: Int,
    /*
   * id
   * */
    val id: Int,
    /*
   * is_active
   * */
    val is_active: Int,
    /*
   * level
   * */
    var level: Int,
    /*
   * product id
   * */
    val product_id: Int
)
