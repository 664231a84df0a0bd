/*
 * Shows phone numbers as rows with alternating background colours and opens the dialer with a
 * row's number when that row is tapped.
 */
package com.meldelia.ui.contactus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.ui.AdvocateViewHolder

/**
 * Each string in list is both shown as the row text and used as the number to dial.
 */
class ContactUsAdpater(val list: List<String>) : RecyclerView.Adapter<AdvocateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_phone_number_listing_layout, parent, false))

    }

    override fun getItemCount(): Int {
        return list.size

    }

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Position 0 gets odd_item_color and position 1 gets even_item_color. Both branches set a
        // colour so that a recycled row never keeps its previous background.
        if (position % 2 == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_phone_layout).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.odd_item_color))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_phone_layout).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.even_item_color))
        }
        // The cast needs the row's context to be an Activity. ACTION_DIAL only fills in the dialer
        // and does not place the call.
        holder.itemView.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", list[position], null))
            (holder.itemView.context as Activity).startActivity(intent)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_phone_pop_icon).typeface=AdvocateApp.fontAwesome
        holder.itemView.findViewById<TextView>(R.id.tv_phone_pop_phoneNumber).text=list[position]
    }

}
