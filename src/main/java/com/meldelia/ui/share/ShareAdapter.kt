/*
 * Binds a list of share targets into RecyclerView rows and turns taps into a share message that is
 * passed to OnShareOption.onShareClick together with the tapped SharingList. A constructor flag
 * picks a grid or list layout for every row. Each message is built from strings stored in
 * AdvocatePreference: an optional preset text joined to a link with WebKeys.twoSplitLine, or the
 * link alone when that text is empty or the literal "null". In list mode, which action labels
 * appear depends on isShowNames, the stored "refer_your_code" value and two switches stored as
 * "true"/"false"; in grid mode those labels are hidden and a tap on the row does the sharing
 * instead.
 */
package com.meldelia.ui.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.OnShareOption
import com.meldelia.model.SharingList
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.ShareFeature
import com.meldelia.web.WebKeys

import java.util.ArrayList

/**
 * isShowNames and isGridViewShow are only compared with 1, so any other value counts as off;
 * isAffiliateCode matters only in grid mode.
 */
class ShareAdapter(
    val list: ArrayList<SharingList>,
    private val onShareOption: OnShareOption,
    val isShowNames: Int,
    val isGridViewShow: Int = 0,
    val isAffiliateCode: Boolean = false
) : RecyclerView.Adapter<AdvocateViewHolder>() {

    /**
     * viewType 1 comes from getItemViewType when grid mode is on; onBindViewHolder looks up the
     * same view ids in both layouts and uses the results directly, so both layouts need to contain
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return if (viewType == 1) {
            AdvocateViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_list_grid_view_share_referral, parent,
                    false
                )
            )
        } else {
            AdvocateViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_list_share_layout, parent,
                    false
                )
            )
        }
    }

    /**
     * The type depends only on the adapter-wide flag, never on position, so a list shows either
     * all grid rows or all list rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isGridViewShow == 1) {
            1
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.iv_share_logo).setImageResource(
            list[position].shareLogo
        )
        holder.itemView.findViewById<TextView>(R.id.tv_share_name).text = list[position].sharingName

        // In grid mode all three action labels are hidden and the row click listener below does
        // the sharing.
        if (isGridViewShow == 1) {
            holder.itemView.findViewById<TextView>(R.id.tv_share_affiliate_code).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_share_become_advocate).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_share_referral_form).visibility = View.GONE
        } else {
            // With isShowNames set to 1, only the affiliate-code label can appear, and only when a
            // referral code is stored.
            if (isShowNames == 1) {
                val myReferralCode = AdvocatePreference.getStringValue("refer_your_code", "")
                if (myReferralCode!!.isNotEmpty())
                    holder.itemView.findViewById<TextView>(R.id.tv_share_affiliate_code).visibility = View.VISIBLE
            } else {
                // The referral-form label appears only when the stored switch is exactly the
                // string "true"; the default "false" keeps it hidden.
                if (AdvocatePreference.getStringValue(
                        WebKeys.IS_ALLOW_SHARE_REFEERAL,
                        "false"
                    ) == "true"
                )
                    holder.itemView.findViewById<TextView>(R.id.tv_share_referral_form).visibility =
                        View.VISIBLE

                val myReferralCode = AdvocatePreference.getStringValue("refer_your_code", "")

                // The become-advocate label needs both an empty stored referral code and the
                // advocate switch set to "true"; for example, code "" with switch "true" shows it,
                // while code "ABC" hides it whatever the switch says.
                if (myReferralCode!!.isEmpty()) {
                    if (AdvocatePreference.getStringValue(
                            WebKeys.IS_ALLOW_SHARE_ADVOCATE,
                            "false"
                        ) == "true"
                    )
                        holder.itemView.findViewById<TextView>(R.id.tv_share_become_advocate).visibility =
                            View.VISIBLE
                }
            }
        }



        // Listeners are set in both modes, but in grid mode the labels are GONE and cannot be
        // tapped; position is captured when the row is bound.
        holder.itemView.findViewById<TextView>(R.id.tv_share_referral_form).setOnClickListener {
            shareReferralFormLink(list[position])
        }

        holder.itemView.findViewById<TextView>(R.id.tv_share_affiliate_code).setOnClickListener {
            shareAffiliateCodeToUser(list[position])
        }

        holder.itemView.findViewById<TextView>(R.id.tv_share_become_advocate).setOnClickListener {
            // toString() gives getInviteUrl a non-null String built from the stored "addadvocator"
            // value.
            val addadvocator =
                AdvocatePreference.getStringValue("addadvocator", "").toString()
            val becomeadvocate = AdvocatePreference.getStringValue("becomeadvocate", "")

            val link = ShareFeature.getInviteUrl(addadvocator)
            var addadvocatemessage: String
            addadvocatemessage =
                if (becomeadvocate!!.isEmpty() || becomeadvocate == "null") {
                    link
                } else {
                    becomeadvocate + "${WebKeys.twoSplitLine} " + link
                }

            onShareOption.onShareClick(
                list[position],
                addadvocatemessage
            )
        }
        // Row taps only act in grid mode: isAffiliateCode chooses the affiliate invite (sent only
        // when a referral code is stored) over the referral-form link.
        holder.itemView.setOnClickListener {
            if (isGridViewShow == 1) {
                if (isAffiliateCode) {
                    val myReferralCode = AdvocatePreference.getStringValue("refer_your_code", "")
                    if (myReferralCode!!.isNotEmpty())
                        shareAffiliateCodeToUser(list[position])
                } else {
                    shareReferralFormLink(list[position])
                }
            }
        }

    }

    /**
     * Shares the SharingList's own sharingLink. For example, a stored message "Hi" gives "Hi " +
     * twoSplitLine + " " + sharingLink, while "" or "null" sends the bare link.
     */
    private fun shareReferralFormLink(sharingList: SharingList) {
        val fairMessage =
            AdvocatePreference.getStringValue(WebKeys.SHARE_REFERRAL_MESSAGE, "")
        var referralFormMessage: String
        referralFormMessage = if (fairMessage!!.isEmpty() || fairMessage == "null") {
            sharingList.sharingLink
        } else {
            fairMessage + " ${WebKeys.twoSplitLine} " + sharingList.sharingLink
        }
        onShareOption.onShareClick(sharingList, referralFormMessage)

    }

    /**
     * The link here is an invite URL built from the stored referral code rather than the item's
     * sharingLink, and the preset text comes from the AFFILIATE_MESSAGE key.
     */
    private fun shareAffiliateCodeToUser(sharingList: SharingList) {
        val affiliateCodeMessage =
            AdvocatePreference.getStringValue(WebKeys.AFFILIATE_MESSAGE, "")
        var affiliateMessage: String
        val link = ShareFeature.getInviteUrl(
            AdvocatePreference.getStringValue(
                "refer_your_code",
                ""
            ).toString()
        )
        affiliateMessage = if (affiliateCodeMessage!!.isEmpty() || affiliateCodeMessage == "null") {
            link
        } else {
            affiliateCodeMessage + " ${WebKeys.twoSplitLine} " + link
        }
        onShareOption.onShareClick(sharingList, affiliateMessage)

    }

}
