/*
 * Bundles a CreateGroupResult with success and error strings, all declared non-null.
 */
package com.meldelia.model

data class CreateGroupModel(
    val result: CreateGroupResult,
    val success: String,
    val error: String
)
