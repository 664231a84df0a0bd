/*
 * Callbacks for the sales rep list adapter, an error text, and a chosen rep.
 */
package com.meldelia.ui.salesRep

import com.meldelia.model.ResultSaleReps

interface SalesRepView {
    fun showSalesRep(salesRepAdapter: SalesRepAdapter)
    fun showErrorMessage(errorMessage: String)
    fun onSaleRepsSelection(resultSaleReps: ResultSaleReps)
}
