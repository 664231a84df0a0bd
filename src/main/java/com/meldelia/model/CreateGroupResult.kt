/*
 * Holds a single integer c_id, so data class equality and hashing compare only it.
 */
package com.meldelia.model

data class CreateGroupResult(
    val c_id: Int
)
