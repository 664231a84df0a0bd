package com.meldelia.ui.dashborad

import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.BonusModel
import com.meldelia.model.CommonResponse
import com.meldelia.model.LeftMenuModel
import com.meldelia.model.NotificationModel
import com.meldelia.model.NotificationResult
import com.meldelia.model.TwilioAccessTokenModel
import com.meldelia.ui.notifications.NotificationAdapter
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Acts as the IWebResponse callback for every request it starts, and each request method passes a
 * fixed type code (1 notifications, 2 left menu, 3 read notification, 4 bonus, 5 chat token, 6
 * chart) that onSuccessResponse switches on to decode the body and route it to the view.
 */
class DashBoardPresenter(
    var mDasboardView: OnDashboardView,
    var mLoadingDialog: LoadingDialog
) : IWebResponse {
    /**
     * Shared Retrofit API instance used by every request method except getUserNotification, which
     * builds its own.
     */
    val webAp = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
    /**
     * Stays true until the first type 4 response is handled; until then, success responses of
     * other types leave the loading dialog open.
     */
    var firstLoad = true
    override fun onSuccessResponse(body: Any, type: Int) {
        when (type) {
            // The view gets the adapter plus a flag: 0 when the result list is empty, 1 when it
            // has items, so it can choose between an empty state and the list.
            1 -> {
                val userNotificationModel = body as NotificationModel
                if (userNotificationModel.success == "1") {
                    if (userNotificationModel.result.isEmpty()) {
                        mDasboardView.onNotificationView(
                            NotificationAdapter(userNotificationModel.result as ArrayList<NotificationResult>),
                            0
                        )
                    } else {
                        mDasboardView.onNotificationView(
                            NotificationAdapter(userNotificationModel.result as ArrayList<NotificationResult>),
                            1
                        )
                    }
                } else {
                    mDasboardView.onErrorMessage(userNotificationModel.message)
                }
            }
            // Left menu items reach the view only when success is "1"; otherwise the server
            // message is shown.
            2 -> {
                val leftMenuModel = body as LeftMenuModel
                if (leftMenuModel.success == "1") {
                    mDasboardView.onSetLeftMenu(leftMenuModel.result)
                } else {
                    mDasboardView.onErrorMessage(leftMenuModel.message)
                }
            }
            // On success the server's message is passed on as the read confirmation text.
            3 -> {
                val commonResponse = body as CommonResponse
                if (commonResponse.success == "1") {
                    mDasboardView.onReadNotification(commonResponse.message)
                } else {
                    mDasboardView.onErrorMessage(commonResponse.message)
                }
            }
            4 -> {
                // The body is serialised back to JSON with Gson and reparsed so its fields can be
                // read by name without a typed model.
                val serverResponse = JSONObject(Gson().toJson(body))
                if (serverResponse.getString("success") == "1") {
                    val userResult = serverResponse.getJSONObject("result")
                    // Either condition marks the user inactive: for example, user_is_active 1 with
                    // user_is_deleted 1 still goes to onUserInActive, and no preferences are
                    // written.
                    if (userResult.getInt("user_is_active") == 0 || userResult.getInt("user_is_deleted") == 1) {
                        mDasboardView.onUserInActive(userResult.getString("user_message"))
                    } else {
                        responseValidator(serverResponse)
                    }
                } else {
                    mDasboardView.onErrorMessage(serverResponse.getString("message"))
                }
                // Only the first bonus response hides the dialog here and clears the flag; after
                // that, the shared hide at the end of the method covers it.
                if (firstLoad) {
                    mLoadingDialog.hide()
                    firstLoad = false
                }
            }
            5 -> {
                val accessTokenModel = body as TwilioAccessTokenModel
                if (accessTokenModel.success == "1") {
                    mDasboardView.onTwilioChatClient(accessTokenModel.result.access_token)
                } else {
                    mDasboardView.onErrorMessage(accessTokenModel.message)
                }
            }
            6 -> {
                // Chart data is handed over as the body's toString text, without any parsing or
                // success check.
                mDasboardView.onChartData(body.toString())
            }
        }

        // Once firstLoad is false, every success response closes the dialog, including those from
        // requests that never opened it.
        if (!firstLoad) {
            mLoadingDialog.hide()
        }
    }


    /**
     * Copies each field of result into preferences as a string, skipping the seven nested keys,
     * and refreshes the link lists and sharing permissions from the BonusModel parsed from the
     * same JSON.
     */
    private fun responseValidator(serverResponse: JSONObject) {
        val bonusModel = Gson().fromJson(serverResponse.toString(), BonusModel::class.java)
        if (serverResponse.getString("success") == "1") {
            val result = serverResponse.getJSONObject("result")
            val dataObject = result
            // Iterates over result's top-level keys by index through names(); with an empty result
            // the loop body never runs.
            for (n in 0 until dataObject.length()) {
                if (dataObject.names()!!.getString(n) != "sharing_permission") {
                    if (dataObject.names()!!.getString(n) != "payment_options") {
                        if (dataObject.names()!!.getString(n) != "display_settings_app") {
                            if (dataObject.names()!!.getString(n) != "bonus") {
                                if (dataObject.names()!!.getString(n) != "Monlink_data") {
                                    if (dataObject.names()!!.getString(n) != "Ratlink_data") {
                                        if (dataObject.names()!!.getString(n) != "referalInfo") {
                                            // Values are stored with toString, so numbers and
                                            // booleans end up as their text form under the same
                                            // key name.
                                            AdvocatePreference.saveStringValue(
                                                dataObject.names()!!.getString(n),
                                                dataObject.get(
                                                    dataObject.names()!!.getString(
                                                        n
                                                    )
                                                ).toString()
                                            )
                                            // Called inside the innermost check, so the view
                                            // receives the same model once for each key that gets
                                            // stored, not once per response.
                                            mDasboardView.onBonusResponse(bonusModel)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // These steps run inside the loop, once per key of result, and each pass replaces
                // the WebKeys lists with the parsed monitoring and review link data.
                WebKeys.writeReviewItem = emptyList()
                WebKeys.monitoringItem = emptyList()
                WebKeys.monitoringItem = bonusModel.result.Monlink_data
                WebKeys.writeReviewItem = bonusModel.result.Ratlink_data
                // Passes null for the first argument, so only the sharing permissions from the
                // model are saved.
                AppConstants.saveLinksAndPermissions(null, bonusModel.result.sharing_permission)
            }
        } else {
            mDasboardView.onErrorMessage(serverResponse.getString("message"))
        }
    }

    /**
     * Failures hide the dialog regardless of firstLoad and surface the error text.
     */
    override fun onFailureResponse(errorMessage: String) {
        mLoadingDialog.hide()
        mDasboardView.onErrorMessage(errorMessage)
    }

    /**
     * Runs with no loading dialog; results arrive as type 1.
     */
    fun getUserNotification() {
        val webAp = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val webCalls = WebCalls()
        webCalls.getUserNotification(webAp, 1, this)
    }

    /**
     * Shows the dialog with the caller's title before requesting; type 2.
     */
    fun getLeftMenuList(leftMenuParams: HashMap<String, String>, title: String) {
        mLoadingDialog.setDialogTitle(title)
        mLoadingDialog.show()
        val webCalls = WebCalls()
        webCalls.getLeftSideMenu(webAp, leftMenuParams, 2, this)
    }

    /**
     * No dialog is shown; the argument order here puts the callback before the type code 3.
     */
    fun readNotification(params: HashMap<String, String>) {
        val webCalls = WebCalls()
        webCalls.sendReadNotification(webAp, params, this, 3)
    }

    fun getBonus(dialogTitle: String = "Loading...") {
        val headersMap = HashMap<String, String>()
        // Both headers are read from stored preferences, with "" as the fallback value.
        headersMap["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
        headersMap[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        mLoadingDialog.setDialogTitle(dialogTitle)
        mLoadingDialog.show()
        val webCalls = WebCalls()
        webCalls.getUserBouns(webAp, headersMap, this, 4)
    }

    /**
     * The dialog opens before the headers are built; the token comes back as type 5.
     */
    fun getTwilioChatAccessToken() {
        mLoadingDialog.setDialogTitle("Getting Verification Token...")
        mLoadingDialog.show()
        val headersMap = HashMap<String, String>()
        headersMap["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
        headersMap[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
        val webCalls = WebCalls()
        webCalls.getTwilioAccessToken(webAp, headersMap, this, 5)
    }

    /**
     * Dates default to empty strings, the company header is not sent, and the dialog opens only
     * when isLoaderActive is true; type 6.
     */
    fun getChartData(startDate: String = "", endDate: String = "", isLoaderActive: Boolean = false) {
        val headersMap = HashMap<String, String>()
        headersMap["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
        headersMap["start_date"] = startDate
        headersMap["end_date"] = endDate
        if (isLoaderActive) {
            mLoadingDialog.setDialogTitle("Loading...")
            mLoadingDialog.show()
        }
        val webCalls = WebCalls()
        webCalls.getChartData(webAp, headersMap, this, 6)
    }
}
