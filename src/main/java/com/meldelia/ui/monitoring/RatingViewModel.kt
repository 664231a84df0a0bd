/*
 * Callbacks for rating settings, their failure text, and a saved company review with an isRatingId
 * flag.
 */
package com.meldelia.ui.monitoring

import com.meldelia.model.RatingSettingsResult
import com.meldelia.model.SaveCompanyReviewResult

interface RatingViewModel {
    fun onSuccessResponse(reviewSettingsResponse: RatingSettingsResult)
    fun onFailureResponse(message: String)
    fun onRatingSuccessResponse(reviewResponse: SaveCompanyReviewResult, isRatingId: Boolean)
}
