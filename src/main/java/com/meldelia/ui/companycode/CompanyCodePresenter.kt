package com.meldelia.ui.companycode

import android.util.Base64
import android.util.Log
import com.meldelia.application.AdvocateApp
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.model.ReSellerCompanyModel
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.gson.Gson
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.util.Date
import kotlin.text.Charsets

class CompanyCodePresenter(
    var companyCodeView: CompanyCodeView,
    var mCustomDialog: LoadingDialog?,
    var isShowLoading: Boolean,
    var isShowingLoaderTitle: Boolean,
    var appType: String
) : IWebserviceResponse {

    private val logTag = CompanyCodePresenter::class.java.simpleName
    /**
     * This is set just before each request. A response is parsed by whatever value it holds when
     * the response arrives: 0 for company design, 1 for the dealer list.
     */
    private var responseType:  Int = 0

    override fun onSuccessResponse(response: Any?) {
        var jsonObject: JSONObject
        when (responseType) {
            0 -> {
                // The response is turned back into JSON through Gson so its keys can be walked
                // without a fixed model.
                jsonObject = JSONObject(Gson().toJson(response))
                if (jsonObject.getString("success") == "0") {
                    companyCodeView.onErrorMessage(jsonObject.getString("message"))
                } else {
                    val mResultObj = jsonObject.getJSONObject("result")
                    val count = mResultObj.length()
                    // Every result field except company_id, company_code and companyData is saved
                    // as a string preference under its own name. Nested values are saved as their
                    // JSON text.
                    for (i in 0 until count) {
                        if (mResultObj.names()!!.getString(i) != "company_id" && mResultObj.names()!!.getString(i) != "company_code" && mResultObj.names()!!.getString(i) != "companyData") {
                            AdvocatePreference.saveStringValue(mResultObj.names()!!.get(i).toString(), mResultObj.get(mResultObj.names()!!.get(i).toString()).toString())
                        }
                    }
                    val mCompanyData = mResultObj.getJSONObject("companyData")
                    val mCompanyCount = mCompanyData.length()
                    // companyData fields are saved the same way, minus email, address and phone.
                    // They are saved after the result fields, so a shared key takes the
                    // companyData value.
                    for (j in 0 until mCompanyCount) {
                        if (mCompanyData.names()!!.getString(j) != "email" && mCompanyData.names()!!.getString(j) != "address" && mCompanyData.names()!!.getString(j) != "phone") {
                            AdvocatePreference.saveStringValue(mCompanyData.names()!!.get(j).toString(), mCompanyData.get(mCompanyData.names()!!.get(j).toString()).toString())
                        }
                    }
                    companyCodeView.setCompanyCodeData()
                }
            }
            1 -> {
                val reSellerModel = response as ReSellerCompanyModel
                if (reSellerModel.success == "1") companyCodeView.setReSellerDesign(reSellerModel.result.design, reSellerModel.result.companies)
                else companyCodeView.onErrorMessage(reSellerModel.message)
            }
        }
        // The loader is hidden only after the view callbacks have run.
        if (isShowLoading) mCustomDialog?.hide()
    }

    override fun onFailureResponse(errorMessage: String) {
        if (isShowLoading) mCustomDialog?.hide()
        companyCodeView.onErrorMessage(errorMessage)
    }

    /**
     * When isSplashScreen is false, the design is fetched directly. Otherwise a stale cache
     * refreshes remote config first. A fresh cache fetches only when isNewCompanyCode is true, and
     * otherwise skips.
     */
    fun getFireBaseSetting(companyCode: String, isSplashScreen: Boolean = true, isNewCompanyCode: Boolean = false, isReSellerCompany: Boolean = false) {
        if (isSplashScreen) {
            Log.e("CompanyCodePresenter", "is Company Code Screen $companyCode")
            val isFbCacheData = checkFBCacheStatus(getLongValueAndParse())
            if (isFbCacheData) {
                if (isShowLoading) {
                    mCustomDialog?.setDialogTitle("Loading...")
                    mCustomDialog?.show()
                }
                callFireBaseRemoteConfig(companyCode, isReSellerCompany)
            } else {
                if (isNewCompanyCode) {
                    if (isReSellerCompany) getSellerCompanyLocation()
                    else getCompanyCodeDesignDetails(companyCode)
                } else companyCodeView.onPassSkipCompanyCode()
            }
        } else {
            Log.e("CompanyCodePresenter", "is Splash Screen $companyCode")
            getCompanyCodeDesignDetails(companyCode)
        }
    }

    private fun callFireBaseRemoteConfig(companyCode: String, reSellerCompany: Boolean) {
        AdvocateApp.mFireBaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val updated = task.result
                Log.e(logTag, "Config params updated: $updated")
                // The time is saved as decimal milliseconds text, which getLongValueAndParse reads
                // back.
                AdvocatePreference.saveStringValue("last_cached_data", "" + System.currentTimeMillis())
                AdvocatePreference.saveBooleanValue("firebase_setting", true)
                // The credentials are joined as "email:password" and encoded in Base64 as an HTTP
                // Basic value. For example, "u:p" is stored as "Basic dTpw".
                val emailAndPassword = AdvocateApp.mFireBaseRemoteConfig.getString("email") + ":" + AdvocateApp.mFireBaseRemoteConfig.getString("password")
                AdvocatePreference.saveStringValue("Authorization", "Basic " + encodeAuth(emailAndPassword))
                if (isShowLoading) mCustomDialog?.hide()
                if (reSellerCompany) getSellerCompanyLocation()
                else getCompanyCodeDesignDetails(companyCode)
            } else {
                if (isShowLoading) mCustomDialog?.hide()
                Log.e(logTag, "Config params updated: false")
                companyCodeView.onErrorMessage(task.exception?.message ?: "Unable to load app settings")
            }
        }
    }

    /**
     * This returns an empty string if encoding throws.
     */
    private fun encodeAuth(meBase64: String): String {
        var encodedData: String = ""
        val data: ByteArray?
        try {
            data = meBase64.toByteArray(Charsets.UTF_8)
            encodedData = Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: Throwable) {
        }
        return encodedData
    }

    private fun getCompanyCodeDesignDetails(mCompanyCode: String) {
        responseType = 0
        // With isShowingLoaderTitle set, the loader title shows the stored NAME_IN_APP value;
        // otherwise a generic text.
        val message = if (!isShowingLoaderTitle) "Getting Company Information..."
        else "Getting ${AdvocatePreference.getStringValue(WebKeys.NAME_IN_APP, "")} Information..."
        if (isShowLoading) {
            mCustomDialog?.setDialogTitle(message)
            mCustomDialog?.show()
        }
        val mRetrofitAPI = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mCalls = WebCalls()
        mCalls.getCompanyDesign(mRetrofitAPI, mCompanyCode, this, appType)
    }

    /**
     * Returns true, meaning remote config must be refetched, when no time is stored (0), on any
     * exception, or once at least 3 whole hours have passed. Integer division makes 2h59m count as
     * 2, which is still fresh.
     */
    private fun checkFBCacheStatus(mMillis: Long): Boolean {
        var isDateAfter5mins = true
        if (mMillis != 0L) {
            // current date and saved date diff
            try {
                val timeCal = System.currentTimeMillis()
                val dateCal = Date(timeCal)
                val requiredDate = Date(mMillis)
                val diffInMillisec = dateCal.time - requiredDate.time
                val days = diffInMillisec
                val diffInHours = days / (1000 * 60 * 60)
                val remainHours = diffInHours
                Log.e(logTag, "checkFBCacheStatus: $remainHours")
                isDateAfter5mins = if (remainHours > 2) true else false
            } catch (ex: Exception) {
                isDateAfter5mins = true
                ex.printStackTrace()
            }
        }
        return isDateAfter5mins
    }

    /**
     * A missing or non-numeric stored value gives 0, which is treated as never cached.
     */
    private fun getLongValueAndParse(): Long {
        val mDateStr = AdvocatePreference.getStringValue("last_cached_data", "")
        val value: Long
        try {
            value = mDateStr!!.toLong()
        } catch (e: Exception) {
            return 0
        }
        return value
    }

    private fun getSellerCompanyLocation() {
        responseType = 1
        if (isShowLoading) {
            mCustomDialog?.setDialogTitle("Loading...")
            mCustomDialog?.show()
        }
        val mRetrofitAPI = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mParams = HashMap<String, String>()
        mParams["resellerAppName"] = AdvocateApp.getReSellerAppType
        val mCalls = WebCalls()
        mCalls.getReSellerCompanyCodeAndLocationDesign(mRetrofitAPI, mParams, this)
    }
}
