/*
 * Fetches the user's share permissions and links, and the amount details, through WebCalls with
 * this object as the response handler; each request carries a type code that onSuccessResponse
 * uses to route the body. Type 1 stores links and permissions through AppConstants, tells the view
 * to show share options, then hands it only the allowed channels; type 2 forwards the body
 * unchanged. Every success or failure hides the loading dialog, even when isShowLoader kept it
 * from being shown.
 */
package com.meldelia.ui.share

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.SharePermissionModel
import com.meldelia.model.SharePermissionResult
import com.meldelia.model.SharingList
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

/**
 * Share options of the user (getSharingPermission) and the user's network figures (getAmountDetails).
 * isShowLoader: show the loading dialog while the share options are asked for.
 */
class SharePresenter(
    var mShareView: ShareView,
    var mLoadingDialog: LoadingDialog,
    var isShowLoader: Boolean = false
) : IWebResponse {

    /**
     * Built once per presenter from the shared Retrofit instance and passed to every WebCalls
     * request.
     */
    val webApi: WebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)

    // type: 1 = share permissions and links, 2 = amount details
    override fun onSuccessResponse(body: Any, type: Int) {
        mLoadingDialog.hide()
        when (type) {
            1 -> {
                val sharePermissionModel = body as SharePermissionModel
                // The server reports success as the string "1"; any other value sends its message
                // to the view instead.
                if (sharePermissionModel.success == "1") {
                    // Links and permissions are stored before either view callback runs.
                    AppConstants.saveLinksAndPermissions(
                        sharePermissionModel.result.sharing_links,
                        sharePermissionModel.result.sharing_permission
                    )
                    mShareView.onShowShareOptions()
                    mShareView.onShareAdapter(getShareList(sharePermissionModel.result))
                } else {
                    mShareView.onErrorMessage(sharePermissionModel.message)
                }
            }
            // Amount details reach the view as the raw body; a type other than 1 or 2 only hides
            // the dialog.
            2 -> mShareView.onShareInformation(body)
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        mLoadingDialog.hide()
        mShareView.onErrorMessage(errorMessage)
    }

    fun getSharePermissionList(params: HashMap<String, String>) {
        if (isShowLoader) {
            mLoadingDialog.setDialogTitle("Getting Share Options...")
            mLoadingDialog.show()
        }
        WebCalls().getSharePermission(webApi, params, this, 1)
    }

    fun getUserAmountDetails() {
        val params = HashMap<String, String>()
        // user_id and the company id are read from preferences at call time, so they follow the
        // current login.
        params["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
        params[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        WebCalls().getUserAmountDetails(webApi, params, this, 2)
    }

    /**
     * The share options the user is allowed, with their links
     */
    private fun getShareList(result: SharePermissionResult): ArrayList<SharingList> {
        val list = ArrayList<SharingList>()
        val permission = result.sharing_permission
        val links = result.sharing_links
        // Each flag must be exactly the string "true", and channels are added in fixed order
        // Facebook, Twitter, Email, WhatsApp, SMS, Nextdoor; e.g. only email and sms set to "true"
        // gives a two-item list, Email then SMS.
        if (permission.facebook == "true")
            list.add(SharingList(links.facebook_link, permission.facebook, "Facebook", R.drawable.ic_share_facebook))
        if (permission.twitter == "true")
            list.add(SharingList(links.twitter_link, permission.twitter, "Twitter", R.drawable.ic_share_twitter))
        if (permission.email == "true")
            list.add(SharingList(links.email_link, permission.email, "Email", R.drawable.ic_share_email))
        if (permission.whatsapp == "true")
            list.add(SharingList(links.whatsapp_link, permission.whatsapp, "WhatsApp", R.drawable.ic_share_whatsapp))
        if (permission.sms == "true")
            list.add(SharingList(links.sms_link, permission.sms, "SMS", R.drawable.ic_share_message))
        if (permission.nextdoor == "true")
            list.add(SharingList(links.nextdoor_link, permission.nextdoor, "Nextdoor", R.drawable.ic_share_nextdoor))
        return list
    }
}
