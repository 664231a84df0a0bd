/*
 * Pairs a fixed slot name with a mutable active flag that defaults to false.
 */
package com.meldelia.model

data class TimeSlotModel(
    val timeSlotName: String,
    var isActiveTime: Boolean = false,
)
