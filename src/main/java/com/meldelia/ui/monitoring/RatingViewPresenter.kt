/*
 * Loads rating settings and saves company reviews for a RatingViewModel, showing the optional
 * LoadingDialog around requests. Each request passes a type tag (1 for settings, 2 for saving)
 * with this presenter as callback. onSuccessResponse casts the body by that tag and forwards its
 * result, and both handlers hide the dialog.
 */
package com.meldelia.ui.monitoring

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ReviewSettingsResponse
import com.meldelia.model.SaveCompanyReviewResponse
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebRetroFitHelper

class RatingViewPresenter(
    var ratingViewModel: RatingViewModel,
    var mCustomDialog: LoadingDialog?
) : IWebResponse {
    private var isRateIdValue: Boolean = false
    private val ratingWebAPI: WebApi =
        WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)

    override fun onSuccessResponse(body: Any, type: Int) {
        when (type) {
            1 -> {
                val ratingData: ReviewSettingsResponse = body as ReviewSettingsResponse
                ratingViewModel.onSuccessResponse(ratingData.result)
            }

            2 -> {
                val ratingData: SaveCompanyReviewResponse = body as SaveCompanyReviewResponse
                ratingViewModel.onRatingSuccessResponse(ratingData.result, isRateIdValue)
            }
        }
        mCustomDialog?.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog?.hide()
        ratingViewModel.onFailureResponse(errorMessage)
    }

    fun getRatingSettings() {
        if (!mCustomDialog?.isShowing!!) {
            mCustomDialog?.setDialogTitle("Getting Rating Setting...")
            mCustomDialog?.show()
        }
        WebCalls().getRatingSettings(ratingWebAPI, 1, this)
    }

    /**
     * The dialog is shown only when isRatingId is true, yet every response hides it.
     */
    fun sendReviewToServer(parameters: HashMap<String, String>, isRatingId: Boolean) {
        if (isRatingId) {
            if (!mCustomDialog?.isShowing!!) {
                mCustomDialog?.setDialogTitle("Updating Review...")
                mCustomDialog?.show()
            }
        }
        // Kept in a field because the save response arrives later in onSuccessResponse, which
        // hands it back to the view model with the result.
        isRateIdValue = isRatingId
        WebCalls().saveCompanyReview(ratingWebAPI, 2, parameters, this, isRatingId)
    }
}
