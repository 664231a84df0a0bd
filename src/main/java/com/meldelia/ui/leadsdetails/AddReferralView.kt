/*
 * Callbacks of the referral screen: added referral, error text, field configuration keyed by field
 * code, and lead notes.
 */
package com.meldelia.ui.leadsdetails

import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.model.NoteResult

interface AddReferralView {
    fun ReferralAdded(addedReferral: String)
    fun ErrorMessage(errorMessage: String)
    fun FieldConfig(hashMapFieldConfig: HashMap<String, MandatoryFieldSetting>)
    fun leadNoteDetails(list: MutableList<NoteResult>)
}
