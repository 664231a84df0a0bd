package com.meldelia.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Plain view holder shared by the app's adapters: they reach the row's views through itemView.
 */
class AdvocateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
