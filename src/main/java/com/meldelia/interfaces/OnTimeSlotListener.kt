package com.meldelia.interfaces

/**
 * Selection of a time to contact
 */
interface OnTimeSlotListener {
    fun timeSlotSelected(timeSelected: String)
}
