/*
 * View callbacks for the contact screen: errors, contact numbers, mail results and subject field
 * options.
 */
package com.meldelia.ui.contactus

interface ContactUsView {
    fun showErrorLayout(errorMessage: String, type: Int)
    fun errorMessage(message: String)
    fun readContactSuccess(contactNumbers: String)
    fun sendMailResponseMessage(message: String)
    fun showSubjectField()
    fun populateContactSubjects(options: List<String>)
}
