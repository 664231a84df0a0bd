/*
 * Binds notifications to rows from item_list_notification, alternating light backgrounds by
 * position and coloring message and date with the app text color. The list is only read by
 * position, and the date string is passed through AppConstants.convertDateFormat before it is
 * shown.
 */
package com.meldelia.ui.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.NotificationResult
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * List of the user's notifications (notification/{user_id}) shown on the dashboard.
 */
class NotificationAdapter(val notificationList: ArrayList<NotificationResult>) :
    RecyclerView.Adapter<AdvocateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_notification, parent, false)
        )
    }

    override fun getItemCount(): Int = notificationList.size

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Position 0 gets light_odd_item_color, position 1 light_even_item_color, and so on; both
        // branches set a color because a recycled row keeps the previous background.
        if (position % 2 == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_notification_background)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.light_odd_item_color))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_notification_background)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.light_even_item_color))
        }
        // Read on every bind, so rows bound after the preference changes use the new color.
        val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val tvMessage = holder.itemView.findViewById<TextView>(R.id.tv_notification_message)
        val tvDate = holder.itemView.findViewById<TextView>(R.id.tv_notification_date)
        ComponentColor.setTextColor(tvMessage, textColor)
        ComponentColor.setTextColor(tvDate, textColor)
        tvMessage.text = notificationList[position].message
        tvDate.text = AppConstants.convertDateFormat(notificationList[position].date)
    }
}
