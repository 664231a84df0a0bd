/*
 * Drives the add and edit lead screen by sending form requests and routing each reply back to
 * AddReferralView. Every public method sets a dialog title, shows the loading dialog, and starts
 * one WebCalls request with this presenter as the callback and an integer code. onSuccessResponse
 * uses that code to decide how to read the reply: 0 is a new referral, 1 is the field rules, 2 is
 * an edit, 3 is notes and 4 is a document upload. Both callbacks hide the dialog.
 * hashMapFieldConfig is only filled by a code 1 reply.
 */
package com.meldelia.ui.leadsdetails

import android.util.Log

import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.CommonResponse
import com.meldelia.model.FieldConfiguration
import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.model.NoteModel
import com.meldelia.model.UtilityImageModel
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.gson.Gson

import java.util.HashMap

import okhttp3.MultipartBody

import org.json.JSONObject

class AddLeadPresenter(mReferralView: AddReferralView, mCustomDialog: LoadingDialog) : IWebResponse {

    /**
     * One Retrofit service, created once per presenter and shared by every request below.
     */
    val webApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
    var mCustomLoadingDialog = mCustomDialog
    /**
     * Assigned only in the code 1 branch, so reading it before getFieldValidation has returned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var hashMapFieldConfig: HashMap<String, MandatoryFieldSetting>
    var mAddReferralView = mReferralView

    override fun onSuccessResponse(body: Any, type: Int) {
        when (type) {
            0 -> {
                // The code 0 reply is typed only as Any, so it is turned back into JSON with Gson
                // so that its "success" and "message" keys can be read.
                val jsonObject = JSONObject(Gson().toJson(body))
                if (jsonObject.getString("success").equals("1")) {
                    mAddReferralView.ReferralAdded(jsonObject.getString("message"))
                } else {
                    mAddReferralView.ErrorMessage(jsonObject.getString("message"))
                }
            }
            1 -> {
                // A new map is built on each reply, and a repeated code overwrites the earlier
                // entry.
                hashMapFieldConfig = HashMap()
                val field = body as FieldConfiguration
                for (value in field.MandatoryFieldSettings) {
                    hashMapFieldConfig[value.code] = value
                }

                mAddReferralView.FieldConfig(hashMapFieldConfig)
            }
            // Code 2 comes from sendEditLeadReferral and is reported to the view the same way as a
            // new referral.
            2 -> {
                val response = body as CommonResponse
                if (response.success.equals("1")) {
                    mAddReferralView.ReferralAdded(response.message)
                } else {
                    mAddReferralView.ErrorMessage(response.message)
                }
            }
            3 -> {
                val noteModel = body as NoteModel
                if (noteModel.success.equals("1")) {
                    // The result is copied into a mutable list before it is passed to the view.
                    mAddReferralView.leadNoteDetails(noteModel.result.toMutableList())
                } else {
                    mAddReferralView.ErrorMessage(noteModel.message)
                }
            }
            // An upload reply is only logged on success, and the view is not told either way.
            4 -> {
                val utilityModel = body as UtilityImageModel
                if (utilityModel.success.equals("1")) {
                    Log.e("AddLeadReferral", "Value: ${utilityModel.message}")
                }
            }
        }
        // This runs after every branch, including an unknown code, so the dialog never stays open
        // after a success callback.
        mCustomLoadingDialog.hide()
    }


    override fun onFailureResponse(errorMessage: String) {
        mCustomLoadingDialog.hide()
        mAddReferralView.ErrorMessage(errorMessage)
    }


    fun getFieldValidation() {
        mCustomLoadingDialog.dialogTitle = "Setting Up Form Fields..."
        mCustomLoadingDialog.show()
        // The `!!` throws if the preference lookup returns null, and the empty default is passed
        // through unchanged.
        val COMPANY_CODE = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")
        val webCalls = WebCalls()
        webCalls.getMandatoryFieldValue(webApi, COMPANY_CODE!!, AppConstants.TWO, this, 1)
    }


    /**
     * isDocumentUpload has a default, but multiPartDocumentFile does not, so a caller must still
     * supply a part, using named arguments to skip the flag.
     */
    fun sendReferral(param: HashMap<String, String>, isDocumentUpload: Boolean = false, multiPartDocumentFile: MultipartBody.Part) {
        mCustomLoadingDialog.dialogTitle = "Submitting Referral..."
        mCustomLoadingDialog.show()

        val webCalls = WebCalls()
        webCalls.sendReferralInfo(webApi, param, this, 0, isDocumentUpload, multiPartDocumentFile)
    }


    /**
     * The edit always goes out as code 2, and uploadDocumentParameter is used only by the optional
     * upload.
     */
    fun sendEditLeadReferral(param: HashMap<String, String>,
                             uploadDocumentParameter: HashMap<String, String>,
                             isDocumentUpload: Boolean = false, multiPartDocumentFile: MultipartBody.Part) {
        mCustomLoadingDialog.dialogTitle = "Updating Referral..."
        mCustomLoadingDialog.show()

        val webCalls = WebCalls()
        webCalls.editReferralInfo(webApi, param, this, 2)

        Log.e("AddLeadReferral", "SendEditReferral")

        // The upload is a second, separate request with code 4, so two callbacks may arrive, and
        // each one hides the dialog.
        if (isDocumentUpload) {
            Log.e("AddLeadReferral", "SendEditReferral With Photo Upload")
            WebCalls().editReferralWithDocumentUpload(webApi, multiPartDocumentFile,
                    uploadDocumentParameter, this, 4)
        }
    }

    /**
     * The reply comes back as code 3 and reaches the view through leadNoteDetails.
     */
    fun getLeadNotes(param: HashMap<String, String>) {
        mCustomLoadingDialog.dialogTitle = "Getting Notes..."
        mCustomLoadingDialog.show()
        val webCall = WebCalls()
        webCall.getLeadNotes(webApi, param, this, 3)
    }
}
