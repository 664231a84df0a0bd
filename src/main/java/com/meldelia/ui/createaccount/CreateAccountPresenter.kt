/*
 * Drives an account form through loading its field settings, registering, updating a profile and
 * SMS phone verification, and reports each outcome to the CreateAccountView. Each request method
 * sets typeCount, shows the loading dialog and passes this presenter to a WebCalls request as its
 * callback. onServerSuccessResponse then uses typeCount to choose how to read the body: 3 and 4 as
 * a VerificationResponse, and every other value as JSON with success, message and result keys.
 * Field settings arrive through onSuccessResponse instead. Because typeCount is shared, starting a
 * new request changes how an earlier, still pending response is read.
 */
package com.meldelia.ui.createaccount

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebServiceJSONResponse
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.FieldConfiguration
import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.model.VerificationResponse
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.gson.Gson
import okhttp3.MultipartBody
import org.json.JSONObject

/**
 * typeCount defaults to 0, which onServerSuccessResponse handles in its generic JSON branch.
 */
class CreateAccountPresenter constructor(val mCreateAccountView: CreateAccountView, val mLoadingDialog: LoadingDialog?, var typeCount:Int = 0): IWebserviceResponse, IWebServiceJSONResponse {

    val TAG = CreateAccountPresenter::class.java.simpleName

    /**
     * Set only in onSuccessResponse; reading it before a field configuration arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hashMapFieldConfig:HashMap<String, MandatoryFieldSetting>



    override fun onServerSuccessResponse(body: Any?) {
        mLoadingDialog?.hide()
        // Registration (1), profile update (2) and the default 0 all fall through to the else
        // branch.
        when (typeCount) {
            3-> {
                val mVerificationResponse = body as VerificationResponse
                if (mVerificationResponse.success)
                    mCreateAccountView.onPhoneNumberValidation()
                else
                    mCreateAccountView.onValidation(mVerificationResponse.message)
            }
            4-> {
                val mVerificationResponse = body as VerificationResponse
                if (mVerificationResponse.success)
                    mCreateAccountView.onPhoneNoValidationSuccessfull()
                else
                    mCreateAccountView.onValidation(mVerificationResponse.message)
            }
            else->{

                // Gson turns the body back into JSON text so generic keys can be read; getString
                // and getJSONObject throw JSONException if a key is absent.
                val responseObject = JSONObject(Gson().toJson(body))
                val success = responseObject.getString("success")

                // Only the exact string "0" counts as failure; any other value, such as "1", takes
                // the success path.
                if(success == "0"){
                    val message = responseObject.getString("message")
                    // An empty server message is replaced with a fixed text so the view never
                    // shows a blank error.
                    if(message.isEmpty())
                        mCreateAccountView.onValidation("Went something wrong")
                    else
                        mCreateAccountView.onValidation(responseObject.getString("message"))
                }else{
                    val joResult = responseObject.getJSONObject("result")
                    var key: String
                    var value: String

                    // Store every entry of the result object in the preferences
                    for (j in 0 until joResult.length())
                    {
                        // names() is only dereferenced inside the loop, which does not run when
                        // result has no keys. Each value is saved through toString, so a nested
                        // object is stored as its JSON text.
                        key = joResult.names()!!.get(j).toString()
                        value = joResult.get(joResult.names()!!.get(j).toString()).toString()
                        AdvocatePreference.saveStringValue(key, value)
                    }
                    val message = responseObject.getString("message")
                    mCreateAccountView.onNewUserCreation(message)
                }


            }
        }

    }

    override fun onServerFailureResponse(errorMessage: String) {
        mLoadingDialog?.hide()
        mCreateAccountView.onValidation(errorMessage)
    }

    override fun onSuccessResponse(body: Any?) {

        // The map is rebuilt on every configuration response; if two settings share a code, the
        // later one wins.
        hashMapFieldConfig = HashMap()
        val mFieldConfiguration: FieldConfiguration = body as FieldConfiguration

        for(mSetting:MandatoryFieldSetting in mFieldConfiguration.MandatoryFieldSettings)
            hashMapFieldConfig[mSetting.code] = mSetting

        // The view is notified before the dialog is hidden.
        mCreateAccountView.onFieldConfig(hashMapFieldConfig, mFieldConfiguration.phone_validate)
        mLoadingDialog?.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        mLoadingDialog?.hide()
        mCreateAccountView.onValidation(errorMessage)
        Log.e(TAG, "On Failure Response: $errorMessage")
    }


    fun loadMandatoryField(){
        // The !! requires a non-null dialog here, unlike the other methods, which skip the dialog
        // when it is null. It is only shown if it is not already visible.
        if(!mLoadingDialog!!.isShowing()){
            mLoadingDialog.setDialogTitle("Setting Up Form Fields...")
            mLoadingDialog.show()
        }
        val loginClient = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        // The company code is read from preferences with an empty default.
        val company_code:String = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")!!
        val obj = WebCalls()
        // typeCount is left unchanged here.
        obj.getMandatoryField(loginClient, company_code, AppConstants.ONE, this)
    }

    fun registerMeldelia(param: HashMap<String, String>, uploadDocument: MultipartBody.Part, isDocumentAttach:Boolean){
        typeCount = 1
        mLoadingDialog?.setDialogTitle("Signing up...")
        mLoadingDialog?.show()
        val apiWebClient = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val obj = WebCalls()
        obj.addNewAdvocatr(apiWebClient, param, uploadDocument, isDocumentAttach, this)
    }

    fun updateAdvocateProfile(param: HashMap<String, String>,
                              uri: MultipartBody.Part,isPhotoUpdate:Boolean,
                              isDocument:Boolean, mpDocument: MultipartBody.Part, documentParams:HashMap<String, String>){

        val apiWebClient = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        // The document upload gets no callback, so its outcome is never reported to this presenter
        // or the view. The profile update below runs either way.
        if(isDocument) {
            Log.e("CreateAccountPresenter", "is Profile update with photo")
            val mWebCallInstance = WebCalls()
            mWebCallInstance.editProfileWithDocumentUpload(apiWebClient, mpDocument, documentParams)
        }
        // Type 2 responses are parsed by the generic JSON branch.
        typeCount = 2
        mLoadingDialog?.setDialogTitle("Updating Profile...")
        mLoadingDialog?.show()
        Log.e("CreateAccountPresenter", "is Profile Update")
        val mWebCallInstance = WebCalls()
        mWebCallInstance.updateProfile(apiWebClient, param, this, uri,isPhotoUpdate)
    }

    fun sendCode(phoneNumber: String, selectedCountryCode: String) {

        typeCount = 3
        mLoadingDialog?.setDialogTitle("Send Verification Code...")
        mLoadingDialog?.show()


        // SMS calls use a separate Retrofit instance. A country code such as "91" is sent as
        // "+91".
        val apiWebClient = WebRetroFitHelper.getRetrofitSMSVerificationInstance().create(WebApi::class.java)
        val param = HashMap<String, String>()
        param["via"] = "sms"
        param["country_code"] = "+$selectedCountryCode"
        param["phone_number"] = phoneNumber
        val obj = WebCalls()
        // The trailing argument is 0 here and 1 in verifyPhoneNumberWithPhone. Those are the only
        // two values this presenter passes.
        obj.phoneNumberVerification(apiWebClient, param, this, 0)

    }

    /**
     * Sends the same fields as sendCode plus verification_code. A successful result calls
     * onPhoneNoValidationSuccessfull instead of onPhoneNumberValidation.
     */
    fun verifyPhoneNumberWithPhone(code: String, phoneNumber:String, countryCode:String) {
        typeCount = 4
        mLoadingDialog?.setDialogTitle("Verify Code...")
        mLoadingDialog?.show()
        val apiWebClient = WebRetroFitHelper.getRetrofitSMSVerificationInstance().create(WebApi::class.java)
        val param = HashMap<String, String>()
        param["via"] = "sms"
        param["country_code"] = "+$countryCode"
        param["phone_number"] = phoneNumber
        param["verification_code"] = code
        val obj = WebCalls()
        obj.phoneNumberVerification(apiWebClient, param, this, 1)

    }
}
