/*
 * Shows chat users as rows with an alternating background, a round profile image, name and role,
 * and in group mode lets rows be toggled as selected. Each bind reads one UserListResult from the
 * list passed in. A click either flips that item's is_selected flag and redraws every row before
 * calling onUserSelected, or, outside group mode, calls onUserStartChat. The list's objects are
 * changed in place, so any other holder of the same UserListResult objects sees the selection.
 */
package com.meldelia.ui.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.model.UserListResult
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.ComponentColor
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class UserListAdapter(
    val list: List<UserListResult>,
    val onUserSelection: OnUserSelection,
    val isGroupShow: Boolean = false
) : RecyclerView.Adapter<AdvocateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val v: View =
            layoutInflater.inflate(R.layout.item_list_recent_chat_inbox, parent, false)
        return AdvocateViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Position 0 is the first row, so even positions take light_odd_item_color and odd ones
        // light_even_item_color: rows 0, 1, 2 get odd, even, odd.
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

        // The corner radius comes from the _40sdp dimension, the same value later used for the
        // border drawable; the profile icon shows while loading and again if the image fails.
        val options = RequestOptions()
        options.centerCrop().transform(
            RoundedCorners(
                holder.itemView.context
                    .resources.getDimensionPixelOffset(R.dimen._40sdp)
            )
        )

        Glide.with(holder.itemView.context)
            .load(list[position].icon)
            .apply(options)
            .placeholder(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.ic_profile_icon
                )
            )
            .error(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.ic_profile_icon
                )
            )
            .apply(RequestOptions.circleCropTransform())
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon))

        ComponentColor.setProfileImageBorderDrawable(
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon),
            holder.itemView.findViewById<ImageView>(R.id.iv_chat_profile_icon)
                .context.resources.getDimensionPixelOffset(R.dimen._40sdp)
        )

        // The check mark shows only when is_selected equals 1; any other value hides it.
        when (list[position].is_selected == 1) {

            true -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_group_user_selected)
                    .visibility = View.VISIBLE
            }

            else -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_group_user_selected)
                    .visibility = View.GONE
            }
        }

        holder.itemView.findViewById<TextView>(R.id.tv_chat_user_name).text =
            list[position].firstname + " " + list[position].lastname

        holder.itemView.findViewById<TextView>(R.id.tv_recent_message).text =
            list[position].role_name

        holder.itemView.setOnClickListener {
            if (isGroupShow) {
                // Flips 0 to 1 and any other value to 0, then rebinds all rows so the check mark
                // follows before the callback receives the updated item.
                list[position].is_selected =
                    if (list[position].is_selected == 0) 1 else 0
                notifyDataSetChanged()
                onUserSelection.onUserSelected(list[position], position)
            } else {
                onUserSelection.onUserStartChat(list[position])
            }

        }
    }
}
