/*
 * Web response handler that saves the returned language data in DBHelper under the stored company
 * code and then hides the dialog; on failure it hides the dialog and logs the message.
 */
package com.meldelia.utils

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.web.LangModel
import com.meldelia.web.WebKeys

/**
 * [callMutilLanguageResponse] handles the titles of [AppConstants.callMutilLanguage]: saves them in [DBHelper]
 */
class callMutilLanguageResponse(private val mCustomDialog: LoadingDialog) : IWebserviceResponse {

    override fun onSuccessResponse(body: Any?) {
        val companyCode = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")!!
        // The body must be a LangModel, or the cast throws before the dialog is hidden.
        DBHelper.saveLanguageData(companyCode, body as LangModel)
        mCustomDialog.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        mCustomDialog.hide()
        Log.e("MultiLanguage", errorMessage)
    }
}
