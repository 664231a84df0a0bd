/*
 * Holds a single user_id string, so equality and hashing depend on it alone.
 */
package com.meldelia.model

data class DeletionResult(val user_id: String)
