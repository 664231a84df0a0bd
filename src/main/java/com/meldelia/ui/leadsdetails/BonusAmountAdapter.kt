/*
 * Shows a bonus history list in a RecyclerView with one row per BonusHistory item, filled in
 * onBindViewHolder from the list given to the constructor. The rows alternate background colours
 * and show a comment, a date, a formatted amount and the name of the person who made the
 * transaction.
 */
package com.meldelia.ui.leadsdetails

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.model.BonusHistory
import com.meldelia.ui.AdvocateViewHolder

class BonusAmountAdapter(val bonusList: List<BonusHistory>) : RecyclerView.Adapter<AdvocateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_bonus_amount_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return bonusList.size
    }

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Positions 0, 2 and so on get odd_item_color, and positions 1, 3 and so on get
        // even_item_color.
        if (position % 2 == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.rel_main).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.odd_item_color))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.rel_main).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.even_item_color))
        }

        holder.itemView.findViewById<TextView>(R.id.tv_bonus_lead_comment).text = bonusList[position].comment
        holder.itemView.findViewById<TextView>(R.id.tv_bonus_lead_dates).text = bonusList[position].transaction_on
        // An amount of 12.5 shows as "$ 12.50", and the decimal separator follows the default
        // locale of String.format.
        holder.itemView.findViewById<TextView>(R.id.tv_bonus_lead_erned).text = "\$ " + String.format("%.2f", bonusList[position].amount.toDouble())
        holder.itemView.findViewById<TextView>(R.id.tv_bonus_lead_name).text = bonusList[position].transaction_by_fullname
    }
}
