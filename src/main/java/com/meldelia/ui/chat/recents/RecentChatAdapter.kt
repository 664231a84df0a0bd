package com.meldelia.ui.chat.recents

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
import com.meldelia.model.ChatInboxList
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.ui.chat.chatrooms.ChatRoomActivity
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class RecentChatAdapter(
    var recentChatList: List<ChatInboxList>
) : RecyclerView.Adapter<AdvocateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_list_recent_chat_inbox, parent, false)
        return AdvocateViewHolder(view)
    }

    override fun getItemCount(): Int {
        return recentChatList.size
    }

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {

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
                   ))
        }

        val options = RequestOptions()
        options.centerCrop().transform(
            RoundedCorners(
                holder.itemView.context.resources.getDimensionPixelOffset(R.dimen._40sdp)
            )
        )

        Glide.with(holder.itemView.context).load(recentChatList[position]
            .icon).apply(options)
            .placeholder(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_profile_icon))
            .error(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_profile_icon))
            .apply(
            RequestOptions.circleCropTransform()
        ).into(
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon)
        )

        ComponentColor.setProfileImageBorderDrawable( holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon),
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon).context.resources.getDimensionPixelOffset(R.dimen._40sdp))

        holder.itemView.findViewById<TextView>(R.id.tv_chat_time).text =  recentChatList[position].time
        holder.itemView.findViewById<TextView>(R.id.tv_chat_user_name).text =  recentChatList[position].grp_name


        if(recentChatList[position].unreadCounter != "0") {
            holder.itemView.findViewById<TextView>(R.id.tv_chat_unread_count).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_chat_unread_count).text =
                recentChatList[position].unreadCounter
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_chat_unread_count).visibility = View.GONE
        }


        val message_type = recentChatList[position].type

        if (message_type.equals("img")) {
            holder.itemView.findViewById<TextView>(R.id.tv_recent_message).text = "Photo";
        } else if (message_type.equals("location")) {
            holder.itemView.findViewById<TextView>(R.id.tv_recent_message).text = "Location";
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_recent_message).text =
                recentChatList[position].message;
        }



        holder.itemView.setOnClickListener {
            WebKeys.selectedUserDetails= if(recentChatList[position].chat_type==2){
                recentChatList[position].user_id
            }else{
                recentChatList[position].grp_id
            }

            WebKeys.hideAdminForChat = (recentChatList[position].hidefromchat=="0")

            WebKeys.groupNameShow = recentChatList[position].grp_name
            (holder.itemView.context as Activity).startActivity(
                Intent(
                    holder.itemView.context,
                    ChatRoomActivity::class.java
                ).putExtra("userName", recentChatList[position].grp_name)
                    .putExtra("conversionId", recentChatList[position].c_id)
                    .putExtra("chatType", recentChatList[position].chat_type)

            )



        }

    }


}
