/*
 * Web response handler that hides the loading dialog first. On success it stores the products in
 * WebKeys.productTierList and lets AppConstants.skipProductSelectScreen pick the next screen from
 * the two flags; otherwise it shows the server's message or the error text as a toast.
 */
package com.meldelia.utils

import android.content.Context
import android.widget.Toast
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ReferralProductModel
import com.meldelia.web.WebKeys

/**
 * [getListOfSelectProductTierResponse] handles the product list of [AppConstants.getListOfSelectProductTier]:
 * keeps the products and goes to the product list or the add lead screen
 */
class getListOfSelectProductTierResponse(
    private val mContext: Context,
    private val isSkipScreen: Boolean,
    private val isProductListShow: Boolean,
    private val mCustomDialog: LoadingDialog
) : IWebserviceResponse {

    override fun onSuccessResponse(body: Any?) {
        mCustomDialog.hide()
        val productModel = body as ReferralProductModel
        // Success is the string "1"; any other value shows the server's message instead.
        if (productModel.success == "1") {
            WebKeys.productTierList = productModel.result.products
            // The products are stored before the navigation call runs.
            AppConstants.skipProductSelectScreen(mContext, isSkipScreen, isProductListShow)
        } else {
            Toast.makeText(mContext, productModel.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog.hide()
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
