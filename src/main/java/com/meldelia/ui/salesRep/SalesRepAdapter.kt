/*
 * Binds a list of sales reps into rows with alternating backgrounds, each showing a name and a
 * check icon tinted with the stored button color. Selection lives in each item's isSelected flag,
 * so the list passed in is changed in place. Tapping a row clears every flag, sets that row's flag
 * and refreshes all rows. The tapped rep is then reported to the SalesRepPresenter.
 */
package com.meldelia.ui.salesRep

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.ResultSaleReps
import com.meldelia.web.WebKeys

/**
 * The adapter keeps the caller's list reference, so flag changes made here are seen by anyone else
 * holding that list.
 */
class SalesRepAdapter(var result: List<ResultSaleReps>, var salesRepPresenter: SalesRepPresenter) :
    RecyclerView.Adapter<SalesRepAdapter.SaleRepViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleRepViewHolder {
        return SaleRepViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.sales_rep_item, parent, false)
        )
    }

    override fun getItemCount(): Int = result.size
    override fun onBindViewHolder(holder: SaleRepViewHolder, position: Int) {

        // Position 0 takes the odd_item_color resource, position 1 takes even_item_color, and the
        // two alternate from there.
        if (position % 2 == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.rel_main)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.odd_item_color))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.rel_main)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.even_item_color))
        }

        // First and last name are joined with a single space.
        holder.itemView.findViewById<TextView>(R.id.franchisee_name_textview).text =
            result[position].firstname + " " + result[position].lastname

        val color = AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, ""
        )!!
        // The stored color must be non-empty here, because substring(0, 1) needs at least one
        // character.
        val dataCheck = color.substring(0, 1)
        // For example, "#FF0000" is parsed as it is, while "FF0000" gets "#" prepended before
        // parseColor.
        if (dataCheck == "#") {

            holder.itemView.findViewById<ImageView>(R.id.iv_sales_rep_selected).setColorFilter(
                Color.parseColor(
                    AdvocatePreference.getStringValue(
                        WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, ""
                    )!!
                )
            )

        } else {

            holder.itemView.findViewById<ImageView>(R.id.iv_sales_rep_selected).setColorFilter(
                Color.parseColor(
                    "#" + AdvocatePreference.getStringValue(
                        WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, ""
                    )!!
                )
            )
        }

        // Visibility is set in both branches because a recycled holder keeps the state of the row
        // it showed before.
        if (result[position].isSelected) {
            holder.itemView.findViewById<ImageView>(R.id.iv_sales_rep_selected).visibility =
                View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift when the
            // selection changes.
            holder.itemView.findViewById<ImageView>(R.id.iv_sales_rep_selected).visibility =
                View.INVISIBLE
        }


        holder.itemView.setOnClickListener {


            // Clearing every flag before setting one leaves at most one item selected.
            for (i in result.indices) {
                result[i].isSelected = false
            }
            result[position].isSelected = true

            // notifyDataSetChanged rebinds every row, so the previously selected row hides its
            // icon.
            notifyDataSetChanged()
            salesRepPresenter.onSaleRel(result[position])


        }

    }

    /**
     * The holder caches no views, so each bind looks them up again with findViewById.
     */
    class SaleRepViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
