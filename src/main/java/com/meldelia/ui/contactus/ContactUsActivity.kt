/*
 * Runs the contact screen, where the user sends a subject and message to the server or dials a
 * support number from the toolbar phone icon. init styles the toolbar, creates the presenter and
 * asks it for the phone numbers and subjects. The presenter answers through readContactSuccess,
 * populateContactSubjects or showSubjectField, and reports failures through showErrorLayout.
 * phoneNoList, hasSubjectList, subjectListSize and point are shared between these callbacks and
 * the click handlers. mContactUsPresenter is set in init, and every network and validation call
 * goes through it, so none of those calls may run before init.
 */
package com.meldelia.ui.contactus

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.CustomArrayAdapter
import com.meldelia.web.WebKeys
import kotlinx.android.synthetic.main.activity_contact_us.*
import kotlinx.android.synthetic.main.pop_phone_layout.view.*

class ContactUsActivity : BaseActivity(), View.OnFocusChangeListener, ContactUsView,
    InternetConnection {

    lateinit var mContactUsPresenter: ContactUsPresenter
    // Filled by readContactSuccess. When it has exactly one entry, the phone icon dials that
    // number directly. Any other size, including the initial empty list, opens the popup list
    // instead.
    var phoneNoList: List<String> = listOf()
    // Becomes true once populateContactSubjects runs. From then on, sendMailToUser validates and
    // reads the spinner rather than the subject text field.
    var hasSubjectList: Boolean = false
    // Holds the action bar height in pixels, read from the theme in init. The popup is shifted
    // down by this amount so it opens below the phone icon.
    var actionBarSize = 30
    // Holds the on-screen position of the phone icon, recorded in onWindowFocusChanged and used as
    // the anchor for the phone popup.
    lateinit var point: Point
    // Counts the server's subjects. Because a blank entry is appended after them, this count is
    // also the spinner position of that blank entry.
    var subjectListSize = 0


    // pos is the type code passed to isInternetConnected. A value of 0 comes from the two fetches
    // and refetches both; 1 comes from sendMailToUser and resends the mail.
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> {
                getContactNumberFromServer()
                getContactSubjectsFromServer()
            }
            1 -> sendMailToUser()
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_contact_us
    }

    override fun showErrorLayout(errorMessage: String, type: Int) {
        // Both branches hide the mail form and the send button. Only a non-zero type also hides
        // the toolbar phone icon. In either case the message is then shown in the empty layout.
        if (type == 0) {
            cl_contact_mail_layout.visibility = View.GONE
            btn_contact_via_mail.visibility = View.GONE
        } else {
            cl_contact_mail_layout.visibility = View.GONE
            btn_contact_via_mail.visibility = View.GONE
            il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).visibility = View.GONE
        }
        AppConstants.setErrorLayoutVisible(il_contact_empty_message, errorMessage)
    }

    override fun errorMessage(message: String) {
        showToast(message)
    }

    override fun readContactSuccess(contactNumbers: String) {
        phoneNoList = listOf()
        // Strips the brackets and splits on commas, so "[111,222]" becomes ["111","222"]. Spaces
        // are kept, so "[111, 222]" gives " 222". An input of "[]" gives [""], a single entry,
        // which sends the click handler down the direct-dial path.
        phoneNoList = contactNumbers.replace("[", "").replace("]", "").split(",")
    }

    override fun sendMailResponseMessage(message: String) {
        // Called after the server answers the send request; the screen closes right after showing
        // the message.
        showToast(message)
        finish()
    }

    override fun onFocusChange(viewItem: View?, hasValue: Boolean) {
        // hasValue is false when the field loses focus, and validation runs only then. Index 0
        // stands for the subject field and 1 for the message field.
        when (viewItem?.id) {
            R.id.ed_contact_subject -> {
                if (!hasValue) mContactUsPresenter.fieldValidationFrom(
                    ed_contact_subject,
                    0,
                    til_contact_subject,
                    "Subject"
                )
            }

            R.id.ed_contact_message -> {
                if (!hasValue) mContactUsPresenter.fieldValidationFrom(
                    ed_contact_message,
                    1,
                    til_contact_message,
                    "Message"
                )
            }
        }
    }

    override fun init() {
        // The TypedArray must be recycled after reading. If the theme lacks the attribute, the
        // height falls back to 0.
        var styledAttributes = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        actionBarSize = styledAttributes.getDimension(0, 0F).toInt()
        styledAttributes.recycle()
        ComponentColor.setNavigationBarTheme(il_contact_bar, 1, this, iv_contact_us_main)
        il_contact_bar.findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName("left_contact_us", mCompanyCode,"Contact Us")
        // The referral view is reused as the phone icon; its text is a Font Awesome glyph shown in
        // the fontAwesome typeface.
        il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).visibility = View.VISIBLE
        il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).typeface =
            AdvocateApp.fontAwesome
        il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).text =
            resources.getString(R.string.fa_phone)
        il_contact_bar.findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
        // The presenter is created before the fetch calls and applyDefaultValidation because all
        // of them go through it.
        mContactUsPresenter = ContactUsPresenter(this, mCustomDialog)
        getContactNumberFromServer()
        setScreenTheme()
        mContactUsPresenter.applyDefaultValidation()
        getContactSubjectsFromServer()
        setListener()
    }

    private fun setScreenTheme() {
        ComponentColor.setButtonBorderDrawable(btn_contact_via_mail)
        ComponentColor.setTextColor(btn_contact_via_mail, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        ComponentColor.setInputTextLayoutAndInputEditLayout(ed_contact_subject, til_contact_subject)
        ComponentColor.setInputTextLayoutAndInputEditLayout(ed_contact_message, til_contact_message)
    }

    // Used only in dropdown mode, and is called from populateContactSubjects.
    private fun setScreenMultipleSubjectTheme() {
        ComponentColor.setSpinnerLayout(sp_select_contact_subject)
        ComponentColor.setTextColor(tv_spinner_hint_text, AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
    }

    private fun getContactNumberFromServer() {
        // Both fetches pass type 0, so a connection failure leads Retry to run both fetches again.
        if (AppConstants.isInternetConnected(
                this,
                this,
                cl_contact_us_main,
                0
            )
        ) mContactUsPresenter.getContactPhone()
    }

    private fun getContactSubjectsFromServer() {
        if (AppConstants.isInternetConnected(
                this,
                this,
                cl_contact_us_main,
                0
            )
        ) mContactUsPresenter.getContactSubjects()
    }

    private fun setListener() {
        ed_contact_message.onFocusChangeListener = this
        ed_contact_subject.onFocusChangeListener = this
        btn_contact_via_mail.setOnClickListener { sendMailToUser() }
        il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            if (phoneNoList.size == 1) {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phoneNoList[0], null)
                    )
                )
            } else {
                showPopup(this, point)
            }
        }
    }

    private fun sendMailToUser() {
        if (AppConstants.isInternetConnected(
                this,
                this,
                cl_contact_us_main,
                1
            )
        ) {
            // The results of these validations are not read here; the map is built and passed to
            // sendMailValidation either way.
            if (hasSubjectList) mContactUsPresenter.fieldSpinnerValidationForm(
                tv_spinner_hint_text,
                sp_select_contact_subject.selectedItem,
                sp_select_contact_subject
            ) else mContactUsPresenter.fieldValidationFrom(
                ed_contact_subject,
                0,
                til_contact_subject,
                "Subject"
            )

            mContactUsPresenter.fieldValidationFrom(
                ed_contact_message,
                1,
                til_contact_message,
                "Message"
            )

            val mHashMap: HashMap<String, String> = HashMap()
            // Because of precedence, trim applies only to the text-field branch; the spinner's
            // item text is used as is.
            mHashMap["subject"] =
                if (hasSubjectList) sp_select_contact_subject.selectedItem.toString() else ed_contact_subject.text.toString()
                    .trim()
            mHashMap["comment"] =
                ed_contact_message.text.toString().trim()
            mHashMap["user_id"] =
                AdvocatePreference.getStringValue("user_id", "")!!
            // The same key names both the preference that is read and the request field that is
            // sent.
            mHashMap[WebKeys.DesignAPIKeys.COMPANY_ID.key] = AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.COMPANY_ID.key,
                ""
            )!!
            mContactUsPresenter.sendMailValidation(mHashMap)
        }
    }

    // Runs on both gaining and losing focus and overwrites point with the icon's current screen
    // coordinates.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        val location = IntArray(2)
        il_contact_bar.findViewById<TextView>(R.id.ivAddReferral).getLocationOnScreen(location)

        point = Point()
        point.x = location[0]
        point.y = location[1]
    }

    // The popup has a fixed size of 500 by 650 pixels and is focusable. For example, with the icon
    // at (900, 80) and an action bar 168 pixels tall, it opens at (900, 248).
    private fun showPopup(context: Activity, p: Point) {
        val inflater: LayoutInflater =
            context.let { LayoutInflater.from(it) }
        val popupView: View = inflater.inflate(R.layout.pop_phone_layout, null, false)
        val popupWindow = context.let { PopupWindow(it) }
        popupWindow.contentView = popupView
        popupWindow.width = 500
        popupWindow.height = 650
        popupWindow.isFocusable = true
        popupWindow.animationStyle = R.style.popup_window_animation_phone
        popupView.rv_phone_listing.layoutManager = LinearLayoutManager(context)
        popupView.rv_phone_listing.adapter = ContactUsAdpater(phoneNoList)
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x, p.y + actionBarSize)
    }

    // Used when there is no subject list, so the user types a free-text subject instead.
    override fun showSubjectField() {
        til_contact_subject.visibility = View.VISIBLE
        til_contact_subject_dropdown.visibility = View.GONE
    }

    // Copies the options and appends a blank entry that serves as the "nothing chosen"
    // placeholder. For example, ["Billing","Support"] gives subjectListSize 2 and the list
    // ["Billing","Support",""].
    override fun populateContactSubjects(options: List<String>) {
        hasSubjectList = true
        til_contact_subject_dropdown.visibility = View.VISIBLE
        til_contact_subject.visibility = View.GONE
        setScreenMultipleSubjectTheme()
        var mList = ArrayList<String>()
        subjectListSize = options.size

        mList.clear()

        for (st in options) {
            mList.add(st)
        }

        mList.add("")

        // The text colour is parsed from the stored design colour string.
        val dataAdapter =
            CustomArrayAdapter(
                this,
                R.layout.spinner_item,
                mList,
                Color.parseColor(AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!)
            )
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // Matches the dropdown width to the spinner's width at the moment this runs.
        sp_select_contact_subject.dropDownWidth =
            sp_select_contact_subject.width//this is the way to solve width

        sp_select_contact_subject.adapter = dataAdapter

        sp_select_contact_subject.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The trailing empty item stands for no subject chosen yet; hide the hint then
                    if (subjectListSize > 0 && position == subjectListSize) {
                        tv_spinner_hint_text.text = getString(R.string.select_subject)
                        tv_spinner_hint_text.visibility = View.INVISIBLE
                    } else {
                        tv_spinner_hint_text.text = getString(R.string.subject)
                        tv_spinner_hint_text.visibility = View.VISIBLE
                        // Validates the newly chosen subject by its position. Clearing the message
                        // field's focus afterwards fires its focus listener, which validates the
                        // message if that field had focus.
                        mContactUsPresenter.fieldSpinnerValidationForm(
                            tv_spinner_hint_text,
                            sp_select_contact_subject.selectedItemPosition,
                            sp_select_contact_subject
                        )
                        ed_contact_message.clearFocus()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    tv_spinner_hint_text.text = getString(R.string.select_subject)
                    tv_spinner_hint_text.visibility = View.INVISIBLE
                }
            }

        // Preselects the trailing blank entry, so no subject appears chosen. onItemSelected then
        // sees position == subjectListSize and hides the hint.
        sp_select_contact_subject.setSelection(mList.size-1)


    }

}
