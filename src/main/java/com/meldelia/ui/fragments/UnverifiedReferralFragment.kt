/*
 * Shows one stage of the user's referral history, chosen by the "flow" argument: "1" unverified,
 * "2" working, "3" verified, "4" sold and "5" closed. onCreateView reads preferences, fills the
 * earned-amount header for flows 3 and 4 from saved totals, colours the header and starts
 * getLeadHistory, which runs again on every resume. A successful response overwrites the five
 * shared lists in WebKeys and the saved totals, refreshes the header amount, then hands the
 * matching list to setAdapter. Retry lets the connectivity check re-run the fetch.
 */
package com.meldelia.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebserviceResponse
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.LeadHistory
import com.meldelia.model.ReferralDetails
import com.meldelia.ui.leadsdetails.ReferralHistoryAdapter
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper

class UnverifiedReferralFragment : Fragment(),InternetConnection {
     lateinit var llLayoutView:View
    /**
     * Stage code copied from the "flow" argument in onCreateView and compared as a string in both
     * the header setup and the response handler.
     */
    var flagValue = ""
    companion object {
        /**
         * Factory method that creates a new instance of this fragment.
         * @return A new instance of fragment UnverifiedReferralFragment.
         */
        fun newInstance(): UnverifiedReferralFragment = UnverifiedReferralFragment()

    }

    /**
     * Called back through InternetConnection with the request code given to isInternetConnected;
     * getLeadHistory passes 0, so only that code re-runs the fetch.
     */
    override fun Retry(pos: Int) {
        if (pos==0){
            this.getLeadHistory()
        }
    }

    /**
     * Built in onCreateView, which must run before getLeadHistory shows or hides it.
     */
    lateinit var mCustomLoadingDialog:LoadingDialog
    /**
     * When this is "1" and AppConstants.isIonSolarApp() is true, amounts are shown as $0.00 and
     * list prices are hidden for flows 3 and 4.
     */
    private lateinit var advocateSalesRep: String


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {

        advocateSalesRep = AdvocatePreference.getStringValue("advocate_salesrep", "")!!
        mCustomLoadingDialog= LoadingDialog(activity!!)
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.fragment_unverified_referral, container, false)
        // The caller must put a "flow" string into the arguments; newInstance sets none, and
        // without it the !! throws.
        flagValue = arguments?.getString("flow")!!
        Log.e("value: ",flagValue)

        if(flagValue =="3") {
            view.findViewById<LinearLayout>(R.id.ll_bottom_verified_sold_amount).visibility = View.VISIBLE
            if( advocateSalesRep == "1" && AppConstants.isIonSolarApp()){
                view.findViewById<TextView>(R.id.tv_unverified_earned_amount).text = "\$0.00"
            }else{
                view.findViewById<TextView>(R.id.tv_unverified_earned_amount).text = "\$" + String.format("%.2f", AdvocatePreference.getStringValue("verifiedTotal","0")!!.toDouble())
            }

        }else if(flagValue=="4"){
            view.findViewById<LinearLayout>(R.id.ll_bottom_verified_sold_amount).visibility = View.VISIBLE
            if(advocateSalesRep == "1" && AppConstants.isIonSolarApp()){
                view.findViewById<TextView>(R.id.tv_unverified_earned_amount).text = "\$0.00"
            }else{
                view.findViewById<TextView>(R.id.tv_unverified_earned_amount).text = "\$" + String.format("%.2f", AdvocatePreference.getStringValue("soldTotal","0")!!.toDouble())
            }
        }
        // Header colours come from design values stored under WebKeys.GetDesignAPIKeys keys, each
        // defaulting to an empty string.
        ComponentColor.setBackgroundColor(view.findViewById<TextView>(R.id.tv_unverified_earned_title), AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!)

        ComponentColor.setBackgroundColor(view.findViewById<TextView>(R.id.tv_unverified_earned_amount), AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!)

        ComponentColor.setTextColor(view.findViewById<TextView>(R.id.tv_unverified_earned_amount), AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)

        ComponentColor.setTextColor(view.findViewById<TextView>(R.id.tv_unverified_earned_title), AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!)

        // Starts the first fetch. onResume also calls getLeadHistory, so the fetch runs again
        // every time the fragment comes back to the foreground.
        getLeadHistory()

        return view
    }

    override fun onResume() {
        super.onResume()
        getLeadHistory()
    }
    /**
     * Called from the response callback, which may arrive after the view is gone. In that case it
     * returns without doing anything.
     */
    private fun setAdapter(referralDetailsList: List<ReferralDetails>, isShowPrice: Boolean) {
        if (view == null) return
        // An empty list hides the RecyclerView and shows the error layout with the no_leads text.
        // Otherwise the error layout is hidden and the list is shown.
        if (referralDetailsList.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rv_unverified_referral_list).visibility =
                View.GONE
            val errorLayout = requireView().findViewById<View>(R.id.il_no_referral_error_message)

            AppConstants.setErrorLayoutVisible(errorLayout, resources.getString(R.string.no_leads))

        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_unverified_referral_list).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.il_no_referral_error_message).visibility =
                View.GONE
            // A new layout manager and adapter replace the old ones on every call, so each fetch
            // fully redraws the list.
            requireView().findViewById<RecyclerView>(R.id.rv_unverified_referral_list).layoutManager =
                LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rv_unverified_referral_list).adapter =
                ReferralHistoryAdapter(referralDetailsList)
            (requireView().findViewById<RecyclerView>(R.id.rv_unverified_referral_list).adapter as ReferralHistoryAdapter).setPriceFlag(
                isShowPrice
            )

        }
    }

    //Get Referral History
    private fun getLeadHistory(){
        // The fetch starts only when the connectivity check passes. This fragment and code 0 are
        // passed so a later Retry(0) can repeat it; otherwise nothing loads.
        if (AppConstants.isInternetConnected(activity!!,this, activity!!.findViewById(android.R.id.content),0)){
            mCustomLoadingDialog.setDialogTitle("Getting Referral History...")
            mCustomLoadingDialog.show()
            val api = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
            val map: HashMap<String, String> = HashMap()
            // Request parameters: mlm is fixed at "0" and user_id comes from the saved preference,
            // which the !! requires to be non-null.
            map["mlm"] = "0"
            map["user_id"] = AdvocatePreference.getStringValue(
                "user_id", ""
            )!!
            WebCalls().getReferralHistory(
                api,
                map,
                object : IWebserviceResponse {
                    override fun onSuccessResponse(body: Any?) {
                        // The cast throws if the web call hands back anything other than
                        // LeadHistory.
                        val leadHistory = body as LeadHistory
                        // Only success "1" changes state. Any other value leaves the lists and
                        // totals as they were and just hides the dialog.
                        if (leadHistory.success == "1") {
                            WebKeys.unverifiedReferralList = emptyList()
                            WebKeys.verifiedReferralList = emptyList()
                            WebKeys.soldReferralList = emptyList()
                            WebKeys.closedReferralList = emptyList()
                            WebKeys.workingReferralList = emptyList()

                            // WebKeys holds these lists as shared state, and each successful fetch
                            // replaces all five lists whichever flow this fragment shows.
                            WebKeys.unverifiedReferralList = leadHistory.result.unverified
                            WebKeys.verifiedReferralList = leadHistory.result.verified
                            WebKeys.soldReferralList = leadHistory.result.sold
                            WebKeys.closedReferralList = leadHistory.result.closed
                            WebKeys.workingReferralList = leadHistory.result.working
                            // The totals are saved so the next onCreateView can show them before
                            // its own fetch returns.
                            AdvocatePreference.saveStringValue("verifiedTotal", leadHistory.result.verifiedTotal)
                            AdvocatePreference.saveStringValue("soldTotal", leadHistory.result.soldTotal)
                            // The view can be null if the response arrives after the view is
                            // destroyed. The amount is left unchanged in that case, and also for
                            // the sales-rep-in-that-app case, which keeps $0.00.
                            val amountView = this@UnverifiedReferralFragment.view?.findViewById<TextView>(R.id.tv_unverified_earned_amount)
                            if (amountView != null && !(advocateSalesRep == "1" && AppConstants.isIonSolarApp())) {
                                if (flagValue == "3") {
                                    amountView.text = "\$" + String.format("%.2f", AdvocatePreference.getStringValue("verifiedTotal","0")!!.toDouble())
                                } else if (flagValue == "4") {
                                    amountView.text = "\$" + String.format("%.2f", AdvocatePreference.getStringValue("soldTotal","0")!!.toDouble())
                                }
                            }
                            // Chooses the list for this stage. Flows 1 and 2 never show prices, 3
                            // and 4 show them unless the sales-rep rule applies, and 5 always
                            // does. Any other flow value loads no list.
                            when (flagValue) {
                                "1" -> setAdapter(
                                    WebKeys.unverifiedReferralList,
                                    false
                                )
                                "2" -> setAdapter(
                                    WebKeys.workingReferralList,
                                    false
                                )
                                "3" -> if(advocateSalesRep == "1" && AppConstants.isIonSolarApp()){
                                    setAdapter(
                                        WebKeys.verifiedReferralList,
                                        false
                                    )
                                }else{
                                    setAdapter(
                                        WebKeys.verifiedReferralList,
                                        true
                                    )
                                }
                                "4" -> if(advocateSalesRep == "1" && AppConstants.isIonSolarApp()){
                                    setAdapter(
                                        WebKeys.soldReferralList,
                                        false
                                    )
                                }else{
                                    setAdapter(
                                        WebKeys.soldReferralList,
                                        true
                                    )
                                }
                                "5" -> setAdapter(
                                    WebKeys.closedReferralList,
                                    true
                                )
                            }
                        }
                        // Runs whether or not success was "1", so the dialog closes after every
                        // successful response.
                        mCustomLoadingDialog.hide()
                    }

                    override fun onFailureResponse(errorMessage: String) {
                        // The server's error message is shown as a long toast before the dialog is
                        // hidden.
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
                            .show()
                        mCustomLoadingDialog.hide()
                    }
                })
        }

    }

}
