/*
 * Shows a user's bonus payment history. It fetches bonus records through a web call, then fills a
 * list and a total earned amount, and it colors two header views from stored design preferences.
 * The fetch runs from onCreateView, again on every onResume, and from Retry when the connectivity
 * check calls back with position 0. The loading dialog is built in onCreateView before the first
 * fetch, so every fetch path can show and hide it.
 */
package com.meldelia.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.BonusHistory
import com.meldelia.model.ExtraPayModel
import com.meldelia.ui.leadsdetails.BonusAmountAdapter
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

class BonusReferralFragment : Fragment(), InternetConnection {

    /**
     * Assigned in onCreateView before getBonusApiCall runs, because getBonusApiCall calls show on
     * it.
     */
    lateinit var mCustomDialog: LoadingDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mCustomDialog = LoadingDialog(activity!!)
        // The request starts before the view is inflated. If the success callback runs while view
        // is still null, it only hides the dialog.
        getBonusApiCall()
        val v = inflater.inflate(R.layout.fragment_bonus_referral, container, false)

        // Colors are read with an empty-string default, and the non-null assertion throws if
        // getStringValue returns null.
        ComponentColor.setBackgroundColor(v.findViewById<TextView>(R.id.tv_bonus_earned_title),
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!)
        ComponentColor.setBackgroundColor(v.findViewById<TextView>(R.id.tv_bonus_earned_amount),
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!)

        ComponentColor.setTextColor(v.findViewById(R.id.tv_bonus_earned_amount),
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)

        ComponentColor.setTextColor(v.findViewById(R.id.tv_bonus_earned_title),
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)

        return v
    }

    private fun getBonusApiCall() {
        // The final 0 is the position that Retry checks, so a retry runs this fetch again. With no
        // connection, no dialog is shown and no request is made.
        if (AppConstants.isInternetConnected(activity!!, this, activity!!.findViewById(android.R.id.content), 0)) {
            mCustomDialog.setDialogTitle("Getting Payment History...")
            mCustomDialog.show()
            val webInstance: WebApi = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
            val mWebCalls = WebCalls()
            mWebCalls.getBonusdetails(webInstance, AdvocatePreference.getStringValue("user_id", "")!!, object : IWebserviceResponse {
                override fun onSuccessResponse(body: Any?) {
                    // Handles a response that arrives when the fragment has no view, whether not
                    // yet created or already destroyed.
                    if (view == null) {
                        mCustomDialog.hide()
                        return
                    }
                    // Any body that is not an ExtraPayModel throws ClassCastException here.
                    val extraPayModel = (body as ExtraPayModel)
                    if (extraPayModel.BonusHistory.isEmpty()) {
                        // Parsing "00" gives 0.0, which formats as "$0.00".
                        view!!.findViewById<TextView>(R.id.tv_bonus_earned_amount).text = "$" + String.format("%.2f", "00".toDouble())
                        view!!.findViewById<RecyclerView>(R.id.rv_bonus_referral_list).visibility = View.GONE
                        AppConstants.setErrorLayoutVisible(view!!.findViewById(R.id.il_no_bonus_referral_error_message), "No transaction found")
                    } else {
                        view!!.findViewById<View>(R.id.il_no_bonus_referral_error_message).visibility = View.GONE
                        view!!.findViewById<RecyclerView>(R.id.rv_bonus_referral_list).visibility = View.VISIBLE
                        // The layout manager and adapter are replaced on each successful fetch,
                        // including each resume.
                        view!!.findViewById<RecyclerView>(R.id.rv_bonus_referral_list).layoutManager = LinearLayoutManager(context)
                        view!!.findViewById<RecyclerView>(R.id.rv_bonus_referral_list).adapter = BonusAmountAdapter(extraPayModel.BonusHistory)
                        view!!.findViewById<TextView>(R.id.tv_bonus_earned_amount).text = "$" + getBonusAmount(extraPayModel.BonusHistory)
                    }
                    mCustomDialog.hide()
                }

                override fun onFailureResponse(errorMessage: String) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    mCustomDialog.hide()
                }

            })

        }
    }

    private fun getBonusAmount(bonusHistory: List<BonusHistory>): String {
        // Sums every record's amount. For example, amounts 10 and 5 give "15.00". String.format
        // uses the default locale, so the decimal separator can be a comma.
        return String.format("%.2f", bonusHistory.map { it.amount }.sum().toDouble())
    }


    /**
     * Also runs right after the first onCreateView, so the first display issues two requests.
     */
    override fun onResume() {
        super.onResume()
        getBonusApiCall()

    }


    companion object {
        fun newInstance(): BonusReferralFragment {
            return BonusReferralFragment()
        }
    }

    /**
     * Called back through InternetConnection, and only position 0 triggers a new fetch.
     */
    override fun Retry(pos: Int) {
        if (pos == 0) {
            getBonusApiCall()
        }
    }
}
