/*
 * Shows the notes of a lead in a themed screen, using the notes already stored in
 * WebKeys.leadNotesList. BaseActivity supplies the layout through getLayout and runs init. init
 * themes the navigation bar first and then shows either the empty state or a list backed by
 * ShowNotesAdapter. Because the list is not fetched here, it must be filled before this screen
 * starts.
 */
package com.meldelia.ui.leadsdetails

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.database.DBHelper
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

class ShowNotesActivity : BaseActivity() {


    override fun getLayout(): Int {
        return R.layout.activity_show_notes
    }

    override fun init() {
        applyScreenTheme()
        // With no notes, the list is hidden and the shared error layout shows "No note added yet".
        // Otherwise the empty view is hidden and the adapter is attached.
        if (WebKeys.leadNotesList.isEmpty()) {
            findViewById<RecyclerView>(R.id.rv_lead_notes_list).visibility = View.GONE
            AppConstants.setErrorLayoutVisible(findViewById(R.id.il_note_empty_view), "No note added yet")
        } else {
            findViewById<View>(R.id.il_note_empty_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_lead_notes_list).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_lead_notes_list).layoutManager = LinearLayoutManager(this)
            // The adapter gets the shared WebKeys list itself, so it reflects whatever that list
            // holds when it is built.
            findViewById<RecyclerView>(R.id.rv_lead_notes_list).adapter = ShowNotesAdapter(WebKeys.leadNotesList)
        }
    }


    /**
     * Styles the included navigation bar and hides its right-hand text. The back image calls
     * onBackPressed, and the title comes from DBHelper for this company.
     */
    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(findViewById(R.id.il_note_navigation), 1,
                this, findViewById(R.id.iv_note_background_image))

        findViewById<View>(R.id.il_note_navigation).findViewById<TextView>(R.id.textRight).visibility = View.GONE
        findViewById<View>(R.id.il_note_navigation).findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        // DBHelper.getTitleName is looked up with the key "scr_title_notes" and mCompanyCode from
        // BaseActivity, and "Notes" is passed as the last argument.
        findViewById<View>(R.id.il_note_navigation).findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName("scr_title_notes", mCompanyCode, "Notes")
    }


}
