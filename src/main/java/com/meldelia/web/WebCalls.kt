/*
 * Builds and sends the app's asynchronous Retrofit requests, one method per server operation. Each
 * method asks the given WebApi for a Call, usually passing the "Authorization" value read from
 * AdvocatePreference, and enqueues it with a matching callback object. That callback is built from
 * the caller's presenter and often an int tag. Several methods pick between two endpoints from a
 * boolean, an int or stored preferences. Every method returns at once with no result, so responses
 * reach the presenter later through the callback, and the class keeps no state between calls.
 */
package com.meldelia.web

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.interfaces.IWebServiceJSONResponse
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.CommonResponse
import com.meldelia.model.LeadHistory
import com.meldelia.model.LeftMenuModel
import com.meldelia.model.NotificationModel
import com.meldelia.model.ReferralProductModel
import com.meldelia.model.SaveCompanyReviewResponse
import com.meldelia.model.VerificationResponse
import com.meldelia.ui.changepassword.ChangePasswordPresenter
import com.meldelia.ui.companycode.CompanyCodePresenter
import com.meldelia.ui.contactus.ContactUsPresenter
import com.meldelia.ui.createaccount.CreateAccountPresenter
import com.meldelia.ui.dashborad.DashBoardPresenter
import com.meldelia.ui.forgotpassword.ForgotPasswordPresenter
import com.meldelia.ui.login.LoginPresenter
import com.meldelia.ui.monitoring.MonitoringPresenter
import com.meldelia.ui.monitoring.RatingViewPresenter
import com.meldelia.ui.salesRep.SalesRepPresenter
import com.meldelia.ui.updateprofile.AccountDeletionPresenter
import com.meldelia.utils.AppConstants
import okhttp3.MultipartBody
import retrofit2.Call

/**
 * Has no fields, so instances carry nothing between calls; every input comes from the arguments or
 * from AdvocatePreference at call time.
 */
class WebCalls {
    /**
     * Takes the generic IWebserviceResponse rather than a concrete presenter, so any screen
     * implementing it can receive the language data. The `!!` on the Authorization lookup throws
     * NullPointerException before anything is enqueued if the lookup yields null, and the same
     * holds for every `!!` preference read below.
     */
    fun getLanguageData(webApi: WebApi, companyCode: String, lang_code: String, companyCodePresenter: IWebserviceResponse) {
        val call = webApi.getLanguageData(companyCode, lang_code, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetLanguageDataCallback(companyCodePresenter))
    }

    /**
     * The parameter order here is companyCode, presenter, appType, but getCompanyDesign receives
     * companyCode, appType, then the authorization value.
     */
    fun getCompanyDesign(webApi: WebApi, companyCode: String, companyCodePresenter: CompanyCodePresenter,
                         appType: String) {
        val call = webApi.getCompanyDesign(companyCode, appType, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetCompanyDesignCallback(companyCodePresenter))
    }

    /**
     * The content-type string travels as an explicit argument next to the form params. If
     * getUserLogin returns null, nothing is sent and the presenter never hears back. The type
     * value is handed to the callback along with the presenter.
     */
    fun getUserLoginDetails(webApi: WebApi, params: Map<String, String>, type: Int, mLoginPresenter: LoginPresenter) {
        val userLogin: Call<Any>? = webApi.getUserLogin(params, "application/x-www-form-urlencoded"
                , AdvocatePreference.getStringValue("Authorization", "")!!);
        if (userLogin != null) {
            userLogin.enqueue(GetUserLoginDetailsCallback(mLoginPresenter, type))
        }
    }

    /**
     * Issues the same getCompanySalesRep request as getAllCompanySaleRep; only the presenter type
     * and the callback class differ.
     */
    fun getCompanySaleRep(webApi: WebApi, companyCode: String, mSalesRepPresenter: SalesRepPresenter) {
        val call = webApi.getCompanySalesRep(companyCode, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetCompanySaleRepCallback(mSalesRepPresenter))
    }

    /**
     * Shares getFieldConfiguration with getMandatoryFieldValue, but reports through
     * IWebserviceResponse with no extra value.
     */
    fun getMandatoryField(webApi: WebApi, params: String, type: Int, mCreateAccountPresenter: IWebserviceResponse) {
        val call = webApi.getFieldConfiguration(params, type, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetMandatoryFieldCallback(mCreateAccountPresenter))
    }

    /**
     * A null Call is skipped silently, so the forgot-password presenter gets no reply in that
     * case.
     */
    fun sendForgotPassword(webApi: WebApi, params: HashMap<String, String>, mForgotPresenter: ForgotPasswordPresenter) {
        val call: Call<CommonResponse>? = webApi.sendForgotPassword(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        if (call != null) {
            call.enqueue(SendForgotPasswordCallback(mForgotPresenter))
        }
    }

    /**
     * Uses sendResetPassword while sendChangePassword uses a different endpoint; both report to
     * ChangePasswordPresenter, but through different callback classes.
     */
    fun sendNewPassword(webApi: WebApi, params: HashMap<String, String>, mChangePasswordPresenter: ChangePasswordPresenter) {
        val call: Call<CommonResponse>? = webApi.sendResetPassword(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        if (call != null) {
            call.enqueue(SendNewPasswordCallback(mChangePasswordPresenter))
        }
    }

    /**
     * Same null-Call guard as sendNewPassword: if the Call is null, no request goes out and no
     * callback runs.
     */
    fun sendChangePassword(webApi: WebApi, params: HashMap<String, String>, mChangePasswordPresenter: ChangePasswordPresenter) {
        val call: Call<CommonResponse>? = webApi.sendChangePassword(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        if (call != null) {
            call.enqueue(SendChangePasswordCallback(mChangePasswordPresenter))
        }
    }

    /**
     * isDocumentAttach picks the endpoint. For example, true sends the multipart
     * createAccountWithUploadPhoto with uploadDocument, and false calls createNewAdvocate with
     * params only. Since uploadDocument is non-nullable, callers must pass a Part even when it is
     * ignored.
     */
    fun addNewAdvocatr(webApi: WebApi, params: HashMap<String, String>, uploadDocument: MultipartBody.Part, isDocumentAttach: Boolean, mCreateAccountPresenter: CreateAccountPresenter) {
        val addAccount: Call<Any>? = if (isDocumentAttach) {
            webApi.createAccountWithUploadPhoto(uploadDocument, params, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            webApi.createNewAdvocate(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        }
        if (addAccount != null) {
            addAccount.enqueue(AddNewAdvocatrCallback(mCreateAccountPresenter))
        }
    }

    /**
     * isPhoto chooses between a multipart update carrying uri and a params-only update. Either way
     * the result goes to UpdateProfileCallback, and a null Call sends nothing.
     */
    fun updateProfile(webApi: WebApi, params: HashMap<String, String>, mCreateAccountPresenter: CreateAccountPresenter, uri: MultipartBody.Part, isPhoto: Boolean) {
        val call: Call<Any>? = if (isPhoto) {
            webApi.updateAdvocateProfile(uri, params, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            webApi.updateAdvocateWithoutProfile(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        }
        if (call != null) {
            call.enqueue(UpdateProfileCallback(mCreateAccountPresenter))
        }
    }

    /**
     * Both user_id and Authorization come from preferences with `!!`. The type is forwarded so
     * DashBoardPresenter can match the reply.
     */
    fun getUserNotification(webApi: WebApi, type: Int, mDashBoardPresenter: DashBoardPresenter) {
        val call: Call<NotificationModel>? = webApi.getUserNotification(AdvocatePreference.getStringValue("user_id", "")!!
                , AdvocatePreference.getStringValue("Authorization", "")!!);
        if (call != null) {
            call.enqueue(GetUserNotificationCallback(mDashBoardPresenter, type))
        }
    }

    /**
     * Same endpoint and arguments as getCompanySaleRep, but reported via
     * GetAllCompanySaleRepCallback to any IWebserviceResponse.
     */
    fun getAllCompanySaleRep(webApi: WebApi, companyCode: String, mSalesRepPresenter: IWebserviceResponse) {
        val call = webApi.getCompanySalesRep(companyCode, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetAllCompanySaleRepCallback(mSalesRepPresenter))
    }

    /**
     * webApi is read with a safe call. A null webApi leaves call null, so the method returns
     * without a request or callback, whereas the methods using `webApi!!` throw instead.
     */
    fun getLeftSideMenu(webApi: WebApi?, leftMenuParams: HashMap<String, String>, type: Int, mDashBoardPresenter: DashBoardPresenter) {
        val call: Call<LeftMenuModel>? = webApi?.getLeftNavigationMenu(leftMenuParams, AdvocatePreference.getStringValue("Authorization", "")!!)
        if (call != null) {
            call.enqueue(GetLeftSideMenuCallback(mDashBoardPresenter, type))
        }
    }

    /**
     * Marks notifications read with the given params; type is handed to the callback with the
     * presenter.
     */
    fun sendReadNotification(commanApi: WebApi, readNotificationParams: HashMap<String, String>,
                             webResponse: DashBoardPresenter, type: Int) {
        val markAsReadNotification: Call<CommonResponse>? = commanApi.readNotification(readNotificationParams, AdvocatePreference.getStringValue("Authorization", "")!!)
        if (markAsReadNotification != null) {
            markAsReadNotification.enqueue(SendReadNotificationCallback(webResponse, type))
        }
    }

    /**
     * Despite its name, companyCode here is the whole parameter map sent to
     * deleteUserNotification.
     */
    fun deleteUserNotification(webApi: WebApi, companyCode: HashMap<String, String>, companyCodePresenter: IWebserviceResponse) {
        val call = webApi.deleteUserNotification(companyCode, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(DeleteUserNotificationCallback(companyCodePresenter))
    }

    /**
     * `webApi!!` throws NullPointerException for a null api before any request is built.
     */
    fun getUserBouns(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: DashBoardPresenter, type: Int) {
        val call = webApi!!.getUserBonus(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetUserBounsCallback(dashBoardPresenter, type))
    }

    /**
     * Logout goes out with the given params; the presenter learns the outcome only through
     * LogoutUserCallback.
     */
    fun logoutUser(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: IWebserviceResponse) {
        val call = webApi!!.userLogout(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(LogoutUserCallback(dashBoardPresenter))
    }

    /**
     * Product list request for the dashboard; unlike getProductListWithTierLevel, the caller
     * builds the params.
     */
    fun getUserProductList(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: IWebserviceResponse) {
        val call = webApi!!.getProducts(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetUserProductListCallback(dashBoardPresenter))
    }

    /**
     * Same request as getMandatoryField, but value is forwarded to the callback and the handler is
     * an IWebResponse.
     */
    fun getMandatoryFieldValue(webApi: WebApi, params: String, type: Int, mCreateAccountPresenter: IWebResponse, value: Int) {
        val call = webApi.getFieldConfiguration(params, type, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetMandatoryFieldValueCallback(mCreateAccountPresenter, value))
    }

    /**
     * Logs the upload flag at error level on every call. True sends mpUploadDocument through the
     * multipart addLeadWithDocumentUpload, false uses addLead. Both report through the same
     * callback with value.
     */
    fun sendReferralInfo(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: IWebResponse, value: Int, isDocumentUpload: Boolean, mpUploadDocument: MultipartBody.Part) {
        Log.e("WebCalls", "Upload Document $isDocumentUpload")
        val call: Call<Any> = if (isDocumentUpload) {
            webApi!!.addLeadWithDocumentUpload(mpUploadDocument, param, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            webApi!!.addLead(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        }
        call.enqueue(SendReferralInfoCallback(dashBoardPresenter, value))
    }

    /**
     * Only when the stored advocate_salesrep equals "1" and AppConstants.isIonSolarApp() is true
     * does this use getALLMLMLead; otherwise it uses leadHistory. For example, a flag of "1" in
     * another app still goes to leadHistory. The `==` on the nullable lookup is null-safe, so a
     * null flag simply counts as not "1".
     */
    fun getReferralHistory(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: IWebserviceResponse) {
        var allmlmLead: Call<LeadHistory>;
        if (AdvocatePreference.getStringValue("advocate_salesrep", "") == "1"
                && AppConstants.isIonSolarApp()) {
            allmlmLead = webApi!!.getALLMLMLead(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            allmlmLead = webApi!!.leadHistory(param, AdvocatePreference.getStringValue("Authorization", "")!!);
        }
        allmlmLead.enqueue(GetReferralHistoryCallback(dashBoardPresenter))
    }

    /**
     * Unlike its neighbours, getExtraPay takes a single String param rather than a map.
     */
    fun getBonusdetails(webApi: WebApi?, param: String, dashBoardPresenter: IWebserviceResponse) {
        val call = webApi!!.getExtraPay(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetBonusdetailsCallback(dashBoardPresenter))
    }

    /**
     * Edits a lead without a document; editReferralWithDocumentUpload is the multipart
     * counterpart.
     */
    fun editReferralInfo(webApi: WebApi?, param: HashMap<String, String>, responseHandler: IWebResponse, value: Int) {
        val call = webApi!!.editLead(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(EditReferralInfoCallback(responseHandler, value))
    }

    /**
     * Lead notes request; value is passed to the callback alongside the handler.
     */
    fun getLeadNotes(webApi: WebApi?, param: HashMap<String, String>, responseHandler: IWebResponse, value: Int) {
        val call = webApi!!.leadNotes(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetLeadNotesCallback(responseHandler, value))
    }

    /**
     * Share-permission request; type reaches GetSharePermissionCallback unchanged.
     */
    fun getSharePermission(webApi: WebApi?, param: HashMap<String, String>, responseHandler: IWebResponse, type: Int) {
        val call = webApi!!.sharePermission(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetSharePermissionCallback(responseHandler, type))
    }

    /**
     * Sends the contact form params through sendMailContact; type is forwarded to the callback.
     */
    fun contactWithAdmin(webApi: WebApi, params: HashMap<String, String>, type: Int, mContactUsPresenter: IWebResponse) {
        val call = webApi.sendMailContact(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(ContactWithAdminCallback(mContactUsPresenter, type))
    }

    /**
     * Contact details take a single String param; the result reaches the handler through
     * GetContactInformationCallback.
     */
    fun getContactInformation(webApi: WebApi, params: String, type: Int, mContactUsPresenter: IWebResponse) {
        val call = webApi.getContactDetails(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetContactInformationCallback(mContactUsPresenter, type))
    }

    /**
     * Makes the same getDownTierList request as getMyNetworkAccount with the form content type;
     * only the callback class differs.
     */
    fun getUserDownTier(webApi: WebApi, params: String, mContactUsPresenter: IWebserviceResponse) {
        val call = webApi.getDownTierList(params, "application/x-www-form-urlencoded",
                AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetUserDownTierCallback(mContactUsPresenter))
    }

    /**
     * Builds the full query URL by appending action and the stored user_id as-is to
     * WebServices.CHAT_URL. The callback is built with no arguments, so no presenter is notified
     * from here.
     */
    fun getMessageInbox(chatWebApi: WebApi) {
        val url = WebServices.CHAT_URL + "?action=getInbox&user_id=" + AdvocatePreference.getStringValue("user_id", "")
        val call = chatWebApi.getMessageInbox(url, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetMessageInboxCallback())
    }

    /**
     * Same arguments and endpoint as getUserDownTier, reported through
     * GetMyNetworkAccountCallback.
     */
    fun getMyNetworkAccount(webApi: WebApi, params: String, mContactUsPresenter: IWebserviceResponse) {
        val call = webApi.getDownTierList(params, "application/x-www-form-urlencoded",
                AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetMyNetworkAccountCallback(mContactUsPresenter))
    }

    /**
     * Fetches user amount details; the handler and type go to the callback together.
     */
    fun getUserAmountDetails(webApi: WebApi?, param: HashMap<String, String>, responseHandler: IWebResponse, type: Int) {
        val call = webApi!!.getUserAmount(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetUserAmountDetailsCallback(responseHandler, type))
    }

    /**
     * Requests the access token with the caller's params; the dashboard presenter and type are
     * passed to the callback.
     */
    fun getTwilioAccessToken(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: DashBoardPresenter, type: Int) {
        val call = webApi!!.getTwilioAccess(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetTwilioAccessTokenCallback(dashBoardPresenter, type))
    }

    /**
     * Chart data for the dashboard; type lets the presenter tell this reply apart.
     */
    fun getChartData(webApi: WebApi?, param: HashMap<String, String>, dashBoardPresenter: DashBoardPresenter, type: Int) {
        val call = webApi!!.getChart(param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetChartDataCallback(dashBoardPresenter, type))
    }

    /**
     * Multipart version of editReferralInfo: the document Part travels with the params, and value
     * is forwarded.
     */
    fun editReferralWithDocumentUpload(webApi: WebApi?, multipart: MultipartBody.Part, param: HashMap<String, String>, responseHandler: IWebResponse, value: Int) {
        val call = webApi!!.editLeadWithDocumentUpload(multipart, param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(EditReferralWithDocumentUploadCallback(responseHandler, value))
    }

    /**
     * The callback takes no arguments, so no handler is told of the upload's outcome from this
     * method.
     */
    fun editProfileWithDocumentUpload(webApi: WebApi?, multipart: MultipartBody.Part, param: HashMap<String, String>) {
        val call = webApi!!.editProfileWithDocumentUpload(multipart, param, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(EditProfileWithDocumentUploadCallback())
    }

    /**
     * verificationType 0 sends a new code; any other value, for example 1, resends. Unlike most
     * calls here, no Authorization value is passed.
     */
    fun phoneNumberVerification(webApi: WebApi?, params: HashMap<String, String>, mCreateAccountPresenter: IWebServiceJSONResponse, verificationType: Int) {
        val call: Call<VerificationResponse> = if (verificationType == 0) {
            webApi!!.sendVerificationCode(params)
        } else {
            webApi!!.reSendVerificationCode(params)
        }
        call.enqueue(PhoneNumberVerificationCallback(mCreateAccountPresenter))
    }

    /**
     * Builds its own params. For example, true sends only company_id and a device type of
     * "Android" to getProductTierListShow, while false also adds the stored user_id and calls
     * getProductTierList.
     */
    fun getProductListWithTierLevel(webApi: WebApi?, isProductListShow: Boolean, dashBoardPresenter: IWebserviceResponse) {
        val call: Call<ReferralProductModel> = if (isProductListShow) {
            val tierParams = HashMap<String, String>()
            // The company id is read under the key held by WebKeys.DesignAPIKeys.COMPANY_ID, but
            // stored into the map under the literal "company_id".
            tierParams["company_id"] = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            tierParams[WebKeys.LoginAPIKeys.DEVICETYPE.key] = "Android"
            webApi!!.getProductTierListShow(tierParams, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            val tierParams = HashMap<String, String>()
            tierParams["company_id"] = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            tierParams["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            tierParams[WebKeys.LoginAPIKeys.DEVICETYPE.key] = "Android"
            webApi!!.getProductTierList(tierParams, AdvocatePreference.getStringValue("Authorization", "")!!)
        }
        call.enqueue(GetProductListWithTierLevelCallback(dashBoardPresenter))
    }

    /**
     * The map here is the request body for getReSellerCompanyDetails, despite being named
     * companyCode.
     */
    fun getReSellerCompanyCodeAndLocationDesign(webApi: WebApi, companyCode: HashMap<String, String>, companyCodePresenter: CompanyCodePresenter) {
        val call = webApi.getReSellerCompanyDetails(companyCode, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetReSellerCompanyCodeAndLocationDesignCallback(companyCodePresenter))
    }

    /**
     * The company id comes from preferences rather than from the caller; type is forwarded to the
     * callback.
     */
    fun getRatingSettings(webApi: WebApi, type: Int, mRatingViewPresenter: RatingViewPresenter) {
        val call = webApi.getCompanyRatingSettings(AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!,
                AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetRatingSettingsCallback(mRatingViewPresenter, type))
    }

    /**
     * isRatingId true calls updatedCompanyReview, and false calls saveCompanyReview. Both report
     * to the same SaveCompanyReviewCallback with type.
     */
    fun saveCompanyReview(webApi: WebApi, type: Int, params: HashMap<String, String>, mRatingViewPresenter: RatingViewPresenter, isRatingId: Boolean) {
        val call: Call<SaveCompanyReviewResponse> = if (isRatingId) {
            webApi.updatedCompanyReview(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        } else {
            webApi.saveCompanyReview(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        }
        call.enqueue(SaveCompanyReviewCallback(mRatingViewPresenter, type))
    }

    /**
     * Sends the review-site click params; MonitoringPresenter and type go to the callback.
     */
    fun clickToReviewSiteCall(webApi: WebApi, type: Int, params: HashMap<String, String>, mMonitoringPresenter: MonitoringPresenter) {
        val call = webApi.clickToReviewSite(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(ClickToReviewSiteCallCallback(mMonitoringPresenter, type))
    }

    /**
     * Fetches deletion details before a request; advocateDelete sends the actual request through a
     * separate callback class.
     */
    fun advocateDeletionDetails(webApi: WebApi, type: Int, params: HashMap<String, String>, mAccountDeletionPresenter: AccountDeletionPresenter) {
        val call = webApi.getAdvocateDeletionDetails(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(AdvocateDeletionDetailsCallback(mAccountDeletionPresenter, type))
    }

    /**
     * Submits the deletion request with the given params and reports to the same
     * AccountDeletionPresenter.
     */
    fun advocateDelete(webApi: WebApi, type: Int, params: HashMap<String, String>, mAccountDeletionPresenter: AccountDeletionPresenter) {
        val call = webApi.advocateDeletionRequest(params, AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(AdvocateDeleteCallback(mAccountDeletionPresenter, type))
    }

    /**
     * Subject list is keyed by the stored company id; the presenter and type are passed to the
     * callback.
     */
    fun getContactSubjects(webApi: WebApi, type: Int, mContactUsPresenter: ContactUsPresenter) {
        val call = webApi.getContactSubjects(
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!,
                AdvocatePreference.getStringValue("Authorization", "")!!)
        call.enqueue(GetContactSubjectsCallback(mContactUsPresenter, type))
    }

}
