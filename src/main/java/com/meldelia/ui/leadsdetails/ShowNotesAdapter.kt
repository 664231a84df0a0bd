/*
 * Binds lead notes to rows inflated from item_list_lead_note, with alternating row backgrounds and
 * every text in the app text color. The adapter only reads the list by position and never changes
 * it.
 */
package com.meldelia.ui.leadsdetails

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.NoteResult
import com.meldelia.ui.AdvocateViewHolder
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Notes of a lead: the note, who added it (and their role) and when.
 */
class ShowNotesAdapter(val notesList: List<NoteResult>) : RecyclerView.Adapter<AdvocateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvocateViewHolder {
        return AdvocateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_lead_note, parent, false)
        )
    }

    override fun getItemCount(): Int = notesList.size

    override fun onBindViewHolder(holder: AdvocateViewHolder, position: Int) {
        // Even positions (0, 2, 4) take odd_item_color and odd positions take even_item_color, so
        // the first row uses the odd color; both branches set a color because a recycled holder
        // still carries the previous row's background.
        if (position % 2 == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_note_background)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.odd_item_color))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_note_background)
                .setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.even_item_color))
        }
        // Read on every bind, so rows bound after the preference changes use the new text color.
        val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val tvDescription = holder.itemView.findViewById<TextView>(R.id.tv_note_description)
        val tvAddedBy = holder.itemView.findViewById<TextView>(R.id.tv_note_added_by)
        val tvAddedOn = holder.itemView.findViewById<TextView>(R.id.tv_note_added_on)
        ComponentColor.setTextColor(tvDescription, textColor)
        ComponentColor.setTextColor(tvAddedBy, textColor)
        ComponentColor.setTextColor(tvAddedOn, textColor)
        val note = notesList[position]
        tvDescription.text = note.note_desc
        // An empty role shows only the adder's name; otherwise the role follows in brackets, e.g.
        // added_by Alex with role_name Manager gives "Alex (Manager)".
        tvAddedBy.text = if (note.role_name.isEmpty()) note.added_by else "${note.added_by} (${note.role_name})"
        tvAddedOn.text = note.added_on
    }
}
