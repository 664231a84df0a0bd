/*
 * Callbacks for deletion details, a successful deletion message, and a failure message.
 */
package com.meldelia.ui.updateprofile

import com.meldelia.model.AdvocateDeletionDetailsResult

interface AdvocateDeletionView {
    fun onAdvocateDeletionDetails(advocateDeletionResult: AdvocateDeletionDetailsResult)
    fun onAdvocateDeletionSuccessful(successMessage: String)
    fun onFailure(errorMessage: String)
}
