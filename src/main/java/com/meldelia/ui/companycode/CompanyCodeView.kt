/*
 * View callbacks for the company code step: errors, skipping the code, filling company data, and a
 * reseller design with its companies.
 */
package com.meldelia.ui.companycode

import com.meldelia.model.ReSellerCompany
import com.meldelia.model.ReSellerDesign

interface CompanyCodeView {
    fun onErrorMessage(errorMessage: String)
    fun onPassSkipCompanyCode()
    fun setCompanyCodeData()
    fun setReSellerDesign(designValue: ReSellerDesign, companyNameAndLocation: List<ReSellerCompany>)
}
