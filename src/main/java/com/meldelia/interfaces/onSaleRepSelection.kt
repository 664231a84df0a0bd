package com.meldelia.interfaces

import com.meldelia.model.ResultSaleReps

/**
 * Selection of a sales rep
 */
interface onSaleRepSelection {
    fun onSaleRel(resultSaleReps: ResultSaleReps)
}
