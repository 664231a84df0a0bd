/*
 * Binds a list of products into selectable cards that show the product's image, description, bonus
 * and reward amounts. The secondary constructor reads the company code, the tab titles and the
 * percent-of-sale flag once, and every bind then reads these cached values. Each bind rebuilds a
 * card from one ProductTierResult, then picks one of two ways to show the sold and verified
 * amounts: a percent-of-sale label, or per-tier rows inflated by getProductTieView. A tap on a
 * card marks that product as the only selected one in the shared list, redraws all cards and
 * reports the product to the selection listener.
 */
package com.meldelia.ui.product

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.onProductSelectionListener
import com.meldelia.model.ProductTierResult
import com.meldelia.model.VerifiedProductTier
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ImagePopScreen
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

/**
 * The no-arg primary constructor leaves every lateinit field unset, so the adapter must be built
 * through the secondary constructor before any bind or getItemCount call.
 */
class ProductListAdapter() : RecyclerView.Adapter<ProductView>() {

    /**
     * This list is shared with the caller: binds change its entries' isProductSelected flags and
     * can insert entries into their product_tiers lists.
     */
    lateinit var productList: List<ProductTierResult>
    lateinit var mOnProductSelectionListener: onProductSelectionListener
    lateinit var productTierView: View
    /**
     * Tapping a card selects it only when this flag is "0"; with any other value, cards ignore
     * taps.
     */
    lateinit var isProductListView: String
    lateinit var mCompanyCode: String
    /**
     * When this is "1", binds show the sold amount as a percent of sale and skip building tier
     * rows.
     */
    lateinit var checkValueForPercentag: String

    lateinit var verifiedName: String
    lateinit var soldName: String
    lateinit var bonusName: String

    /**
     * Each title is looked up by tab key and the stored company code, with a fallback label, and
     * is read only here, so a title change needs a new adapter.
     */
    constructor(
        productList: List<ProductTierResult>,
        mOnProductSelectionListener: onProductSelectionListener,
        isProductListShow: String,
    ) : this() {
        this.productList = productList
        this.mOnProductSelectionListener = mOnProductSelectionListener
        this.isProductListView = isProductListShow
        verifiedName = DBHelper.getTitleName(
            "tab_verified",
            AdvocatePreference.getStringValue(
                "company_code",
                ""
            )!!,
            "Verified Referral"
        )
        soldName = DBHelper.getTitleName(
            "tab_sold",
            AdvocatePreference.getStringValue(
                "company_code",
                ""
            )!!,
            "Sold Referral"
        )
        bonusName = DBHelper.getTitleName(
            "tab_extra_pay",
            AdvocatePreference.getStringValue(
                "company_code",
                ""
            )!!, "Bonus"
        )
        mCompanyCode = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_CODE.key, "")!!
        checkValueForPercentag = AdvocatePreference.getStringValue("product_percent_sale","")!!

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductView {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_product_items, null, false)
        return ProductView(v)

    }

    override fun getItemCount(): Int {

        return productList.size
    }

    /**
     * Every view that is set here is looked up again through findViewById on each use, so a layout
     * ID that is missing fails only at bind time.
     */
    override fun onBindViewHolder(holder: ProductView, position: Int) {
        // The holder is marked not recyclable, so visibility set for one product is never carried
        // over to a different position.
        holder.setIsRecyclable(false)

        // Even positions (0, 2, 4) get odd_item_color and tier style flag 1, odd positions get
        // even_item_color and flag 0, so neighbouring rows alternate.
        if (position % 2 == 0) {
            holder.itemView.findViewById<RelativeLayout>(R.id.rel_main).setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.odd_item_color))
            AppConstants.setBackGroundColorForTier(holder.itemView.findViewById(R.id.ll_show_verified_tier),1,holder.itemView.context)
            AppConstants.setBackGroundColorForTier(holder.itemView.findViewById(R.id.ll_show_sold_tier),1,holder.itemView.context)

        } else {
            holder.itemView.findViewById<RelativeLayout>(R.id.rel_main).setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.even_item_color))
            AppConstants.setBackGroundColorForTier(holder.itemView.findViewById(R.id.ll_show_verified_tier),0,holder.itemView.context)
            AppConstants.setBackGroundColorForTier(holder.itemView.findViewById(R.id.ll_show_sold_tier),0,holder.itemView.context)

        }
        ComponentColor.selectedImageTintColor(holder.itemView.findViewById(R.id.checkmark))

        holder.itemView.findViewById<TextView>(R.id.tv_product_verified_quote).setText(AdvocatePreference.getStringValue("verified_quote",""))
        holder.itemView.findViewById<TextView>(R.id.tv_product_sold_quote).setText(AdvocatePreference.getStringValue("sold_quote",""))


        holder.itemView.findViewById<TextView>(R.id.tv_verified_referral_name).setText(verifiedName)
        holder.itemView.findViewById<TextView>(R.id.tv_product_verified_name).setText(verifiedName)

        holder.itemView.findViewById<TextView>(R.id.tv_sold_referral_name).setText(soldName)
        holder.itemView.findViewById<TextView>(R.id.tv_product_sold_name).setText(soldName)

        holder.itemView.findViewById<TextView>(R.id.tv_bonus_referral_name).setText(bonusName)


        holder.itemView.findViewById<TextView>(R.id.tv_product_name).setText(productList[position].product_name)

        // Only the exact string "0" hides the bonus row; a value such as "0.00" still shows it.
        if (productList[position].bonus_amount == "0") {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_bonus_hide_show)
                .visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_bonus_hide_show)
                .visibility = View.VISIBLE

            // For a bonus_amount of "25" with bonus_eligibility "3", the text is the converted
            // amount followed by "/ 3 Ref.".
            holder.itemView.findViewById<TextView>(R.id.tv_bonus_amount).text =
                AppConstants.getAmountInDouble(productList[position].bonus_amount).toString() + "/ " + productList[position].bonus_eligibility + " Ref."
        }

        Log.e("TAG", "onBindViewHolder: 1")

        // Shows the verified and sold amount rows by default; the tier branches below may hide
        // them again once tier rows replace them.
        showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_verified_referral_show_hide), productList[position].converted_opportunity_amount, holder.itemView.findViewById<TextView>(R.id.tv_ref_amt))
        showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_sold_referral_hide_show), productList[position].converted_customer_amount, holder.itemView.findViewById<TextView>(R.id.tv_sold_amount))


        var options =
            RequestOptions()
                .placeholder(R.drawable.ic_defaultproduct)
                .error(R.drawable.ic_defaultproduct)
        // For every company code but one, the image is centre-cropped and then cropped to a
        // circle; the placeholder and error image are the same default drawable.
        if (mCompanyCode != "59551") {
            options = options.transform(CenterCrop()).circleCrop()
        }

        // Every "crop_" in the image URL is removed before loading, and the image popup below
        // applies the same change.
        Glide.with(holder.itemView.context)
            .load( productList[position].Image.replace("crop_",""))
            .apply(options)
            .into(holder.itemView.findViewById(R.id.img_product))

        ComponentColor.setProfileImageBorderDrawable(holder.itemView.findViewById(R.id.img_product),
            66)



        if (productList[position].isProductSelected) {
            holder.itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.GONE
        }

        // The description block is only ever made visible here and is never hidden, so its default
        // visibility comes from the layout.
        if (productList[position].description.length > 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_description_details).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_product_description).text =
                productList[position].description
        }



        // showrewards "0" hides the reward block and both tier blocks; the tier branches below
        // keep the tier blocks hidden through getTierVisibility.
        if (productList[position].showrewards == "0") {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_reward_show).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_tier).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.ll_show_verified_tier).visibility = View.GONE
        }


        // The toggle is shown only for descriptions over 100 characters, so a 100-character text
        // has no toggle.
        if (productList[position].description.length > 100) {
            holder.itemView.findViewById<TextView>(R.id.tv_read_more).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_read_more).visibility = View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.tv_read_more).setOnClickListener {

            // The toggle reads its own label as state: "More..." expands to unlimited lines and
            // any other label collapses the text to 2 lines.
            if (holder.itemView.findViewById<TextView>(R.id.tv_read_more).text == "More...") {
                holder.itemView.findViewById<TextView>(R.id.tv_read_more).text = "Less..."
                holder.itemView.findViewById<TextView>(R.id.tv_product_description).maxLines =
                    Integer.MAX_VALUE
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_read_more).text = "More..."
                holder.itemView.findViewById<TextView>(R.id.tv_product_description).maxLines = 2

            }

        }

        // The listener keeps the position from this bind, so a tap reports the product that was at
        // that position when the card was bound.
        holder.itemView.setOnClickListener {
            if (isProductListView == "0") {
                holder.itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.VISIBLE
                // Clearing every flag before setting one keeps the selection single, and
                // notifyDataSetChanged rebinds all cards so only one checkmark stays visible.
                for (result in productList) {
                    result.isProductSelected = false
                }
                productList[position].isProductSelected = true
                notifyDataSetChanged()
                mOnProductSelectionListener.onProductSelection(productList[position])
            }

        }

        // In percent mode the tier rows are never built; with showrewards "1" and
        // converted_customer_amount "10", the sold row reads "% Of Sale" and "10%".
        if (checkValueForPercentag == "1") {

            if (productList[position].showrewards == "1") {
                holder.itemView.findViewById<TextView>(R.id.tv_sold_referral_name).setText("% Of Sale")
                holder.itemView.findViewById<TextView>(R.id.tv_sold_amount).setText(productList[position].converted_customer_amount + "%")

            }

        } else {

            // Referral tiers, when present, replace the single sold amount row with one row per
            // tier, and level (the tier count) is passed to the ordinal label.
            if (productList[position].product_referral_tiers != null) {

                if (!productList[position].product_referral_tiers.isEmpty()) {

                    val level = productList[position].product_referral_tiers.size

                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_tier).visibility = getTierVisibility(productList[position])
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_sold_referral_hide_show).visibility = View.GONE
                    // Clearing the container first keeps repeated binds from stacking duplicate
                    // tier rows.
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_child).removeAllViews()
                    productList[position].product_referral_tiers.forEach { item ->

                        val view: View = getProductTieView(holder.itemView.context)
                        view.findViewById<TextView>(R.id.tv_product_tier_sold_amount)
                            .setText(AppConstants.getAmountInDouble(item.converted_customer_amount.toString()))

                        view.findViewById<TextView>(R.id.tv_product_tier_name)
                            .setText(
                                AppConstants.ordinalSuffixOf(
                                    item.referral_tier,
                                    level, "Sold",1
                                )
                            )

                        holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_child).addView(
                            view
                        )

                    }


                } else {
                    Log.e("TAG", "onBindViewHolder: 2")
                    // With no referral tiers, the verified amount row is set the same way as in
                    // the earlier call.
                    showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_verified_referral_show_hide), productList[position].converted_opportunity_amount, holder.itemView.findViewById<TextView>(R.id.tv_ref_amt))

                }

            } else {

                Log.e("TAG", "onBindViewHolder: 3")
                showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_verified_referral_show_hide), productList[position].converted_opportunity_amount, holder.itemView.findViewById<TextView>(R.id.tv_ref_amt))
            }




            if (productList[position].product_tiers != null) {

                if (!productList[position].product_tiers.isEmpty()) {

                    // Prepend a base tier built from the product's own amounts
                    if (productList[position].product_tiers.get(0).level != 0) {
                        // This changes the shared product entry itself, so the base tier also
                        // shows in the verified rows below and in the tier size used for labels.
                        productList[position].product_tiers.add(
                            0,
                            VerifiedProductTier(
                                0,
                                "0",
                                0,
                                productList[position].converted_customer_amount.toDouble().toInt(),
                                productList[position].converted_opportunity_amount.toDouble().toInt(),
                                0,
                                0,0,0
                            )
                        )


                    }
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_tier).visibility = getTierVisibility(productList[position])
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_sold_referral_hide_show).visibility = View.GONE
                    // This clears the same container the referral tier rows went into, so when
                    // both lists have entries only the product_tiers rows remain.
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_child).removeAllViews()

                    // Labels pass the full tier count, which now includes the base tier, so tiers
                    // at levels 1 and 2 give a count of 3.
                    productList[position].product_tiers.forEach { item ->
                        val view: View = getProductTieView(holder.itemView.context)
                        view.findViewById<TextView>(R.id.tv_product_tier_sold_amount)
                            .setText(AppConstants.getAmountInDouble(item.converted_customer_amount.toString()))

                        view.findViewById<TextView>(R.id.tv_product_tier_name)
                            .setText(
                                AppConstants.ordinalSuffixOf(
                                    item.level,
                                    productList[position].product_tiers.size, "Sold Amount"
                                )
                            )

                        holder.itemView.findViewById<LinearLayout>(R.id.ll_show_sold_child).addView(
                            view
                        )

                    }


                } else {
                      // With an empty or null tier list, the visibility of the single sold row
                      // comes from checkValueForSoldReferral.
                      checkValueForSoldReferral(productList[position],holder.itemView.findViewById(R.id.ll_sold_referral_hide_show))

                }

            } else {

                checkValueForSoldReferral(productList[position],holder.itemView.findViewById(R.id.ll_sold_referral_hide_show))


            }

            // The same product_tiers list, base tier included, is drawn again for the verified
            // block, this time using each tier's opportunity amount.
            if (productList[position].product_tiers != null) {
                if (!productList[position].product_tiers.isEmpty()) {
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_verified_tier).visibility = getTierVisibility(productList[position])
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_verified_referral_show_hide).visibility = View.GONE
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_show_verified_child).removeAllViews()
                    productList[position].product_tiers.forEach { item ->
                        val view: View = getProductTieView(holder.itemView.context)
                        view.findViewById<TextView>(R.id.tv_product_tier_sold_amount)
                            .setText(
                                AppConstants.getAmountInDouble(
                                    item.converted_opportunity_amount.toString()
                                )
                            )

                        view.findViewById<TextView>(R.id.tv_product_tier_name)
                            .setText(
                                AppConstants.ordinalSuffixOf(
                                    item.level,
                                    productList[position].product_tiers.size,
                                    "Verified Amount"
                                )
                            )

                        holder.itemView.findViewById<LinearLayout>(R.id.ll_show_verified_child)
                            .addView(
                                view
                            )
                    }
                } else {
                    showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_verified_referral_show_hide), productList[position].converted_opportunity_amount, holder.itemView.findViewById<TextView>(R.id.tv_ref_amt))

                }

            } else {
                showHideVerifiedReferralView(  holder.itemView.findViewById(R.id.ll_verified_referral_show_hide), productList[position].converted_opportunity_amount, holder.itemView.findViewById<TextView>(R.id.tv_ref_amt))

            }

        }


        holder.itemView.findViewById<ImageView>(R.id.img_product).setOnClickListener {
            // Because the first test already covers any non-empty string, a popup opens for any
            // non-empty Image, even one made only of spaces.
            if (productList[position].Image.length > 0 || !productList[position].Image.isBlank()) {
                ImagePopScreen(holder.itemView.context).openDialogImageShow(
                    productList[position].Image.replace(
                        "crop_",
                        ""
                    )
                )
            }
        }


    }

    /**
     * Returns GONE only when showrewards is exactly "0"; any other value, including an empty one,
     * gives VISIBLE.
     */
    private fun getTierVisibility(productTierResult: ProductTierResult) =
        if (productTierResult.showrewards.equals("0")) View.GONE else View.VISIBLE

    /**
     * Used for both the verified and the sold row: exactly "0" hides the row, and any other value
     * shows it with the converted amount in tvRefAmt.
     */
    private fun showHideVerifiedReferralView(
        llSoldReferralHideShow: LinearLayout,
        convertedOpportunityAmount: String,
        tvRefAmt: TextView
    ) {
        if (convertedOpportunityAmount == "0") {
            llSoldReferralHideShow.visibility = View.GONE
        } else {
            llSoldReferralHideShow.visibility = View.VISIBLE
            tvRefAmt.text = AppConstants.getAmountInDouble(convertedOpportunityAmount)
        }

    }

    /**
     * Sets only visibility and never the amount text. The sold row shows only when there are no
     * referral tiers and converted_customer_amount is not "0"; otherwise it is hidden.
     */
    private fun checkValueForSoldReferral(
        productTierResult: ProductTierResult,
        llSoldReferralHideShow: LinearLayout
    ) {

        if (productTierResult.product_referral_tiers==null){

            if (productTierResult.converted_customer_amount!="0") {
                llSoldReferralHideShow.visibility = View.VISIBLE
            } else {
                llSoldReferralHideShow.visibility = View.GONE
            }


        }else{
            llSoldReferralHideShow.visibility = View.GONE

        }

    }

    /**
     * Inflates a new tier row with no parent on each call; callers fill in its two text views and
     * add it to a tier container.
     */
    private fun getProductTieView(mContext: Context): View {
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.item_list_product_tier_level, null, false)

        return view

    }
}
