/*
 * The base ArrayAdapter creates or recycles each row, and both overrides recolor whatever view it
 * returns, for the closed spinner and for its drop-down list alike.
 */
package com.meldelia.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner adapter whose item and drop-down texts take the app's text color.
 */
class CustomArrayAdapter(
    mContext: Context,
    resource: Int,
    list: List<String>,
    private val textColor: Int
) : ArrayAdapter<String>(mContext, resource, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as? TextView)?.setTextColor(textColor)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        (view as? TextView)?.setTextColor(textColor)
        return view
    }
}
