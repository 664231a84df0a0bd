/*
 * View holder that only wraps the item view and adds no binding.
 */
package com.meldelia.ui.dashborad

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MainDashBoard(itemView: View) : RecyclerView.ViewHolder(itemView)
