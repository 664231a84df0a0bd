/*
 * View holder that only keeps the item view; it binds nothing itself.
 */
package com.meldelia.ui.dashborad

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LeftMenuView(itemView: View) : RecyclerView.ViewHolder(itemView)
