/*
 * Shows a lead form that either creates a new lead or shows, and then lets the user edit, the lead
 * held in WebKeys.selectedLead; WebKeys.ACTION equal to "ADD_LEAD" selects creation. init() styles
 * the screen and asks AddLeadPresenter for the form's field configuration. The FieldConfig
 * callback stores that map in hashMapFieldValidation, reveals the configured fields and, outside
 * add mode, requests the lead's notes. Until the map exists, focus validation and the edit icon do
 * nothing, and the submit path only re-requests the map. Submitting runs per-field checks keyed by
 * AppConstants.viewValidationAll and sends a create or edit request with the optional cropped
 * attachment, while contact import, permission prompts and cropping report back through
 * onRequestPermissionsResult and onActivityResult.
 */
package com.meldelia.ui.leadsdetails

import android.Manifest
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.InternetConnection
import com.meldelia.interfaces.OnTimeSlotListener
import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.model.NoteResult
import com.meldelia.model.TimeSlotModel
import com.meldelia.ui.PrivacyPolicyActivity
import com.meldelia.ui.dashborad.setTextColorValue
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.ImagePopScreen
import com.meldelia.utils.LoadingDialog
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_add_lead.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

 /**
  * AddLeadActivity receives presenter results through AddReferralView (FieldConfig,
  * leadNoteDetails, ReferralAdded, ErrorMessage). It validates a field each time the field loses
  * focus, reruns a failed network step through Retry, handles confirmation dialog buttons through
  * IDialogInterface, and takes time slot picks through OnTimeSlotListener.
  */
 class AddLeadActivity : BaseActivity(), AddReferralView, View.OnFocusChangeListener, InternetConnection,IDialogInterface,
  OnTimeSlotListener {
    /**
     * Sent with every create and edit request. init() gives it a first value built from the stored
     * "logo" string, so the lateinit is set before any submit. A successful crop replaces it with
     * the cropped file under the "utility_image" form name.
     */
    private lateinit var multiPartUploadDocument: MultipartBody.Part
    /**
     * Built in applyThemes for add mode or in setLeadDetails for view mode. The edit icon later
     * switches it to clickable.
     */
    private lateinit var mTimeSlotAdapter: TimeSlotAdapter
    /**
     * Filled only outside add mode, with lead_id and affiliate_id, and sent by getLeadNoteList.
     */
    private val leadNotesParams = HashMap<String, String>()
    /**
     * Request code for the READ_CONTACTS request. onRequestPermissionsResult uses it to tell the
     * contacts flow from the upload flow.
     */
    private var permissionCodeForReadContact = 200
    /**
     * Request code for the camera and storage request made by getAllPermission or by confirmation
     * type 1.
     */
    private val requestCodeUploadDocumentPermissions = 124
    /**
     * Collects permission names through VaildationManager.addPermission and is never cleared. The
     * whole list is passed to requestPermissions.
     */
    private var permissionsList = ArrayList<String>()
    /**
     * Request code for the contact picker. onActivityResult matches it before reading the picked
     * contact.
     */
    private var pickContactRequestCode = 10
    /**
     * True while the time picker is open, so repeated touches on the time field do not open more
     * dialogs. It is cleared on cancel or after a time is set.
     */
    private var isBoolean = false
    private var timeSlotValue: ArrayList<TimeSlotModel> = arrayListOf()
    /**
     * Assigned only in FieldConfig. Several entry points check isInitialized before they read it,
     * because touching a lateinit that was never set throws.
     */
    private lateinit var hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>
    /**
     * Label of the chosen slot, such as "12 PM - 4 PM". It is sent as the time to contact and
     * passed to the time validation. In view mode it starts as the lead's stored value.
     */
    private var timeSlotName = ""

    /**
     * When true, showList also runs the utility_image upload check. It stays false only when an
     * existing lead already has an image.
     */
    private var isPhotoValidation: Boolean = false
    /**
     * Set only after a successful crop. Create and edit requests pass it so the presenter can tell
     * whether the attachment part holds a real image.
     */
    private var isDocumentPhotoSelected: Boolean = false
    /**
     * Destination for the cropped image bytes. It lives in app-specific external storage when that
     * is mounted, and in internal storage otherwise.
     */
    private lateinit var mFileTemp: File
    private lateinit var mAddReferralPresenter: AddLeadPresenter
    private lateinit var mDialog: LoadingDialog
    /**
     * Reruns the step whose isInternetConnected call failed, matched by its last argument: 0
     * reloads the field configuration, 1 retries submission, and 2 reloads lead notes.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> {
                requestForFieldValidation()
            }
            1 -> {
                showList()
            }
            2 -> {
                getLeadNoteList()
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_add_lead
    }

    /**
     * Order matters here: the presenter must exist before requestForFieldValidation uses it, and
     * applyThemes must build the slot adapter before the edit icon can toggle it.
     */
    override fun init() {
        mDialog = LoadingDialog(this@AddLeadActivity)
        mAddReferralPresenter = AddLeadPresenter(this@AddLeadActivity, mCustomDialog)
        applyThemes()

        nl_add_referral.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            AppConstants.hideSoftKeyboard(this@AddLeadActivity, currentFocus)
            finish()
        }
        setClickListener()
        requestForFieldValidation()
        setFocusListener()
        setTermsTextView()
        // Builds a default attachment part from the stored "logo" string. mFileTemp stays lateinit
        // until the next block, so this part only makes sure multiPartUploadDocument is set when
        // no photo has been cropped.
        val fileName = AdvocatePreference.getStringValue("logo", "")!!
        val reqFile =
            RequestBody.create(MediaType.parse("image/*"), fileName)
        multiPartUploadDocument = reqFile.let {
            MultipartBody.Part.createFormData("image", fileName, it)
        }

        // Picks where the cropped copy is written. External app storage is used when its state is
        // MEDIA_MOUNTED, and filesDir otherwise.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            mFileTemp = File(this@AddLeadActivity.getExternalFilesDir(null)?.absolutePath, "my_dp.jpeg")
        } else {
            mFileTemp = File(this@AddLeadActivity.filesDir, "my_dp.jpeg")
        }
        // When letters are allowed, postal codes get the app's text filter. Otherwise the field
        // accepts only signed numeric input.
        if (AppConstants.isAllowLetterInZipCode()) {
            AppConstants.addEditTextFiltering(ed_add_referral_postalCode)
        } else {
            ed_add_referral_postalCode.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
    }

    /**
     * Asks the presenter for the field configuration only when online. The trailing 0 makes a
     * later Retry call this method again.
     */
    private fun requestForFieldValidation() {
        if (AppConstants.isInternetConnected(
                this@AddLeadActivity,
                this@AddLeadActivity,
                rel_main_create_account, 0
            )
        ) {
            mAddReferralPresenter.getFieldValidation()
        }
    }

    /**
     * Keeps the notes in WebKeys.leadNotesList, which onFocusChange, showList and the edit icon
     * read to decide whether a new note is required. The View Notes button appears only when at
     * least one note exists.
     */
    override fun leadNoteDetails(list: MutableList<NoteResult>) {
        WebKeys.leadNotesList = list
        if (list.isNotEmpty()) {
            btn_view_referral_notes.visibility = View.VISIBLE
            btn_view_referral_notes.text = "View Notes"
        } else {
            btn_view_referral_notes.visibility = View.GONE
        }
    }

    /**
     * Clears the list first so repeated calls always leave exactly three unselected slots. These
     * labels must match a lead's stored time_to_contact exactly for setLeadDetails to preselect
     * one.
     */
    private fun setTimeSlotArray() {
        timeSlotValue.clear()
        timeSlotValue.add(TimeSlotModel("8 AM - 12 PM", false))
        timeSlotValue.add(TimeSlotModel("12 PM - 4 PM", false))
        timeSlotValue.add(TimeSlotModel("4 PM - 8 PM", false))
    }

    private fun setClickListener() {
        // The listener returns true, which consumes the touch, so the field's own touch handling
        // does not run and only the time picker opens.
        ed_add_referral_time_to_contact.setOnTouchListener(View.OnTouchListener { _, _ ->
            if (!isBoolean) {
                isBoolean = true
                showTimeSelectionDialog()
            }
            return@OnTouchListener true
        })

        // The contact import icon appears only in add mode; viewing or editing a lead never offers
        // it.
        nl_add_referral.findViewById<TextView>(R.id.tv_import_contact).visibility =
            if (WebKeys.ACTION == "ADD_LEAD") View.VISIBLE else View.GONE
        nl_add_referral.findViewById<TextView>(R.id.tv_import_contact).setOnClickListener {
            importContacts()
        }

        // Below API 23 there are no runtime permissions, so the cropper starts at once.
        tv_add_referral_add_attachment.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The WRITE_EXTERNAL_STORAGE check applies only up to API 29. Above that, this
                // branch is passed over and only camera and image-read access are checked.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                        this@AddLeadActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // getAllPermission runs only when the camera and the image-read permission are
                    // both missing. If either one is granted, the cropper starts. The read
                    // permission is READ_EXTERNAL_STORAGE up to API 32 and READ_MEDIA_IMAGES after
                    // that.
                    if (ContextCompat.checkSelfPermission(
                            this@AddLeadActivity,
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                        && (if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) ContextCompat.checkSelfPermission(
                            this@AddLeadActivity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED else ContextCompat.checkSelfPermission(
                            this@AddLeadActivity,
                            Manifest.permission.READ_MEDIA_IMAGES
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        getAllPermission()
                    } else {
                        startDialog()
                    }
                } else {
                    getAllPermission()
                }
            } else {
                startDialog()
            }
        }
        // Opens the stored image of the selected lead in a popup. The !! throws if the lead has no
        // utility_image value.
        iv_add_referral_show_attach_document.setOnClickListener {
            ImagePopScreen(this@AddLeadActivity).openDialogImageShow(
                WebKeys.selectedLead?.utility_image!!
            )
        }
        tv_qr_scanner.setOnClickListener {
            showToast("QR Code Scanner")
        }
    }

    /**
     * For each permission, a false result from VaildationManager.addPermission adds a readable
     * label ("camera" or "storage") that is used in the explanation dialog. The method does
     * nothing below API 23.
     */
    private fun getAllPermission() {
        val builder = StringBuilder()
        val list = ArrayList<String>()
        var isValidate = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!VaildationManager.addPermission(
                    permissionsList,
                    Manifest.permission.CAMERA,
                    this@AddLeadActivity
                )
            ) {
                list.add("camera")
            }

            // Asks for the image-read permission that matches the API level, READ_EXTERNAL_STORAGE
            // up to API 32 and READ_MEDIA_IMAGES above it. A false result marks storage as already
            // named, through isValidate.
            if (if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) !VaildationManager.addPermission(
                    permissionsList,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    this@AddLeadActivity
                ) else !VaildationManager.addPermission(
                    permissionsList,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    this@AddLeadActivity
                )
            ) {
                list.add("storage")
                isValidate = true
            }
            // WRITE_EXTERNAL_STORAGE matters only up to API 29. isValidate stops a second
            // "storage" label when the read check already added one.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !VaildationManager.addPermission(
                    permissionsList,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    this@AddLeadActivity
                ) && !isValidate
            ) {
                list.add("storage")
            }

            // With labels, the dialog text is the prefix string followed by labels joined with "
            // and ", for example "<prefix> camera and storage". Pressing Ok reaches onYesClick
            // type 1. With no labels, permissionsList is requested at once.
            if (permissionsList.size > 0) {
                if (list.size > 0) {
                    builder.append(getString(R.string.permission_prefix_files) + " " + list[0])
                    for (i in 1 until list.size) {
                        builder.append(" and " + list[i])
                    }
                    (ConfirmationDialog(
                        this@AddLeadActivity,
                        1,
                        this
                    )).openDialogForConfirmation(builder.toString(), "Ok", "Cancel")
                } else {
                    ActivityCompat.requestPermissions(
                        this@AddLeadActivity,
                        permissionsList.toTypedArray(),
                        requestCodeUploadDocumentPermissions
                    )
                }
            }
        }
    }

    /**
     * Opens the crop screen with guidelines and a fixed aspect ratio. The result comes back to
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startDialog() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
            .start(this@AddLeadActivity)
    }

    /**
     * Without READ_CONTACTS on API 23 and above, an explanation dialog of type 2 appears, and its
     * Ok button requests the permission. Otherwise the system contact picker opens and replies
     * under pickContactRequestCode.
     */
    private fun importContacts() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && checkSelfPermission(
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val dialog =
                ConfirmationDialog(
                    this@AddLeadActivity,
                    2,
                    this
                )
            dialog.openDialogForConfirmation(
                getString(R.string.contacts_permission),
                "Ok",
                "Cancel"
            )
        } else {
            startActivityForResult(
                Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                ), pickContactRequestCode
            )
        }
    }

    /**
     * Every listed field reports to onFocusChange, which checks a field when it loses focus. The
     * product name field is not included.
     */
    private fun setFocusListener() {
        ed_add_referral_time_to_contact.onFocusChangeListener = this
        ed_add_referral_firstName.onFocusChangeListener = this
        ed_add_referral_lastName.onFocusChangeListener = this
        ed_add_referral_emailAddress.onFocusChangeListener = this

        ed_add_referral_note.onFocusChangeListener = this
        ed_add_referral_phone.onFocusChangeListener = this
        ed_add_referral_street_bottom.onFocusChangeListener = this
        ed_add_referral_street_top.onFocusChangeListener = this
        ed_add_referral_state.onFocusChangeListener = this
        ed_add_referral_city.onFocusChangeListener = this
        ed_add_referral_postalCode.onFocusChangeListener = this
    }

    /**
     * Each case runs only on focus loss and passes the field, its layout, the server key and the
     * config map to the matching AppConstants check. Name fields and email use their own
     * validators; all other fields use the general one.
     */
    override fun onFocusChange(editText: View?, hasFocusChange: Boolean) {
        // Focus changes can happen before FieldConfig has delivered the configuration. Returning
        // here avoids reading the lateinit map.
        if (!::hashMapFieldValidation.isInitialized) return
        when (editText!!.id) {
            R.id.ed_add_referral_time_to_contact -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_time_to_contact,
                        textInputEditText = til_add_referral_time_to_contact,
                        key = "time",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_firstName -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkFirstLastNameValidation(
                        ed_edit = ed_add_referral_firstName,
                        textInputEditText = til_add_referral_firstName,
                        key = "first_name",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_lastName -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkFirstLastNameValidation(
                        ed_edit = ed_add_referral_lastName,
                        textInputEditText = til_add_referral_lastName,
                        key = "last_name",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_emailAddress -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkEmailAddressFieldValidation(
                        ed_edit = ed_add_referral_emailAddress,
                        textInputEditText = til_add_referral_emailAddress,
                        key = "email",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_note -> {
                if (hasFocusChange.not()) {
                    // Once the lead already has notes, a new note is not checked on blur; showList
                    // skips it the same way.
                    if (WebKeys.leadNotesList.isEmpty()){
                        AppConstants.checkAllOtherFieldValidation(
                            ed_edit = ed_add_referral_note,
                            textInputEditText = til_add_referral_note,
                            key = "note",
                            hashMapFieldValidation = hashMapFieldValidation,
                            mContext = this@AddLeadActivity
                        )
                    }
                }
            }
            R.id.ed_add_referral_phone -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_phone,
                        textInputEditText = til_add_referral_phone,
                        key = "phone",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_street_top -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_street_top,
                        textInputEditText = til_add_referral_street_top,
                        key = "street1",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_street_bottom -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_street_bottom,
                        textInputEditText = til_add_referral_street_bottom,
                        key = "street2",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_state -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_state,
                        textInputEditText = til_add_referral_state,
                        key = "state",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_city -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_city,
                        textInputEditText = til_add_referral_city,
                        key = "city",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
            R.id.ed_add_referral_postalCode -> {
                if (hasFocusChange.not()) {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_postalCode,
                        textInputEditText = til_add_referral_postalCode,
                        key = "zip",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
            }
        }
    }

    /**
     * Sets the title, the product field and the slot list according to WebKeys.ACTION, then styles
     * the icons, buttons, input layouts and checkbox from stored design values.
     */
    private fun applyThemes() {
        ComponentColor.setNavigationBarTheme(
            nl_add_referral,
            1, this@AddLeadActivity,
            iv_add_referral_main
        )
        nl_add_referral.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        if (WebKeys.ACTION == "ADD_LEAD") {
            nl_add_referral.findViewById<TextView>(R.id.textTitle).text =
                DBHelper.getTitleName(
                    "left_add_referrals",
                    mCompanyCode,
                    getString(R.string.add_referral)
                )
            // With exactly one product in the list, the product field is left as it is. Otherwise
            // it is hidden when there is exactly one tier, and it shows the selected product name.
            if (WebKeys.productList.size != 1) {
                til_add_referral_product_name.visibility = if (WebKeys.productTierList.size == 1) View.GONE else View.VISIBLE
                ed_add_referral_product_name.setText(WebKeys.selectedProduct?.product_name.toString())
            }
            // Resets the shared notes list, so notes left from an earlier viewed lead do not turn
            // off note validation for the new lead.
            WebKeys.leadNotesList = arrayListOf()
            setEnableEditText(true)
            setTimeSlotArray()
            rv_timeslot.layoutManager =
                LinearLayoutManager(
                    this@AddLeadActivity,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            // In add mode the slots start unselected and clickable. A tap reaches
            // timeSlotSelected.
            mTimeSlotAdapter = TimeSlotAdapter(timeSlotValue, this@AddLeadActivity)
            mTimeSlotAdapter.isClickable(true)
            rv_timeslot.adapter = mTimeSlotAdapter
        } else {
            nl_add_referral.findViewById<TextView>(R.id.textTitle).text =
                DBHelper.getTitleName(
                    "scr_title_referral_info",
                    mCompanyCode,
                    getString(R.string.referral_info)
                )

            // Prepares the notes request that setMandatoryStar triggers once the field
            // configuration arrives. Fields start read-only until the edit icon is pressed.
            leadNotesParams["lead_id"] = WebKeys.selectedLead?.lead_id.toString()
            leadNotesParams["affiliate_id"] =
                AdvocatePreference.getStringValue("user_id", "")!!
            setEnableEditText(false)
            setLeadDetails()
        }
        AppConstants.setFontAwesomeProperties(tv_import_contact, resources.getString(R.string.fa_icon_import_contact))
        tv_import_contact.setTextColorValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key)

        AppConstants.setFontAwesomeProperties(tv_qr_scanner, resources.getString(R.string.fa_icon_qr_scanner))

        ComponentColor.setTextColor(
            terms_textview_add_referral, AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key,
                "")!!
        )
        // Each of the four action buttons gets the border drawable and the stored button text
        // color, so every state of the screen looks the same.
        ComponentColor.setButtonBorderDrawable(btn_send_referral)
        ComponentColor.setButtonBorderDrawable(btn_save_edit_referrals)
        ComponentColor.setButtonBorderDrawable(btn_view_referral_notes)
        ComponentColor.setButtonBorderDrawable(btn_my_sys)
        ComponentColor.setTextColor(
            btn_send_referral, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key,
                "")!!
        )
        ComponentColor.setTextColor(
            btn_save_edit_referrals, AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key,
                ""
            )!!
        )
        tv_preffered_time_title.setTextColorValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        ComponentColor.setTextColor(
            btn_view_referral_notes, AdvocatePreference.getStringValue( WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key,
                "")!!
        )
        ComponentColor.setTextColor(
            btn_my_sys, AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key,
                ""
            )!!
        )

        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_firstName, til_add_referral_firstName)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_lastName, til_add_referral_lastName)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_emailAddress, til_add_referral_emailAddress)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_time_to_contact, til_add_referral_time_to_contact)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_product_name, til_add_referral_product_name)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_phone, til_add_referral_phone)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_street_top, til_add_referral_street_top)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_street_bottom, til_add_referral_street_bottom)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_city, til_add_referral_city)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_state, til_add_referral_state)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_postalCode, til_add_referral_postalCode)
        ComponentColor.setInputTextLayoutAndInputEditLayout (ed_add_referral_note, til_add_referral_note)

        // The attachment view uses the icon font, and errorType 1 sets its first color state
        // before any validation result.
        tv_add_referral_add_attachment.typeface = AdvocateApp.fontAwesome
        ComponentColor.setUploadDocumentColor(
            tvAddAttachmentView = tv_add_referral_add_attachment,
            tvAttachmentMessage = tv_add_referral_attachment_message,
            tvAttachmentBottomLine = tv_add_referral_attachment_bottom_line,
            errorType = 1
        )

        // When no checkbox color is stored, the terms checkbox is tinted white; otherwise the
        // stored string goes through Color.parseColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val color =
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_CHECKBOX_COLOR.key, "")!!
            if (color.isEmpty()) {
                chk_terms_add_referral.buttonTintList =
                    ColorStateList.valueOf(Color.parseColor("#ffffff"))
            } else {
                chk_terms_add_referral.buttonTintList =
                    ColorStateList.valueOf(Color.parseColor(color))
            }
        }
    }

    /**
     * Fills the read-only view of WebKeys.selectedLead and wires the edit icon that turns the
     * screen into an edit form.
     */
    private fun setLeadDetails() {
        setTimeSlotArray()
        // Preloading timeSlotName means an edit submitted without a new slot tap still sends the
        // lead's existing time.
        timeSlotName = WebKeys.selectedLead?.time_to_contact!!
        var mutableList = arrayListOf<TimeSlotModel>()
        mutableList.clear()
        mutableList.addAll(timeSlotValue)
        // Copies the three slots and replaces the one whose label equals the lead's value with a
        // selected copy. For example, a stored "4 PM - 8 PM" selects index 2. A value that matches
        // none leaves every slot unselected.
        mutableList.forEachIndexed { index, timeSlotModel ->
            if (timeSlotModel.timeSlotName == WebKeys.selectedLead?.time_to_contact) {
                mutableList[index] = TimeSlotModel(timeSlotModel.timeSlotName, true)
            }
        }

        rv_timeslot.layoutManager =
            LinearLayoutManager(this@AddLeadActivity, LinearLayoutManager.HORIZONTAL, false)
        mTimeSlotAdapter = TimeSlotAdapter(mutableList, this@AddLeadActivity)
        mTimeSlotAdapter.isClickable(false)
        rv_timeslot.adapter = mTimeSlotAdapter

        ed_add_referral_firstName.setText(WebKeys.selectedLead?.firstname)
        ed_add_referral_lastName.setText(WebKeys.selectedLead?.lastname)
        ed_add_referral_emailAddress.setText(WebKeys.selectedLead?.email)
        // The note input stays hidden while viewing and appears only after the edit icon is
        // pressed.
        ed_add_referral_note.visibility = View.GONE
        til_add_referral_note.visibility = View.GONE
        ed_add_referral_phone.setText(VaildationManager.placeContentSymbol(WebKeys.selectedLead?.phone!!))
        // The btn_my_sys button is shown, and the product field hidden, only for the app variant
        // checked here when the stored "advocate_salesrep" value is "1". In every other case the
        // product field is shown.
        if (AppConstants.isIonSolarApp()) {
            if (AdvocatePreference.getStringValue("advocate_salesrep","")!! == "1"){
                btn_my_sys.visibility = View.VISIBLE
                til_add_referral_product_name.visibility = View.GONE
            }else{
                btn_my_sys.visibility = View.GONE
                til_add_referral_product_name.visibility = View.VISIBLE
            }
        }else{
            btn_my_sys.visibility = View.GONE
            til_add_referral_product_name.visibility = View.VISIBLE
        }
        ed_add_referral_product_name.setText(WebKeys.selectedLead?.product_name.toString())
        ed_add_referral_street_top.setText(WebKeys.selectedLead?.street1)
        ed_add_referral_street_bottom.setText(WebKeys.selectedLead?.street2)
        ed_add_referral_state.setText(WebKeys.selectedLead?.state)
        ed_add_referral_city.setText(WebKeys.selectedLead?.city)
        ed_add_referral_postalCode.setText(WebKeys.selectedLead?.zip)

        // INVISIBLE, not GONE, keeps the toolbar's right slot in place when editing is not
        // allowed.
        val isUpdateLeadAllow = AdvocatePreference.getBooleanValue("is_show_add_referral_hide_show", false)

        nl_add_referral.findViewById<TextView>(R.id.textRight).visibility =
            if (isUpdateLeadAllow) View.VISIBLE else View.INVISIBLE
        AppConstants.setFontAwesomeProperties(
            nl_add_referral.findViewById<TextView>(R.id.textRight),
            resources.getString(R.string.fa_edit)
        )
        // Ignored until the field configuration has arrived. After that, it enables the fields and
        // slot taps, retitles the screen and swaps the notes button for the save button.
        nl_add_referral.findViewById<TextView>(R.id.textRight).setOnClickListener {
            if (!::hashMapFieldValidation.isInitialized) return@setOnClickListener
            til_add_referral_product_name.visibility = View.GONE
            btn_my_sys.visibility = View.GONE
            setEnableEditText(true)
            mTimeSlotAdapter.isClickable(true)
            nl_add_referral.findViewById<TextView>(R.id.textTitle).text =
                DBHelper.getTitleName(
                    "scr_title_referral_edit",
                    mCompanyCode,
                    getString(R.string.edit_referral)
                )
            // Without existing notes, the note field gets its normal hint and is checked on
            // submit. With notes, its entry in viewValidationAll is set to true up front and the
            // hint comes from isDefaultValueIsEmpty, so a blank note does not block saving.
            if (WebKeys.leadNotesList.isEmpty()){
                if (VaildationManager.isVisible(WebKeys.GetFormFieldCodes.NOTES.key, hashMapFieldValidation)) {
                    til_add_referral_note.visibility = View.VISIBLE
                    til_add_referral_note.hint = VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, WebKeys.GetFormFieldCodes.NOTES.key)
                }
            }else{
                if (VaildationManager.isVisible(WebKeys.GetFormFieldCodes.NOTES.key, hashMapFieldValidation)) {
                    til_add_referral_note.visibility = View.VISIBLE
                    AppConstants.viewValidationAll[WebKeys.GetFormFieldCodes.NOTES.key] = true
                    til_add_referral_note.hint = VaildationManager.isDefaultValueIsEmpty(hashMapFieldValidation, WebKeys.GetFormFieldCodes.NOTES.key)
                }
            }
            ed_add_referral_note.visibility = View.VISIBLE
            nl_add_referral.findViewById<TextView>(R.id.textRight).visibility = View.GONE
            btn_save_edit_referrals.visibility = View.VISIBLE
            btn_view_referral_notes.visibility = View.GONE
        }
    }

    /**
     * The attachment icon follows the same flag, so images can be attached only while the fields
     * are editable.
     */
    private fun setEnableEditText(isEnablesValue: Boolean) {
        ed_add_referral_time_to_contact.isEnabled = isEnablesValue
        ed_add_referral_firstName.isEnabled = isEnablesValue
        ed_add_referral_lastName.isEnabled = isEnablesValue
        ed_add_referral_emailAddress.isEnabled = isEnablesValue
        ed_add_referral_note.isEnabled = isEnablesValue
        ed_add_referral_phone.isEnabled = isEnablesValue
        ed_add_referral_street_top.isEnabled = isEnablesValue
        ed_add_referral_street_bottom.isEnabled = isEnablesValue
        ed_add_referral_state.isEnabled = isEnablesValue
        ed_add_referral_city.isEnabled = isEnablesValue
        ed_add_referral_postalCode.isEnabled = isEnablesValue
        if (isEnablesValue) tv_add_referral_add_attachment.visibility =
            View.VISIBLE else tv_add_referral_add_attachment.visibility =
            View.GONE
    }

    /**
     * Send and Save both go through showList, which chooses create or edit from WebKeys.ACTION.
     */
    fun onAddReferralClicked(view: View) {
        when (view.id) {
            R.id.btn_send_referral -> {
                showList()
            }
            R.id.btn_save_edit_referrals -> {
                showList()
            }
            R.id.btn_view_referral_notes -> {
                startActivity(Intent(this@AddLeadActivity, ShowNotesActivity::class.java))
            }
            R.id.btn_my_sys -> {
                // Collects the lead id, the trimmed current field values, the lead's advocate
                // email and the stored user email, then opens the resulting link with ACTION_VIEW.
                // The two !! calls throw if the lead has no id or no advocate email.
                val map = HashMap<String, String>()
                map["GTRLeadID"] = WebKeys.selectedLead?.lead_id!!
                map["Email"] = ed_add_referral_emailAddress.text?.trim().toString()
                map["FirstName"] = ed_add_referral_firstName.text?.trim().toString()
                map["LastName"] = ed_add_referral_lastName.text?.trim().toString()
                map["Street"] = ed_add_referral_street_top.text?.trim().toString()
                map["City"] = ed_add_referral_city.text?.trim().toString()
                map["Zip"] = ed_add_referral_postalCode.text?.trim().toString()
                map["Phone"] = ed_add_referral_phone.text?.trim().toString()
                map["State"] = ed_add_referral_state.text?.trim().toString()
                map["Advocate"] = WebKeys.selectedLead?.advocate_email!!
                map["SalesRep"] = AdvocatePreference.getStringValue("email","")!!
                Log.e("TAG", "onAddReferralClicked: " + mapToQueryString(map))
                val url = "https://referral-portal.example/GTR/${mapToQueryString(map)}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }

    /**
     * Joins entries as key=value pairs separated by "&", with a leading "?". For example, {"A":
     * "1", "B": "2"} gives "?A=1&B=2", and an empty map gives "". Values are appended as they are.
     */
    fun mapToQueryString(map: Map<String, String>): String {
        val queryString = StringBuilder()
        if (!map.isEmpty()) queryString.append("?")
        for ((key, value) in map) queryString.append(key)
            .append("=")
            .append(value)
            .append("&")
        return queryString.toString().removeSuffix("&")
    }
    /**
     * Runs once the field configuration arrives. Each field that isVisible reports as visible is
     * shown and given the configured label as its hint, and the method then starts the
     * mode-specific steps.
     */
    private fun setMandatoryStar(hashMapFieldConfig:  HashMap<String, MandatoryFieldSetting>) {
        // Registers the "addreferral" form with the validator before any visibility check reads
        // the map.
        VaildationManager.applyValidationField(hashMapFieldValidation, "addreferral")

        /**
         * set firstname hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.FIRST_NAME.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_firstName.visibility = View.VISIBLE
            til_add_referral_firstName.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.FIRST_NAME.key
            )
        }

        /**
         * set lastname hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.LAST_NAME.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_lastName.visibility = View.VISIBLE
            til_add_referral_lastName.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.LAST_NAME.key
            )
        }

        /**
         * set email hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.EMAIL.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            // The visibility check uses the GetFormFieldCodes key, but the label is read with the
            // GetFormReferralFieldCodes key; the street, city, state and zip blocks below do the
            // same.
            til_add_referral_emailAddress.visibility = View.VISIBLE
            til_add_referral_emailAddress.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.EMAIL.key
            )
        }

        /**
         * set phone number hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.PHONE.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {


            til_add_referral_phone.visibility = View.VISIBLE
            til_add_referral_phone.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.PHONE.key
            )
        }


        // isDocumentVisible
        if (VaildationManager.isVisible(
                WebKeys.GetFormFieldCodes.UTILITY_IMAGE.key,
                hashMapFieldConfig
            )
        ) {
            // The attachment area is shown only when the utility image field is configured, and
            // its label comes from that field's name.
            cl_document_uploading.visibility = View.VISIBLE
            tv_add_referral_attachment_message.visibility = View.VISIBLE
            tv_add_referral_attachment_message.text = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.UTILITY_IMAGE.key
            )
        }

        /**
         * set street address top hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.STREET1.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_street_top.visibility = View.VISIBLE
            til_add_referral_street_top.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.STREET1.key
            )
        }

        /**
         * set street address bottom hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.STREET2.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_street_bottom.visibility = View.VISIBLE
            til_add_referral_street_bottom.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.STREET2.key
            )
        }

        /**
         * set address city hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.CITY.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_city.visibility = View.VISIBLE
            til_add_referral_city.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.CITY.key
            )
        }

        /**
         * set address state hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.STATE.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_state.visibility = View.VISIBLE
            til_add_referral_state.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.STATE.key
            )
        }

        /**
         * set address zipcode hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.ZIP.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {
            til_add_referral_postalCode.visibility = View.VISIBLE
            til_add_referral_postalCode.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormReferralFieldCodes.ZIP.key
            )
        }

        /**
         * set note hint
         * */
        if (WebKeys.ACTION == "ADD_LEAD") {
            // The note field is revealed here only in add mode; in view mode it stays hidden until
            // the edit icon runs its own note logic.
            if (VaildationManager.isVisible(
                    reflectionValue = WebKeys.GetFormFieldCodes.NOTES.key,
                    isCheckValueContain = hashMapFieldConfig
                )
            ) {
                til_add_referral_note.visibility = View.VISIBLE
                til_add_referral_note.hint = VaildationManager.loadFieldNameDynamic(
                    hashMapFieldConfig,
                    WebKeys.GetFormFieldCodes.NOTES.key
                )
            }
        }

        /**
         * set time hint
         * */
        if (VaildationManager.isVisible(
                reflectionValue = WebKeys.GetFormFieldCodes.TIME.key,
                isCheckValueContain = hashMapFieldConfig
            )
        ) {

            // The time field keeps its text input hidden and uses the slot list with its title
            // instead, so the picker-based text field never appears.
            til_add_referral_time_to_contact.visibility = View.GONE
            til_add_referral_time_to_contact.hint = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.TIME.key
            )
            tv_preffered_time_title.visibility = View.VISIBLE
            rv_timeslot.visibility = View.VISIBLE
            tv_preffered_time_title.text = VaildationManager.loadFieldNameDynamic(
                hashMapFieldConfig,
                WebKeys.GetFormFieldCodes.TIME.key
            )
        }
        /**
         * show the send button when adding a lead, otherwise load the lead notes
         * */

        if (WebKeys.ACTION == "ADD_LEAD") {
            // Add mode shows the send button. In view mode, the notes request runs only now,
            // because it needs the configuration to be loaded first.
            btn_send_referral.visibility = View.VISIBLE
        } else {
            getLeadNoteList()
        }

        // New leads always check the attachment. An existing lead that already has an image turns
        // the check off and marks utility_image as passed. The !! throws if the lead's image value
        // is null.
        if (WebKeys.ACTION == "ADD_LEAD") {
            isPhotoValidation = true
        } else {
            if (WebKeys.selectedLead?.utility_image!!.isNotEmpty()) {
                isPhotoValidation = false
                iv_add_referral_show_attach_document.visibility = View.VISIBLE
                setProfileImage(WebKeys.selectedLead?.utility_image!!)

                AppConstants.viewValidationAll["utility_image"] = true
            } else {
                isPhotoValidation = true
            }
        }
    }
    /**
     * Fetches the lead's notes when online. Its result arrives in leadNoteDetails, and the
     * argument 2 ties an offline retry back to this method.
     */
    private fun getLeadNoteList() {
        if (AppConstants.isInternetConnected(
                this@AddLeadActivity,
                this@AddLeadActivity,
                rel_main_create_account,2)) {
            mAddReferralPresenter.getLeadNotes(leadNotesParams)
        }
    }
    /**
     * Opens a 12-hour time picker that starts at the current time. Cancelling clears isBoolean so
     * the next touch can open it again.
     */
    private fun showTimeSelectionDialog() {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(
            this@AddLeadActivity,
            R.style.MyTimePickerDialogTheme,
            { _, selectedHour, selectedMinute ->
                var selectHour = selectedHour
                var am_pm: String
                // Converts 24-hour to 12-hour time: 0 becomes 12 AM, 9 stays 9 AM, 12 stays 12 PM,
                // and 15 becomes 3 PM.
                if (selectHour >= 12) {
                    if (selectHour > 12) selectHour -= 12
                    am_pm = "PM"
                } else {
                    if (selectHour == 0) selectHour = 12
                    am_pm = "AM"
                }
                setTimeOnView(selectHour, selectedMinute, am_pm)
            }, currentHour, currentMinute, false
        )
        timePickerDialog.setOnCancelListener { isBoolean = false }
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        timePickerDialog.show()
    }

    /**
     * Zero-pads hour and minute to two digits. For example, 9 and 5 with "PM" give "09:05 PM".
     * Clearing isBoolean here lets the field open the picker again.
     */
    private fun setTimeOnView(selectedHour: Int, selectedMinute: Int, am_pm: String) {
        val convertedHour =
            if (selectedHour in 0..9) "0$selectedHour" else java.lang.String.valueOf(selectedHour)
        val convertedMinute =
            if (selectedMinute in 0..9) "0$selectedMinute" else java.lang.String.valueOf(
                selectedMinute
            )
        val setTimeStamp = "$convertedHour:$convertedMinute $am_pm"
        isBoolean = false
        ed_add_referral_time_to_contact.setText(setTimeStamp)
    }

    /**
     * Runs the checks for every key in AppConstants.viewValidationAll, then submits only when no
     * entry holds false.
     */
    private fun showList() {
        // Without the configuration there is nothing to check against, so the configuration is
        // requested again and this tap does nothing more.
        if (!::hashMapFieldValidation.isInitialized) {
            requestForFieldValidation()
            return
        }
        if (AppConstants.isInternetConnected(
                this@AddLeadActivity,
                this@AddLeadActivity,
                rel_main_create_account,1
            )
        ) {

            // Each branch runs only when the matching key is in viewValidationAll, so fields
            // outside the map are never checked here.
            for (model in AppConstants.viewValidationAll.entries) {
                if (model.key == "first_name") {
                    AppConstants.checkFirstLastNameValidation(
                        ed_edit = ed_add_referral_firstName,
                        textInputEditText = til_add_referral_firstName,
                        key = "first_name",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "last_name") {
                    AppConstants.checkFirstLastNameValidation(
                        ed_edit = ed_add_referral_lastName,
                        textInputEditText = til_add_referral_lastName,
                        key = "last_name",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "email") {
                    AppConstants.checkEmailAddressFieldValidation(
                        ed_edit = ed_add_referral_emailAddress,
                        textInputEditText = til_add_referral_emailAddress,
                        key = "email",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                // The upload check sees isDocumentPhotoSelected and runs only while
                // isPhotoValidation is true, so an existing lead image is not checked again.
                if (isPhotoValidation) {
                    if (model.key == "utility_image") {
                        AppConstants.checkUploadDocumentValidation(
                            key = "utility_image",
                            hashMapFieldValidation = hashMapFieldValidation,
                            tvBottomLineTextView = tv_add_referral_attachment_bottom_line,
                            tvCamreaIcon = tv_add_referral_add_attachment,
                            tvAttachmentMessage = tv_add_referral_attachment_message,
                            isPhotoSelected = isDocumentPhotoSelected
                        )
                    }
                }

                if (model.key == "city") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_city,
                        textInputEditText = til_add_referral_city,
                        key = "city",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "phone") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_phone,
                        textInputEditText = til_add_referral_phone,
                        key = "phone",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                // The slot title is turned red first, and checkTimeSlotValidation is then given
                // the current timeSlotName for this key.
                if (model.key == "time") {
                    ComponentColor.setTextColorReSeller(tv_preffered_time_title, "#ff0000")
                    AppConstants.checkTimeSlotValidation(
                        tvTimeName = tv_preffered_time_title,
                        key = "time",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity,
                        timeSlot = timeSlotName
                    )
                }

                if (model.key == "street1") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_street_top,
                        textInputEditText = til_add_referral_street_top,
                        key = "street1",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "street2") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_street_bottom,
                        textInputEditText = til_add_referral_street_bottom,
                        key = "street2",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "state") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_state,
                        textInputEditText = til_add_referral_state,
                        key = "state",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }

                if (model.key == "zip") {
                    AppConstants.checkAllOtherFieldValidation(
                        ed_edit = ed_add_referral_postalCode,
                        textInputEditText = til_add_referral_postalCode,
                        key = "zip",
                        hashMapFieldValidation = hashMapFieldValidation,
                        mContext = this@AddLeadActivity
                    )
                }
                // Note validation is skipped once the lead already has notes, which matches the
                // relaxed note rule used in edit mode.
                if (WebKeys.leadNotesList.isEmpty()) {
                    if (model.key == "note") {
                        AppConstants.checkAllOtherFieldValidation(
                            ed_edit = ed_add_referral_note,
                            textInputEditText = til_add_referral_note,
                            key = "note",
                            hashMapFieldValidation = hashMapFieldValidation,
                            mContext = this@AddLeadActivity
                        )
                    }
                }
            }
            // A single false entry blocks submission. Otherwise ADD_LEAD creates a lead and any
            // other action edits the selected one.
            if (!AppConstants.viewValidationAll.containsValue(false)) {
                if (WebKeys.ACTION == "ADD_LEAD") sendReferralDetails() else sendEditReferralDetails()
            }
        }
    }

    /**
     * Builds "<pre text> <link text> of <stored app name>". Only the link text is clickable, and
     * it opens the terms screen with request code 4.
     */
    private fun setTermsTextView() {
        val termsPreText = getString(R.string.terms_pre_text)
        val clickableText = getString(R.string.clickable_link_text)
        val nameInApp = AdvocatePreference.getStringValue(WebKeys.NAME_IN_APP, "")
        val fullText = "$termsPreText $clickableText of $nameInApp"
        terms_textview_add_referral.text = VaildationManager.getClickableSpannableString(
            fullText, clickableText
        ) {
            startActivityForResult(
                Intent(this@AddLeadActivity, PrivacyPolicyActivity::class.java)
                    .putExtra("is_privacy_policy_value", "no")
                    .putExtra("is_terms_and_condition_pop", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 4
            )
        }
        // LinkMovementMethod is needed for the clickable span to receive taps.
        terms_textview_add_referral.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Sends the trimmed field values, the chosen slot, the product, the stored user and company
     * ids, and the device type. The attachment part and the flag that says whether it is real go
     * with them.
     */
    private fun sendReferralDetails() {
        val requestParams = HashMap<String, String>()
        requestParams[WebKeys.GetFormReferralFieldCodes.FIRSTNAME.key] =
            ed_add_referral_firstName.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.LASTNAME.key] =
            ed_add_referral_lastName.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.EMAIL.key] =
            ed_add_referral_emailAddress.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.TIME_TO_CONTACT.key] = timeSlotName
        requestParams[WebKeys.GetFormReferralFieldCodes.PHONENUMBER.key] =
            ed_add_referral_phone.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STREET1.key] =
            ed_add_referral_street_top.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STREET2.key] =
            ed_add_referral_street_bottom.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.CITY.key] =
            ed_add_referral_city.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.ZIP.key] =
            ed_add_referral_postalCode.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.NOTE.key] =
            ed_add_referral_note.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STATE.key] =
            ed_add_referral_state.text.toString().trim()
        // Throws if no product was selected before this screen opened, because of the !!.
        requestParams[WebKeys.GetFormReferralFieldCodes.PRODUCTID.key] =
            WebKeys.selectedProduct?.product_id!!
        requestParams[WebKeys.GetFormReferralFieldCodes.USER_ID.key] =
            AdvocatePreference.getStringValue("user_id","")!!
        requestParams[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key,"")!!
        requestParams[WebKeys.GetFormReferralFieldCodes.DEVICETYPE.key] = "Android"
        
        Log.e("Add Referral", "Params: $requestParams")

        mAddReferralPresenter.sendReferral(
            requestParams,
            isDocumentPhotoSelected,
            multiPartUploadDocument
        )
    }

    /**
     * Same fields as creation, except that the product comes from the lead and lead_id is added. A
     * second map with lead_id and company id goes to the presenter as well.
     */
    private fun sendEditReferralDetails() {
        val requestParams = HashMap<String, String>()
        requestParams[WebKeys.GetFormReferralFieldCodes.FIRSTNAME.key] =
            ed_add_referral_firstName.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.LASTNAME.key] =
            ed_add_referral_lastName.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.EMAIL.key] =
            ed_add_referral_emailAddress.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.TIME_TO_CONTACT.key] = timeSlotName
        requestParams[WebKeys.GetFormReferralFieldCodes.PHONENUMBER.key] =
            ed_add_referral_phone.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STREET1.key] =
            ed_add_referral_street_top.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STREET2.key] =
            ed_add_referral_street_bottom.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.CITY.key] =
            ed_add_referral_city.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.ZIP.key] =
            ed_add_referral_postalCode.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.NOTE.key] =
            ed_add_referral_note.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.STATE.key] =
            ed_add_referral_state.text.toString().trim()
        requestParams[WebKeys.GetFormReferralFieldCodes.PRODUCTID.key] =
            WebKeys.selectedLead?.product_id!!
        requestParams[WebKeys.GetFormReferralFieldCodes.LEAD_ID.key] =
            WebKeys.selectedLead?.lead_id!!
        requestParams[WebKeys.GetFormReferralFieldCodes.USER_ID.key] =
            AdvocatePreference.getStringValue("user_id","")!!
        requestParams[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key,"")!!
        requestParams[WebKeys.GetFormReferralFieldCodes.DEVICETYPE.key] = "Android"

        Log.e("Edit Referral", "Params: $requestParams")
        val requestParamsEdit = HashMap<String, String>()
        requestParamsEdit["lead_id"] = WebKeys.selectedLead?.lead_id!!
        requestParamsEdit[WebKeys.DesignAPIKeys.COMPANY_ID.key] = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key,"")!!

        mAddReferralPresenter.sendEditLeadReferral(
            requestParams,
            requestParamsEdit,
            isDocumentPhotoSelected,
            multiPartUploadDocument
        )
    }

    /**
     * Routes by request code. The contacts request opens the picker when granted. The upload
     * request starts the cropper only when every permission was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionCodeForReadContact) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                ), pickContactRequestCode)
            } else {
                // A denial for which no rationale should be shown, on API 23 and above, shows a
                // toast that points the user to settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_CONTACTS
                    )
                ) {
                    Toast.makeText(
                        this@AddLeadActivity,
                        getString(R.string.contacts_permission_settings),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else{
            if (requestCode == requestCodeUploadDocumentPermissions) {
                var deny = false
                var denyBtn = false
                var i = 0
                // i steps through grantResults in the same order as permissions, so each result is
                // read together with its own permission name.
                for (p in permissions) {
                    // denyBtn marks a refused permission for which no rationale should be shown,
                    // on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(
                            p
                        )
                    ) {
                        denyBtn = true
                    }
                    // deny marks any refused permission at all.
                    if (grantResults[i++] != PackageManager.PERMISSION_GRANTED) {
                        deny = true
                    }
                }
                // A settings toast takes priority. Otherwise the cropper starts only when nothing
                // was refused.
                if (denyBtn) {
                    Toast.makeText(
                        this@AddLeadActivity,
                        getString(R.string.upload_permission_settings),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    if (!deny) {
                        startDialog()
                    }
                }
            }
        }
    }

    /**
     * Handles two results: a picked contact, which fills the name, phone and email fields, and a
     * finished crop, which becomes the attachment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickContactRequestCode) {
            if (resultCode == RESULT_OK) {
                val contactData = data!!.data
                val cr: ContentResolver = contentResolver
                // Reads the picked contact's display name and id from its first row; the id is
                // then used to look up phone and email rows.
                val cur: Cursor = cr.query(contactData!!, null, null, null, null)!!
                if (cur.moveToFirst()) {
                    val contactName: String =
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    val contactId: String? =
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                    var phoneNumber = ""
                    var emailAddress = ""
                    if (cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER) > 0) {
                        val pCur: Cursor? = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(contactId),
                            null
                        )
                        // Each row overwrites phoneNumber, so the last number found wins. Dashes,
                        // parentheses and spaces are removed, for example "(555) 123-4567" becomes
                        // "5551234567".
                        while (pCur!!.moveToNext()) {
                            phoneNumber = pCur.getString(
                                pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                )
                            )
                            phoneNumber = phoneNumber.replace("-", "")
                            phoneNumber = phoneNumber.replace("(", "")
                            phoneNumber = phoneNumber.replace(")", "")
                            phoneNumber = phoneNumber.replace(" ", "")
                        }
                        pCur.close()
                    }
                    val emailCur: Cursor? = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        arrayOf(contactId),
                        null
                    )
                    // The last email row found wins, in the same way as the phone number.
                    while (emailCur!!.moveToNext()) {
                        emailAddress = emailCur.getString(
                            emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.DATA
                            )
                        )
                    }
                    emailCur.close()
                    setContactsData(contactName, phoneNumber, emailAddress)
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // On success, the cropped content is copied into mFileTemp and shown as a preview. On
            // the library's error code, its message is shown as a toast.
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri = result!!.uriContent
                // An OkHttp file body reads the file only when the request is written, so creating
                // it before the copy still uploads the cropped bytes under the name
                // "utility_image".
                val reqFile = RequestBody.create(MediaType.parse("image/*"), mFileTemp)
                multiPartUploadDocument =
                    MultipartBody.Part.createFormData("utility_image", mFileTemp.name, reqFile)
                val imageStream = contentResolver.openInputStream(resultUri!!)
                val fileOutputStream = FileOutputStream(mFileTemp)
                AppConstants.copyStream(imageStream!!, fileOutputStream)
                fileOutputStream.close()
                imageStream.close()
                // This flag makes the presenter treat multiPartUploadDocument as a real image.
                isDocumentPhotoSelected = true
                isDocumentPhotoSelected = true
                Log.e("Image Url: ", "Profile Picture: $resultUri")
                setProfileImage(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error: Exception = result?.error!!
                showToast(error.localizedMessage ?: error.toString())
            }
        }
    }

    /**
     * Fills the fields only when all three values are non-null, and skips any value that is empty.
     */
    private fun setContactsData(contactName: String?, contactNumber: String?, contactEmail: String?) {
        if (contactName != null && contactNumber != null && contactEmail != null) {

            if (!contactName.equals("", ignoreCase = true)) {
                // Splits at the first space character. For example, "first middle last" puts
                // "first" in the first-name field and "middle last" in the last-name field. A name
                // without whitespace fills only the first-name field.
                if (checkForSpace(contactName)) {
                    ed_add_referral_firstName.setText(
                        contactName.substring(
                            0,
                            contactName.indexOf(' ')
                        )
                    )
                    ed_add_referral_lastName.setText(contactName.substring(contactName.indexOf(' ') + 1))
                } else {
                    ed_add_referral_firstName.setText(contactName)
                }
            }
            if (!contactNumber.equals("", ignoreCase = true)) {
                // Keeps the last 10 characters of a longer number. For example, the 12-character
                // "+15551234567" becomes "5551234567".
                if (contactNumber.length > 10) ed_add_referral_phone.setText(
                    contactNumber.substring(
                        contactNumber.length - 10
                    )
                ) else ed_add_referral_phone.setText(contactNumber)
            }
            if (!contactEmail.equals("", ignoreCase = true)) {
                ed_add_referral_emailAddress.setText(contactEmail)
            }
        }
    }

    /**
     * Returns true as soon as any character is whitespace, and false for null or an empty string.
     */
    private fun checkForSpace(contactName: String?): Boolean {
        if (contactName != null) {
            for (char in contactName) if (char.isWhitespace()) return true
        }
        return false
    }

    /**
     * Type 1 comes from the upload dialog and requests permissionsList. Type 2 comes from the
     * contacts dialog and requests READ_CONTACTS. The dialog is dismissed in both cases.
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        when (passType) {
            1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(
                        this@AddLeadActivity, permissionsList.toTypedArray(),
                        requestCodeUploadDocumentPermissions
                    )
                }
            }
            2 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(
                        this@AddLeadActivity,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        permissionCodeForReadContact
                    )
                }
            }
        }
        mDialog.dismiss()
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }
    /**
     * Takes Any because it is given a stored image string for existing leads and a content Uri
     * after cropping. The profile drawable is shown while loading and on error.
     */
    private fun setProfileImage(profileImage: Any) {
        iv_add_referral_show_attach_document.visibility = View.VISIBLE
        Glide.with(this)
            .load(profileImage)
            .placeholder(ContextCompat.getDrawable(this@AddLeadActivity, R.drawable.manage_profile))
            .error(ContextCompat.getDrawable(this@AddLeadActivity, R.drawable.manage_profile))
            .into(iv_add_referral_show_attach_document)
    }

    override fun ErrorMessage(errorMessage: String) {
        showToast(errorMessage)
    }

    /**
     * Storing the map here is what unlocks focus validation, the edit icon and submission, and
     * setMandatoryStar then lays out the form.
     */
    override fun FieldConfig(hashMapFieldConfig:  HashMap<String, MandatoryFieldSetting>) {
        hashMapFieldValidation =  HashMap()
        hashMapFieldValidation = hashMapFieldConfig
        setMandatoryStar(hashMapFieldConfig)
    }

    /**
     * After creation, a "FINISH_ACTIVITY" broadcast goes out before this screen closes; after an
     * edit, the screen only closes.
     */
    override fun ReferralAdded(addedReferral: String) {
        Toast.makeText(this@AddLeadActivity, addedReferral, Toast.LENGTH_LONG).show()
        if (WebKeys.ACTION == "ADD_LEAD"){
            sendBroadcast(Intent("FINISH_ACTIVITY"))
            finish()
        }
        else{
            finish()
        }
    }

    /**
     * Records the tapped slot and marks the time key as passed, so showList's final check no
     * longer blocks on time.
     */
    override fun timeSlotSelected(timeSelected: String) {
        timeSlotName = timeSelected
        AppConstants.viewValidationAll[WebKeys.GetFormFieldCodes.TIME.key] = true
    }
}
