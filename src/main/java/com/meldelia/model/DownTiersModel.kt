/*
 * Pairs a message and a success string with a list of DownTiesResultList rows.
 */
package com.meldelia.model

data class DownTiersModel(
    val message: String,
    val result: List<DownTiesResultList>,
    val success: String
)
