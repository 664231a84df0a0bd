/*
 * Binds chat messages to rows that hold both a sent and a received layout, and shows the one that
 * matches the sender. A message is the user's own when its user_id equals the stored user_id,
 * which is read once when the adapter is made. Because rows are reused, each bind resets the date
 * header, side, colors and content. The content then depends on type: an image loaded from the
 * message text, a location line, or plain text.
 */
package com.meldelia.ui.chat.chatrooms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.onImageClickListener
import com.meldelia.model.UserMessageList
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Messages of a conversation: the user's own messages on the right, the others' on the left
 * (with the sender's name in a group chat). Text, image ("img") and location messages.
 */
class ChatRoomAdapter(
    val list: ArrayList<UserMessageList>,
    val isGroupChat: Boolean,
    val mOnImageClickListener: onImageClickListener
) : RecyclerView.Adapter<AdvocateViewHolder>() {

    /**
     * Read once; if the stored user_id changes later, a new adapter is needed.
     */
    private val userId = AdvocatePreference.getStringValue("user_id", "")

    /**
     * Appends to the caller's list without notifying; the caller must tell RecyclerView about the
     * new row.
     */
    fun addChat(userMessage: UserMessageList) {
        list.add(userMessage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_chat_message, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        val item = list[position]
        val isOwnMessage = item.user_id == userId

        val tvDate = holder.itemView.findViewById<TextView>(R.id.tv_chat_message_date)
        // Both conditions are needed: a flagged message with an empty crt_date shows no header.
        if (item.dateChange && item.crt_date.isNotEmpty()) {
            tvDate.visibility = View.VISIBLE
            tvDate.text = item.crt_date
        } else {
            tvDate.visibility = View.GONE
        }

        val llSend = holder.itemView.findViewById<LinearLayout>(R.id.ll_chat_send)
        val llReceive = holder.itemView.findViewById<LinearLayout>(R.id.ll_chat_receive)
        val tvMessage: TextView
        val ivImage: ImageView
        val tvTime: TextView
        // tvMessage, ivImage and tvTime point at the visible side, so the styling and content
        // below apply only there.
        if (isOwnMessage) {
            llSend.visibility = View.VISIBLE
            llReceive.visibility = View.GONE
            tvMessage = holder.itemView.findViewById(R.id.tv_chat_send_message)
            ivImage = holder.itemView.findViewById(R.id.iv_chat_send_image)
            tvTime = holder.itemView.findViewById(R.id.tv_chat_send_time)
            // Own bubbles take the toolbar color here and the toolbar text color below; received
            // ones keep their layout background and use APP_TEXT_COLOR.
            ComponentColor.setBackgroundColor(
                llSend,
                AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!
            )
        } else {
            llSend.visibility = View.GONE
            llReceive.visibility = View.VISIBLE
            tvMessage = holder.itemView.findViewById(R.id.tv_chat_receive_message)
            ivImage = holder.itemView.findViewById(R.id.iv_chat_receive_image)
            tvTime = holder.itemView.findViewById(R.id.tv_chat_receive_time)
            val tvUserName = holder.itemView.findViewById<TextView>(R.id.tv_chat_receive_user_name)
            // Names show only in group chats; one-to-one rows hide the view, so a reused row
            // doesn't keep an old name.
            if (isGroupChat) {
                tvUserName.visibility = View.VISIBLE
                tvUserName.text = item.username
            } else {
                tvUserName.visibility = View.GONE
            }
        }
        val textColor = if (isOwnMessage)
            AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!
        else
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!

        ComponentColor.setTextColor(tvMessage, textColor)
        ComponentColor.setTextColor(tvTime, textColor)
        tvTime.text = item.created

        when (item.type) {
            "img" -> {
                tvMessage.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                // For "img" the message text is the image URL; the placeholder drawable also shows
                // if loading fails.
                Glide.with(holder.itemView.context)
                    .load(item.message)
                    .apply(RequestOptions().centerCrop())
                    .placeholder(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_defaultproduct))
                    .error(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_defaultproduct))
                    .into(ivImage)
                ivImage.setOnClickListener {
                    mOnImageClickListener.onImageClick(item.message, item.type)
                }
            }
            "location" -> {
                ivImage.visibility = View.GONE
                tvMessage.visibility = View.VISIBLE
                // The raw message follows the prefix, and a tap passes it on with its type.
                tvMessage.text = "Location: " + item.message
                tvMessage.setOnClickListener {
                    mOnImageClickListener.onImageClick(item.message, item.type)
                }
            }
            else -> {
                ivImage.visibility = View.GONE
                tvMessage.visibility = View.VISIBLE
                tvMessage.text = item.message
                // Cleared because a reused row that showed a location would otherwise keep its
                // click listener.
                tvMessage.setOnClickListener(null)
            }
        }
    }
}
