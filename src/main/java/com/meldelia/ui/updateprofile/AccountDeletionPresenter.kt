/*
 * Fetches account deletion details and submits a deletion request through WebCalls, keeping the
 * loading dialog up while a request is in flight and passing each outcome to the
 * AdvocateDeletionView. Both requests report back to this presenter as the IWebResponse. The
 * integer type given to WebCalls (1 for details, 2 for deletion) is what onSuccessResponse
 * switches on to choose the response class. Both callbacks hide the dialog.
 */
package com.meldelia.ui.updateprofile

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.AdvocateDeletionDetailsResponse
import com.meldelia.model.DeletionResponse
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

class AccountDeletionPresenter(
    val mLoadingDialog: LoadingDialog,
    val mAdvocateDeletionView: AdvocateDeletionView
) :
    IWebResponse {
    /**
     * Built once per presenter and passed to every WebCalls request it makes.
     */
    val webApi: WebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
    private val logTag = AccountDeletionPresenter::class.java.simpleName

    //API for getting account deletion details from server
    fun getDeletionTextDetails() {
        val keyValue: HashMap<String, String> = HashMap<String, String>()
        keyValue["company_id"] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        keyValue["user_id"] =
            AdvocatePreference.getStringValue("user_id", "")!!
        //Loading Screen Set to user
        if (!mLoadingDialog.isShowing) {
            mLoadingDialog.setDialogTitle("Getting Deletion Details...")
            mLoadingDialog.show()
        }
        // Type 1 makes onSuccessResponse cast the body to AdvocateDeletionDetailsResponse.
        WebCalls().advocateDeletionDetails(webApi, 1, keyValue, this)
    }

    //API for Advocate Deletion from Portal
    fun deleteAdvocate(params: HashMap<String, String>) {
        //Loading Screen Set to user
        if (!mLoadingDialog.isShowing) {
            mLoadingDialog.setDialogTitle("Submitting Deletion Request...")
            mLoadingDialog.show()
        }

        // Type 2 makes onSuccessResponse cast the body to DeletionResponse; params go through
        // exactly as the caller built them.
        WebCalls().advocateDelete(webApi, 2, params, this)
    }


    override fun onSuccessResponse(body: Any, type: Int) {
        when (type) {
            1 -> {
                val accountDeletionDetailsResponse = body as AdvocateDeletionDetailsResponse
                // The server marks success with the string "1"; any other value sends the message
                // to onFailure.
                if (accountDeletionDetailsResponse.success == "1") {
                    mAdvocateDeletionView.onAdvocateDeletionDetails(
                        accountDeletionDetailsResponse.result
                    )
                } else {
                    mAdvocateDeletionView.onFailure(accountDeletionDetailsResponse.message)
                }
                Log.e(logTag, "onSuccessResponse: $body")
            }
            2 -> {
                val response = body as DeletionResponse
                if (response.success == "1") {
                    mAdvocateDeletionView.onAdvocateDeletionSuccessful(response.message)
                } else {
                    // For a refused deletion, the error text is read from result rather than
                    // message.
                    mAdvocateDeletionView.onFailure(response.result as String)
                }
                Log.e(logTag, "onSuccessResponse: $body")
            }
        }

        // Runs after either branch, and also for a type that matches neither.
        mLoadingDialog.hide()

    }


    override fun onFailureResponse(errorMessage: String) {
        // The dialog is hidden before the view is told, so the view handles the error with no
        // loader over it.
        mLoadingDialog.hide()
        mAdvocateDeletionView.onFailure(errorMessage)
    }
}
