/*
 * Shows a list of GroupList entries as RecyclerView rows, each with the group's icon and name on a
 * background color that alternates by row. Each row reuses the recent-chat inbox layout, with its
 * message and time fields hidden. Tapping a row writes the group's id and name into shared WebKeys
 * fields and then opens ChatRoomActivity, passing the name, c_id and chat type 1 as extras.
 */
package com.meldelia.ui.chat.groups

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.model.GroupList
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.ui.chat.chatrooms.ChatRoomActivity
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * The list is held as given, so getItemCount follows its current size.
 */
class GroupListAdapter(val recentChatList: List<GroupList>) :
    RecyclerView.Adapter<AdvocateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.item_list_recent_chat_inbox, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return recentChatList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Both fields are hidden on every bind, so a recycled row never shows them.
        holder.itemView.findViewById<TextView>(R.id.tv_recent_message).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.tv_chat_time).visibility = View.GONE
        // Position 0 gets light_odd_item_color and position 1 gets light_even_item_color. Both
        // branches set a color, so a recycled row never keeps its previous background.
        if (position % 2 == 0) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.cl_recent_chat_background)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.light_odd_item_color
                    )
                )
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.cl_recent_chat_background)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.light_even_item_color
                    )
                )
        }
        // Sets a center crop and corner rounding, with the radius taken from _50sdp converted to
        // pixels.
        val options = RequestOptions()
        options.centerCrop().transform(
            RoundedCorners(
                holder.itemView.context.resources.getDimensionPixelOffset(
                    R.dimen._50sdp
                )
            )
        )
        // Loads the entry's icon, showing ic_newuser_new both while the image loads and when
        // loading fails.
        Glide.with(holder.itemView.context)
            .load(recentChatList[position].icon)
            .apply(options)
            .placeholder(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_newuser_new))
            .error(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_newuser_new))
            .apply(RequestOptions.circleCropTransform())
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon))
        // The border drawable is sized with the same _50sdp pixel value used for the image
        // rounding.
        ComponentColor.setProfileImageBorderDrawable(
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon),
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon)
                .context.resources
                .getDimensionPixelOffset(R.dimen._50sdp)
        )
        holder.itemView.findViewById<TextView>(R.id.tv_chat_user_name).text =
            recentChatList[position].grp_name
        // The listener reads the position captured at bind time. The view's context must be an
        // Activity, or the cast throws ClassCastException.
        holder.itemView.setOnClickListener {
            // These shared static fields are written before startActivity is called.
            WebKeys.selectedUserDetails = recentChatList[position].grp_id
            WebKeys.hideAdminForChat = false
            WebKeys.groupNameShow = recentChatList[position].grp_name
            (holder.itemView.context as Activity).startActivity(
                Intent(
                    holder.itemView.context,
                    ChatRoomActivity::class.java
                ).putExtra("userName", recentChatList[position].grp_name)
                    .putExtra("conversionId", recentChatList[position].c_id)
                    .putExtra("chatType", 1)
            )
        }
    }

}
