/*
 * Loads the company's sales reps through the web layer and hands the view either an adapter or an
 * error message. loadSaleRepList shows the loading dialog and starts the call with the stored
 * company code, passing this object as the callback. The reply arrives in onSuccessResponse or
 * onFailureResponse. Row taps from the adapter come back through onSaleRel and are forwarded to
 * the view.
 */
package com.meldelia.ui.salesRep

import android.util.Log

import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.interfaces.onSaleRepSelection
import com.meldelia.model.ResultSaleReps
import com.meldelia.model.SalesRepModel
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

class SalesRepPresenter(var mSalesRepView: SalesRepView, var mCustomDialog: LoadingDialog?) :
    IWebserviceResponse, onSaleRepSelection {
    var TAG: String? = SalesRepPresenter::class.java.simpleName
    /**
     * Reading this before a successful response has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var salesRepAdapter: SalesRepAdapter


    override fun onSaleRel(resultSaleReps: ResultSaleReps) {
        mSalesRepView.onSaleRepsSelection(resultSaleReps)
    }

    fun loadSaleRepList() {
        mCustomDialog?.show()
        val mWebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mWebCalls = WebCalls()

        val companyCode = AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.COMPANY_CODE.key,
            ""
        )!!

        // This presenter is passed as the IWebserviceResponse that receives the result.
        mWebCalls.getCompanySaleRep(mWebApi, companyCode, this)
    }

    override fun onSuccessResponse(body: Any?) {
        // The unchecked cast throws if body is null or is not a SalesRepModel.
        val salesRepModel = body as SalesRepModel
        Log.e(TAG, "SaleRepResponse: ${salesRepModel.result.size}")
        // success is compared as the string "1", not as a number.
        if (salesRepModel.success == "1") {
            // The same list goes to the global field and to the adapter, so selection flags set by
            // taps also show in AppConstants.companySaleRepsList.
            AppConstants.companySaleRepsList = salesRepModel.result
            salesRepAdapter = SalesRepAdapter(salesRepModel.result, this)
            mSalesRepView.showSalesRep(salesRepAdapter)
        } else {
            mSalesRepView.showErrorMessage(salesRepModel.message)
        }
    }

    /**
     * The failure text is passed to the view unchanged.
     */
    override fun onFailureResponse(errorMessage: String) {
        mSalesRepView.showErrorMessage(errorMessage)
    }

}
