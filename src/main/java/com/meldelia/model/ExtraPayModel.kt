/*
 * Wraps one list of BonusHistory entries in an immutable value.
 */
package com.meldelia.model

data class ExtraPayModel(
    val BonusHistory: List<BonusHistory>
)
