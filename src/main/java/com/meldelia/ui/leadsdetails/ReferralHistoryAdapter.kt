/*
 * Lists a user's referred leads and opens AddLeadActivity in edit mode when a row is tapped. The
 * list and the "advocate_salesrep" preference are read once, in the list constructor. setPriceFlag
 * controls whether amounts are shown when rows are bound. A tap passes the chosen lead to the next
 * screen through the shared WebKeys fields, not through the Intent.
 */
package com.meldelia.ui.leadsdetails

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.ReferralDetails
import com.meldelia.utils.AppConstants
import com.meldelia.web.WebKeys

class ReferralHistoryAdapter : RecyclerView.Adapter<ReferralHistoryAdapter.ReferralView> {

    /**
     * Only the list constructor sets this, so an adapter made with the empty constructor throws on
     * getItemCount.
     */
    private lateinit var leadHistoryList: List<ReferralDetails>
    private var isAmountBoolean: Boolean = false
    private var isShowReferredByAdvocate: String = ""

    constructor()

    constructor(list: List<ReferralDetails>) : this() {
        leadHistoryList = list
        // This is read only at construction, so a later change to the preference needs a new
        // adapter. The `!!` throws if the lookup returns null.
        isShowReferredByAdvocate = AdvocatePreference.getStringValue("advocate_salesrep", "")!!
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferralView {
        return ReferralView(LayoutInflater.from(parent.context).inflate(R.layout.item_list_lead_details, parent, false))
    }

    override fun getItemCount(): Int {
        return leadHistoryList.size
    }

    override fun onBindViewHolder(holder: ReferralView, position: Int) {
        if (position % 2 == 0) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.ll_referral_details).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.odd_item_color))

        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.ll_referral_details).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.even_item_color))
        }
        // The flag is read at bind time, so setPriceFlag affects only rows bound after the call.
        if (isAmountBoolean) {
            holder.itemView.findViewById<TextView>(R.id.tv_lead_earned_amount).visibility = View.VISIBLE

        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_lead_earned_amount).visibility = View.GONE
        }
        holder.itemView.findViewById<TextView>(R.id.tv_lead_earned_amount).text = leadHistoryList[position].amt
        holder.itemView.findViewById<TextView>(R.id.tv_lead_name).text = leadHistoryList[position].firstname + " " + leadHistoryList[position].lastname
        holder.itemView.findViewById<TextView>(R.id.tv_lead_date).text = leadHistoryList[position].date
        // The click sets the global ACTION and selectedLead first, because AddLeadActivity gets
        // the lead from WebKeys, not from the Intent. The position is the one captured when the
        // row was bound.
        holder.itemView.setOnClickListener {
            WebKeys.ACTION = "EDIT_LEAD"
            WebKeys.selectedLead = leadHistoryList[position]
            holder.itemView.context.startActivity(Intent(holder.itemView.context, AddLeadActivity::class.java))
        }

        // The "Referred by" line needs both the preference value "1" and isIonSolarApp. Inside
        // this branch the flag is already "1", so the text is always set.
        if (isShowReferredByAdvocate == "1" && AppConstants.isIonSolarApp()) {
            holder.itemView.findViewById<TextView>(R.id.tv_lead_referred_by).visibility = View.VISIBLE
            if (leadHistoryList[position].adv_full_name.isNotBlank() || isShowReferredByAdvocate == "1") {
                holder.itemView.findViewById<TextView>(R.id.tv_lead_referred_by).text = "Referred by: ${checkReferralAddedBySelf(leadHistoryList[position])}"
            }

        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_lead_referred_by).visibility = View.GONE
        }
    }

    /**
     * If the stored user_id equals the lead's affiliate_id, the line reads "Referred by: Self".
     * Otherwise it shows adv_full_name.
     */
    private fun checkReferralAddedBySelf(referralDetails: ReferralDetails): String? {
        if (AdvocatePreference.getStringValue("user_id", "") == referralDetails.affiliate_id) {
            return "Self"
        }
        return referralDetails.adv_full_name
    }


    class ReferralView(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setPriceFlag(isAllowed: Boolean) {
        /**
         * Only the stored flag changes here, and no redraw is requested.
         */
        isAmountBoolean = isAllowed
    }
}
