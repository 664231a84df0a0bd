/*
 * Binds site links to views inflated from item_list_monitoring: each shows a Glide-loaded logo and
 * a title in the app text color, and a tap hands the bound item to the listener. The
 * isRatingReview flag, fixed at construction, switches one layout between a striped horizontal row
 * and a vertical tile.
 */
package com.meldelia.ui.monitoring

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IMonitoringListListener
import com.meldelia.model.MonRatlinkData
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Monitoring / write a review links: logo and title of each site; a tap hands the link to the listener.
 * isRatingReview: the review links are shown as rows instead of grid tiles.
 */
class MonitoringAdapter(
    val linkList: List<MonRatlinkData>,
    val mMonitoringListListener: IMonitoringListListener,
    val isRatingReview: Boolean = false
) : RecyclerView.Adapter<AdvocateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_monitoring, parent, false)
        )
    }

    override fun getItemCount(): Int = linkList.size

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        val item = linkList[position]
        val llItem = holder.itemView.findViewById<LinearLayout>(R.id.ll_monitoring_item)
        // Orientation is set on every bind, not in the layout, because the same item layout serves
        // both modes.
        llItem.orientation = if (isRatingReview) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Only review rows get stripes, starting with odd_item_color at position 0; tile mode
        // keeps the layout's own background.
        if (isRatingReview) {
            llItem.setBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (position % 2 == 0) R.color.odd_item_color else R.color.even_item_color
                )
            )
        }
        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_monitoring_title)
        tvTitle.text = item.title
        ComponentColor.setTextColor(
            tvTitle, AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )
        // The logo field is used when not empty, otherwise rlogo; the default product drawable
        // shows while loading and when the load fails.
        Glide.with(holder.itemView.context)
            .load(if (item.logo.isNotEmpty()) item.logo else item.rlogo)
            .placeholder(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_defaultproduct))
            .error(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_defaultproduct))
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_monitoring_logo))
        // The listener is set on every bind and captures this position's item, so a recycled view
        // reports the row it now shows.
        holder.itemView.setOnClickListener {
            mMonitoringListListener.onItemClickListener(item)
        }
    }
}
