/*
 * Pairs message and success strings with a list of LeftMenuResult entries.
 */
package com.meldelia.model

data class LeftMenuModel(
    val message: String,
    val result: List<LeftMenuResult>,
    val success: String
)
