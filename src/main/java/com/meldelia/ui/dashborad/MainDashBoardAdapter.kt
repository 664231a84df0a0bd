package com.meldelia.ui.dashborad

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.onMenuClickListener
import com.meldelia.model.LeftMenuResult
import com.meldelia.utils.ComponentColor

class MainDashBoardAdapter(
    var listItem: List<LeftMenuResult>,
    var onMenuClickListener: onMenuClickListener
) : RecyclerView.Adapter<MainDashBoard>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainDashBoard {
        return MainDashBoard(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_main_dashboard_layout,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun onBindViewHolder(holder: MainDashBoard, position: Int) {
        if (listItem[position].key.equals("contact_us")) {
            holder.itemView.findViewById<TextView>(R.id.tv_main_dashboard_menu_icon).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.iv_ContactUs_icon).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_ContactUs_icon).setColorFilter(Color.parseColor(listItem[position].text_color), PorterDuff.Mode.SRC_IN)
            holder.itemView.findViewById<ImageView>(R.id.iv_ContactUs_icon).setImageResource(R.drawable.ic_telephone)

        }else{
            holder.itemView.findViewById<ImageView>(R.id.iv_ContactUs_icon).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_main_dashboard_menu_title).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<CardView>(R.id.cv_main_menu_background).setCardBackgroundColor(
            ColorStateList.valueOf(Color.parseColor(listItem[position].bg_color))
        )
        holder.itemView.findViewById<TextView>(R.id.tv_main_dashboard_menu_icon).text =
            String(Character.toChars(Integer.parseInt(listItem[position].icon, 16)))

        if (listItem[position].key == "messaging" && AdvocatePreference.getStringValue(
                "unreadMessage",
                "0"
            ) != "0"
        ) {
            holder.itemView.findViewById<TextView>(R.id.tv_dashboardMessage_count).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_dashboardMessage_count).text =
                AdvocatePreference.getStringValue("unreadMessage", "")
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_dashboardMessage_count).visibility =
                View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.tv_main_dashboard_menu_icon)
            .setTypeface(AdvocateApp.fontAwesome)
        ComponentColor.setTextColor(
            holder.itemView.findViewById(R.id.tv_main_dashboard_menu_icon),
            listItem[position].text_color
        )
        ComponentColor.setTextColor(
            holder.itemView.findViewById(R.id.tv_main_dashboard_menu_title),
            listItem[position].text_color
        )
        holder.itemView.findViewById<TextView>(R.id.tv_main_dashboard_menu_title).text =
            listItem[position].label
        holder.itemView.setOnClickListener {
            onMenuClickListener.onMenuSelection(
                position,
                listItem[position]
            )
        }
    }
}
