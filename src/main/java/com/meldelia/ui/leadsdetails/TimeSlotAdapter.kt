/*
 * Shows time slot names as coloured items and lets the user pick one slot once selection is
 * enabled. Each bound row takes its colours from design values stored in AdvocatePreference. The
 * isActiveTime flags on the shared list hold the selection. A tap clears every flag, sets the
 * tapped one, reports its name to the listener and redraws all rows.
 */
package com.meldelia.ui.leadsdetails

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.OnTimeSlotListener
import com.meldelia.model.TimeSlotModel
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.ui.dashborad.setTextColorValue
import com.meldelia.web.WebKeys

class TimeSlotAdapter(
    var arrayList: ArrayList<TimeSlotModel>,
    var onClickListener: OnTimeSlotListener
) : RecyclerView.Adapter<AdvocateViewHolder>() {

    /**
     * Gate for taps. It starts false, so rows only display until isClickable(true) is called;
     * changing it triggers no redraw and only affects later taps.
     */
    var isClickableValue = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        val contectView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_list_time_slot_layout, null, false)
        return AdvocateViewHolder(contectView)
    }

    override fun getItemCount() = arrayList.size

    fun isClickable(isClickable: Boolean){
        isClickableValue = isClickable
    }

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_time_slot_item_name).text =
            arrayList[position].timeSlotName

        holder.itemView.findViewById<TextView>(R.id.tv_time_slot_item_name).setTextColorValue(
            WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key)
        holder.itemView.findViewById<TextView>(R.id.tv_time_slot_item_name).setBackgroundColor(
            Color.parseColor(
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_BUTTON_COLOR.key,"")
            )
        )
        // Active slots swap the button text and background colours
        val txtKey = if (arrayList[position].isActiveTime) WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key else WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key
        // For example, an active slot gets APP_BUTTON_COLOR text on an APP_BUTTON_TEXT_COLOR
        // background, and an inactive slot gets the reverse.
        val backgroundColor = if (arrayList[position].isActiveTime) AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key,""
        ) else AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_BUTTON_COLOR.key,"")

        holder.itemView.findViewById<TextView>(R.id.tv_time_slot_item_name).setTextColorValue(txtKey)
        holder.itemView.findViewById<TextView>(R.id.tv_time_slot_item_name).setBackgroundColor(Color.parseColor(backgroundColor))

        // The click handler uses the position captured at bind time; the notifyDataSetChanged
        // below rebinds every row, which refreshes those captured positions.
        holder.itemView.setOnClickListener {
            Log.e("ATime: ","Value: ${isClickableValue}")
            if (isClickableValue){
                // Clearing all flags first keeps at most one slot active: tapping row 2 after row
                // 0 leaves only row 2 marked.
                for (slot in arrayList) {
                    slot.isActiveTime = false
                }
                arrayList[position].isActiveTime = true
                onClickListener.timeSlotSelected(arrayList[position].timeSlotName)
                // A full refresh is needed because the previously active row may be anywhere in
                // the list and must be recoloured too.
                notifyDataSetChanged()
            }
        }
    }
}
