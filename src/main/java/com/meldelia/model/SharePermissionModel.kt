/*
 * Wraps a SharePermissionResult with a message and success text.
 */
package com.meldelia.model

data class SharePermissionModel(
    val message: String,
    val result: SharePermissionResult,
    val success: String
)
