/*
 * View holder that only keeps the item view, with no binding logic.
 */
package com.meldelia.ui.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ProductView(itemView: View) : RecyclerView.ViewHolder(itemView)
