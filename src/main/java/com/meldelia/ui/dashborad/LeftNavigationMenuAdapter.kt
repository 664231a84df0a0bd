package com.meldelia.ui.dashborad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.onMenuClickListener
import com.meldelia.model.LeftMenuResult
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

class LeftNavigationMenuAdapter(
    var listItem: List<LeftMenuResult>,
    var onMenuClickListener: onMenuClickListener
) : RecyclerView.Adapter<LeftMenuView>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeftMenuView {
        return LeftMenuView(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_left_navigration_menu_layout,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun onBindViewHolder(holder: LeftMenuView, position: Int) {
        var colorData = AdvocatePreference.getStringValue(
            WebKeys.DesignAPIKeys.APP_LEFT_MENU_TEXT_COLOR
                .key, ""
        )!!
        ComponentColor.setTextColor(
            holder.itemView.findViewById(R.id.tv_left_navigration_menu_title),
            colorData
        )

        if (listItem[position].key == "messaging" && AdvocatePreference.getStringValue(
                "unreadMessage",
                "0"
            ) != "0"
        ) {
            holder.itemView.findViewById<TextView>(R.id.tv_counter).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_counter).text = AdvocatePreference.getStringValue("unreadMessage", "")
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_counter).visibility = View.GONE
        }

        ComponentColor.setLeftMenuTintColor(holder.itemView.findViewById(R.id.iv_left_navigration_menu_arrow))
        holder.itemView.findViewById<TextView>(R.id.tv_left_navigration_menu_title).text =
            listItem[position].label
        holder.itemView.setOnClickListener {
            onMenuClickListener.onMenuSelection(position, listItem[position])
        }
    }

}
