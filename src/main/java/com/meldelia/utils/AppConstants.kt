/*
 * Provides one process-wide helper object that the app's screens share. It holds per-company
 * branding and feature switches, chosen either from the application package name or from the
 * company code saved in preferences. It validates form fields into the shared viewValidationAll
 * map, checks the network and offers a retry snackbar, and starts the product, lead, logout and
 * language web calls behind a loading dialog. It also formats dates, amounts and ordinals. The
 * object keeps mutable state in memory for every caller: tab positions, a filter flag, the last
 * snackbar, sale reps and the validation map. Callers must put keys into viewValidationAll before
 * running checks, and must save the design colours before using the colour helpers.
 */
package com.meldelia.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.constants.AdvocatePreference.getBooleanValue
import com.meldelia.constants.AdvocatePreference.getStringValue
import com.meldelia.constants.AdvocatePreference.saveStringValue
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.MandatoryFieldSetting
import com.meldelia.model.ResultSaleReps
import com.meldelia.model.SharingLinks
import com.meldelia.model.SharingPermission
import com.meldelia.ui.dashborad.setTextColorValue
import com.meldelia.ui.leadsdetails.AddLeadActivity
import com.meldelia.ui.product.ProductListActivity
import com.meldelia.utils.ComponentColor.setDefaultColor
import com.meldelia.utils.ComponentColor.setErrorMessages
import com.meldelia.utils.ComponentColor.setUploadDocumentColor
import com.meldelia.web.WebApi
import com.meldelia.web.WebCalls
import com.meldelia.web.WebKeys
import com.meldelia.web.WebKeys.DesignAPIKeys
import com.meldelia.web.WebKeys.GetCreateAccountAPIKeys
import com.meldelia.web.WebKeys.GetDesignAPIKeys
import com.meldelia.web.WebRetroFitHelper
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

object AppConstants {

    // Registers a receiver of the app's own broadcasts, not exported (Android 13 and later ask for the flag)
    fun registerAppReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // Android 13 and later need the three-argument overload with the export flag. Older
        // versions only have the two-argument form, so both branches register the same receiver
        // and filter with the same context, and the caller must unregister it on that same
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    // Shows HTML text in a web view, base64-encoded so that its '#' and '%' are kept
    fun loadHtml(webView: WebView, html: String) {
        // Kotlin's toByteArray encodes as UTF-8, which matches the charset named in the MIME type.
        // NO_PADDING drops the trailing '=' characters, and the "base64" encoding argument tells
        // the web view to decode the data before it renders the HTML.
        webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
    }
    private const val tAG = "AppConstants"
    /**
     * The splash delay is measured in milliseconds, so 5000L is five seconds.
     */
    const val SPLASH_SCREEN_DELAY = 5000L
    const val DATABASENAME = "meldelia_app"
    const val DATABASEVERSION = 2
    /**
     * The snackbar is only assigned inside showSnackBarMessage. Reading it before the first call
     * throws UninitializedPropertyAccessException. Each later call replaces it, so the field
     * always holds the most recently shown snackbar.
     */
    lateinit var snackbar: Snackbar

    var ONE = 1
    var TWO = 2

    //Company app package names
    private const val HunterEnergyCompany  = "com.HunterEnergy.hunterenergy"
    /**
     * These ids are compared with Context.packageName using exact, case-sensitive string equality.
     * A one-character difference from the real application id makes every check that uses the
     * constant return false without any error.
     */
    private const val IonSolarPros  = "com.IonSolarPros.ionsolarpros"
    private const val CulliganReferralApp  = "com.CulliganReferralApp.culliganreferralappNew"

    private const val blingleApp  = "com.Blingle.blingle"
    private const val renuityApp  = "com.Renuity.renuity"
    private const val arvoSolarApp  = "com.ArvoSolar.arvosolar"
    private const val energyServicePartnersApp  = "com.EnergyServicePartners.energyservicepartners"
    private const val UnitedNissanFriendsFamily  = "com.UnitedNissanFriendsFamily.unitednissanfriendsfamily"
    private const val premiumPoolandSpaApp  = "com.PremiumPoolandSpa.premiumpoolandspa"
    const val mightyDogRoofing = "com.MightyDogRoofing.mightydogroofing"
    const val ShowtimeExteriors = "com.ShowtimeExteriors.showtimeexteriors"
    private const val southernSolarApp = "com.SouthernSolar.southernsolar"
    private const val solaTrueApp = "com.SolaTrue.solatrue"
    private const val homeFranchiseConceptsCompany = "com.HFCReferrals.hfcreferrals"
    private const val jacuzziReferralApp = "com.JacuzziReferral.jacuzzireferral"
    private const val sundanceSpasReferralApp = "com.SundanceSpasReferral.sundancespasreferral"
    private const val stormGuardApp  = "com.StormGuard.stormguard"

    //Company app package names
    const val merakiSolar = "com.MerakiSolar.merakisolar"
    const val mastersHomeSolutions = "com.MastersHomeSolutions.masteshomesolutions"
    const val stateConstructionRoofing = "com.StateConstructionRoofing.stateconstructionroofing"
    const val orangeCountySolar = "com.OrangeCountySolar.orangecountysolar"

    //set app logo with company code
    fun setCompanyImage(iconView: ImageView) {
        // An empty or missing saved company code matches no branch and falls through to the
        // default launcher icon. The code is compared as a string, so a value such as "0106" does
        // not match "106".
        val companyName = getStringValue(GetDesignAPIKeys.COMPANY_CODE.key, "")
        // Each branch sets its company's mipmap and returns at once. Several codes share the same
        // generic launcher image, and the fallback after the when runs only when no branch
        // matched.
        when (companyName) {
            "8676" -> {
                iconView.setImageResource(R.mipmap.ic_powerco_solar_launcher)
                return
            }
            "3138" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "1924" -> {
                iconView.setImageResource(R.mipmap.ic_usa_solar_inc)
                return
            }
            "4545" -> {
                iconView.setImageResource(R.mipmap.ic_envision_app_launcher)
                return
            }
            "7287" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "472" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "5220" -> {
                iconView.setImageResource(R.mipmap.ic_universal_solar_direct)
                return
            }
            "9264" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "6922" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "6160" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "9312" -> {
                iconView.setImageResource(R.mipmap.ic_brooklyn_solarwork_launcher)
                return
            }
            "742" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "9850" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "4476" -> {
                iconView.setImageResource(R.mipmap.ic_zoetic_solar)
                return
            }
            "3941" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "9990" -> {
                iconView.setImageResource(R.mipmap.ic_obie_splash_launcher)
                return
            }
            "6061" -> {
                iconView.setImageResource(R.mipmap.ic_pelican_water_systems)
                return
            }
            "1235" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "2537" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "5174" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "346" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "8900" -> {
                iconView.setImageResource(R.mipmap.ic_flex_advisers_launcher)
                return
            }
            "106" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_edge_energy)
                return
            }
            "9332" -> {
                iconView.setImageResource(R.mipmap.ic_mirasol_launcher)
                return
            }
            "3233" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "3389" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "191" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "5021" -> {
                iconView.setImageResource(R.mipmap.ic_demo_company_launcher)
                return
            }
            "7851" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "1562" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "4566" -> {
                iconView.setImageResource(R.mipmap.ic_always_protected)
                return
            }
            "2692" -> {
                iconView.setImageResource(R.mipmap.ic_gps_launcher)
                return
            }
            "1817" -> {
                iconView.setImageResource(R.mipmap.ic_arise_solar_launcher)
                return
            }
            "8501" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "2287" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "7401" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "2376" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "6172" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "7174" -> {
                iconView.setImageResource(R.mipmap.ic_carolina_energy_conservation)
                return
            }
            "5185" -> {
                iconView.setImageResource(R.mipmap.ic_vinyasun_launcher)
                return
            }
            "427" -> {
                iconView.setImageResource(R.mipmap.ic_cal_solar_launcher)
                return
            }
            "8063" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "1004" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_az_sun)
                return
            }
            "1012" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_auric)
                return
            }
            "2357" -> {
                iconView.setImageResource(R.mipmap.ic_south_texas_solar)
                return
            }
            "2827" -> {
                iconView.setImageResource(R.mipmap.ic_green_power_launcher)
                return
            }
            "4380" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
            "7372" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_vm)
                return
            }
            "2590" -> {
                iconView.setImageResource(R.mipmap.ic_launcher_sun_power)
                return
            }
        }
        // This default icon is reached for every company code not listed above, including an empty
        // one.
        iconView.setImageResource(R.mipmap.ic_launcher)
    }

    //set Current Tab selection
    private var currentTabSelectPosition = 0
    //Set Current Tab Set
    fun setCurrentTabSelectPosition(position: Int) {
        // The selected tab is held only in this object's memory, shared by every screen, and reset
        // to 0 when the process restarts. The value is not range-checked against any tab count, so
        // callers must pass a valid index.
        currentTabSelectPosition = position
    }

    //Get Current Tab Selection Position
    fun getCurrentTabSelectPosition(): Int {
        return currentTabSelectPosition
    }

    //set Current Tab selection For Chat
    private var currentChatTabSelectPosition = 0
    //Set Current Tab Set For Chat
    fun setCurrentChatTabSelectPosition(position: Int) {
        // The chat tab position is kept apart from the main tab position, so changing one does not
        // move the other. It also starts at 0 after a process restart.
        currentChatTabSelectPosition = position
    }

    //Get Current Tab Selection Position For Chat
    fun getCurrentChatTabSelectPosition(): Int {
        return currentChatTabSelectPosition
    }
    //set Current selection Using Day,week,Month and Year
    private var isDayWeekMonthYearFilterRemover = false
    //Set Current filter
    fun setDayWeekMonthYearFilterRemover(isRemove: Boolean) {
        // The day, week, month and year filter flag defaults to false. It stays set for every
        // later reader until some caller explicitly sets it back.
        isDayWeekMonthYearFilterRemover = isRemove
    }
    //Get Current filter
    fun isDayWeekMonthYearFilterRemover(): Boolean {
        return isDayWeekMonthYearFilterRemover
    }

    /**
     * These two screen-wide switches live in process memory. They go back to these defaults
     * whenever the process restarts.
     */
    var isRefreshButtonShowOnDashboard = true

    var isAllowForShowShortcutFeature = false

    //Save Reseller companody Saler Reps
    var companySaleRepsList: List<ResultSaleReps> = ArrayList()

    // Select Saler Reps
    lateinit var selectedSaleReps : ResultSaleReps

    //Hide soft keyboard
    fun hideSoftKeyboard(context: Context, currentFocus: View?) {
        if (currentFocus != null) {
            // With a null focus view there is no window token, so the method does nothing. A flags
            // value of 0 hides the keyboard however it was opened.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    //Check Company code
    fun isEmailValidationCompany(companyCode: String) = companyCode == "7555"

    //check that the First Name and Last Name Field are present or null
    fun checkFirstLastNameValidation(mContext: Context, key: String, ed_edit: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // A field counts only when its setting marks it visible; an invisible field is left
        // untouched and its map entry keeps its old value. viewValidationAll is updated only for
        // keys it already contains, so a key the caller never seeded is styled on screen but never
        // reported as valid or invalid.
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                // The text is trimmed first, so input made only of spaces counts as empty and
                // shows the required-value message.
                if (ed_edit.text.toString().trim().isEmpty()) {
                    val mEmptyEmail = String.format(mContext.resources.getString(R.string.userRequiredValue), VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    // The length rule is always read from the "first_name" setting, whatever key
                    // is passed, so first and last name share one limit. The message text states a
                    // two-character minimum no matter what that setting holds.
                    if (VaildationManager.checkFieldLength(ed_edit.text.toString().trim(), "first_name", hashMapFieldValidation)) {
                        val mEmptyEmail = "The  " + VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key) + "  must be at least 2 characters long"
                        setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                        if (viewValidationAll.containsKey(key)) {
                            viewValidationAll[key] = false
                        }
                    } else {
                        setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
                        if (viewValidationAll.containsKey(key)) {
                            viewValidationAll[key] = true
                        }
                    }
                }
            } else {
                // An optional field is only restyled to its normal look. Its map entry is not
                // changed, so an earlier false for that key stays in place.
                setDefaultColor(ed_edit, textInputEditText, VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
            }
        }
    }

    //check that the All Other All Mandatory Field Validation
    fun checkAllOtherFieldValidation(mContext: Context, key: String, ed_edit: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // The same visible, mandatory and non-blank sequence as the name check, but with no length
        // rule. Any non-blank text marks the key valid.
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                if (ed_edit.text.toString().trim().isBlank()) {
                    val mEmptyEmail = String.format(mContext.resources.getString(R.string.userRequiredValue), VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = true
                    }
                }
            } else {
                setDefaultColor(ed_edit, textInputEditText, VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
            }
        }
    }

    //check that the Email Address Field Validation
    fun checkEmailAddressFieldValidation(mContext: Context, key: String, ed_edit: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                // The checks run in a fixed order: blank first, then email syntax through
                // isEmailValid, then success. Blank input therefore shows the required message
                // rather than the invalid-email one, and each outcome writes exactly one true or
                // false for the key.
                if (ed_edit.text.toString().trim().isBlank()) {
                    val mEmptyEmail = String.format(mContext.resources.getString(R.string.userRequiredValue), VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else if (!VaildationManager.isEmailValid(ed_edit.text.toString().trim())) {
                    val mInvalidEmail = String.format(mContext.resources.getString(R.string.emailInvalid), VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
                    setErrorMessages(ed_edit, textInputEditText, mInvalidEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = true
                    }
                }
            } else {
                // An optional email field is not syntax-checked at all. Even malformed text gets
                // the default style and leaves the map entry unchanged.
                setDefaultColor(ed_edit, textInputEditText, VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
            }
        }
    }

    //check that the Password Field Validation
    fun checkPasswordValidation(key: String, ed_edit: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // The password must be non-empty and at least 4 characters after trimming. For example, "
        // abc " trims to "abc", which has length 3, so it fails with the "Too Short" message.
        // Unlike the other checks, the error text here is built inline rather than from a string
        // resource.
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                if (ed_edit.text.toString().trim().isEmpty()) {
                    val mEmptyEmail = "Enter " + VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key)
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    if (ed_edit.text.toString().trim().length < 4) {
                        val mEmptyEmail = "Enter ${VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key)} Too Short"
                        setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                        if (viewValidationAll.containsKey(key)) {
                            viewValidationAll[key] = false
                        }
                    } else {
                        setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
                        if (viewValidationAll.containsKey(key)) {
                            viewValidationAll[key] = true
                        }
                    }
                }
            } else {
                // An optional password only has its default style restored, even when it is
                // shorter than 4 characters.
                setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
            }
        }
    }

    //check that the Confirm Password Field Validation
    fun checkConfirmPasswordValidation(key: String, ed_edit: TextInputEditText, ed_edit2: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // Visibility and the mandatory flag are read from the "password" setting, not from key.
        // The key is used only to write the result into viewValidationAll, so the confirm field
        // follows whatever rules the password field has.
        if (VaildationManager.isVisible("password", hashMapFieldValidation)) {
            if (VaildationManager.isMandatory("password", hashMapFieldValidation)) {
                if (ed_edit.text.toString().trim().isEmpty()) {
                    val mEmptyEmail = "Confirm " + VaildationManager.getFieldNameDynamic(hashMapFieldValidation, "password")
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    if (ed_edit.text.toString().trim().length < 4) {
                        val mEmptyEmail = "Confirm ${VaildationManager.getFieldNameDynamic(hashMapFieldValidation, "password")} Too Short"
                        setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                        if (viewValidationAll.containsKey(key)) {
                            viewValidationAll[key] = false
                        }
                    } else {
                        // ed_edit is the field being checked and ed_edit2 is the field it must
                        // match. Both are trimmed before the comparison, so "abcd " and "abcd"
                        // count as equal. The match is tested only after the empty check and the
                        // length check have both passed.
                        if (ed_edit.text.toString().trim() == (ed_edit2.text.toString().trim())) {
                            setDefaultColor(ed_edit, textInputEditText, "Confirm " + VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, "password"))
                            if (viewValidationAll.containsKey(key)) {
                                viewValidationAll[key] = true
                            }
                        } else {
                            setErrorMessages(ed_edit, textInputEditText, "Confirm " + VaildationManager.getFieldNameDynamic(hashMapFieldValidation, "password") + " Does Not Match", "#ff0000")
                            if (viewValidationAll.containsKey(key)) {
                                viewValidationAll[key] = false
                            }
                        }
                    }
                }
            } else {
                setDefaultColor(ed_edit, textInputEditText, "Confirm " + VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, "password"))
            }
        }
    }

    //check that the phone Field Validation
    fun checkPhoneFieldValidation(mContext: Context, key: String, ed_edit: TextInputEditText, textInputEditText: TextInputLayout, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // The phone check uses only the required-value rule. Any non-blank text passes, and no
        // digit or length check happens here.
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                if (ed_edit.text.toString().trim().isBlank()) {
                    val mEmptyEmail = String.format(mContext.resources.getString(R.string.userRequiredValue), VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
                    setErrorMessages(ed_edit, textInputEditText, mEmptyEmail, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    setDefaultColor(ed_edit, textInputEditText, VaildationManager.loadFieldNameDynamic(hashMapFieldValidation, key))
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = true
                    }
                }
            } else {
                setDefaultColor(ed_edit, textInputEditText, VaildationManager.getFieldNameDynamic(hashMapFieldValidation, key))
            }
        }
    }

    //check that the Upload Document Validation
    fun checkUploadDocumentValidation(key: String, tvBottomLineTextView: TextView, tvCamreaIcon: TextView, tvAttachmentMessage: TextView, isPhotoSelected: Boolean, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                // isPhotoSelected alone decides the result, since no file is inspected. The
                // message text comes from the field's setting through !!, so
                // hashMapFieldValidation must hold an entry for key, or a NullPointerException is
                // thrown.
                if (isPhotoSelected) {
                    setUploadDocumentColor(tvCamreaIcon, tvAttachmentMessage, tvBottomLineTextView, 1)
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = true
                    }
                    tvAttachmentMessage.text = hashMapFieldValidation[key]!!.field
                } else {
                    // The missing-upload message prefixes "Please " to the setting's field text.
                    // An optional upload field is neither styled nor recorded.
                    tvAttachmentMessage.text = "Please ${hashMapFieldValidation[key]!!.field}"
                    setUploadDocumentColor(tvCamreaIcon, tvAttachmentMessage, tvBottomLineTextView)
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                }
            }
        }
    }

    //save All field validation in hashmap
    var viewValidationAll: HashMap<String, Boolean> = HashMap()
    /**
     * Sends the saved user id and device token to the logout endpoint. The loading dialog is shown
     * before the call starts and is handed on to the response handler, together with the context.
     */
    fun userLogOut(mContext: Context, mCustomDialog: LoadingDialog) {
        //call for logout the user
        val mRetrofitCall = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mHashMap = HashMap<String, String>()
        // Both values are read from preferences with an empty-string default. A missing login
        // therefore still sends the request, with empty ids.
        mHashMap["user_id"] = getStringValue("user_id", "")!!
        mHashMap[GetCreateAccountAPIKeys.DEVICETOKEN.key] = getStringValue("token", "")!!
        val mWebCalls = WebCalls()
        mCustomDialog.setDialogTitle("Logging out the user...")
        mCustomDialog.show()
        mWebCalls.logoutUser(mRetrofitCall, mHashMap, userLogOutResponse(mCustomDialog, mContext))
    }

    //Common Class For Add Referral button and home button and Add Referral button Hide Show
    fun addReferralFromAllScreen(buttonView: TextView, mContext: Context, mCustomDialog: LoadingDialog, showHomeButton: Int = 0) {
        // Passing 0 for showHomeButton means the add-referral button, which appears only when the
        // saved flag allows it. Any other value means the home icon, which is always visible and
        // gets no click listener here.
        val isShowAddReferral = getBooleanValue("is_show_add_referral_hide_show", false)
        if (showHomeButton == 0 && !isShowAddReferral)
            // INVISIBLE hides the button but keeps its space in the layout, so the toolbar does
            // not shift when the flag is off.
            buttonView.setVisibility(View.INVISIBLE)
        else
            buttonView.setVisibility(View.VISIBLE)
        //1 for Home screen otherwise from other screen
        if (showHomeButton == 0)
            buttonView.setText(mContext.resources.getText(R.string.fa_icon_add_referral))
        else
            buttonView.setText(mContext.resources.getText(R.string.fa_home))
        buttonView.typeface = ResourcesCompat.getFont(mContext, R.font.font_awesome)
        val toolbarTextColor = getStringValue(GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!
        ComponentColor.setTextColor(buttonView, toolbarTextColor)
        if (showHomeButton == 0) {
            // If no products are cached in WebKeys.productList, the click fetches the tiers from
            // the server first. Otherwise it goes straight to skipProductSelectScreen, which
            // finishes the current screen after starting the next one.
            buttonView.setOnClickListener {
                if (WebKeys.productList.isEmpty())
                    getListOfSelectProductTier(mContext, false, mCustomDialog, false)
                else
                    skipProductSelectScreen(mContext, true, false)
            }
        }
    }

    //Common For Product List screen and select product tier screen
    fun skipProductSelectScreen(mContext: Context, isSkipScreen: Boolean, isProductLstShow: Boolean) {
        // When isProductLstShow is true, the product list always opens and the current screen is
        // never finished. When it is false, the number of tiers decides the target screen.
        if (isProductLstShow)
            mContext.startActivity(
                Intent(mContext, ProductListActivity::class.java).putExtra(
                    "isProductListShow", isProductLstShow
                )
            )
        else {
            // With exactly one tier there is nothing to choose. The tier is stored as the selected
            // product, ACTION is set to "ADD_LEAD", and the lead form opens directly. Zero tiers
            // or two or more tiers go to the product list instead.
            if (WebKeys.productTierList.size == 1) {
                //Select Product by predefine in array
                WebKeys.selectedProduct = WebKeys.productTierList[0]
                WebKeys.ACTION = "ADD_LEAD"
                //Go to Add Lead screen
                mContext.startActivity(Intent(mContext, AddLeadActivity::class.java))
                // Finishing requires mContext to be an Activity. Any other context makes the cast
                // throw ClassCastException.
                if (isSkipScreen)
                    (mContext as Activity).finish()
            } else {
                mContext.startActivity(
                    Intent(mContext, ProductListActivity::class.java).putExtra(
                        "isProductListShow", isProductLstShow
                    )
                )
                if (isSkipScreen)
                    (mContext as Activity).finish()
            }
        }
    }

   //common Select Product Tier call
    fun getListOfSelectProductTier(mContext: Context, isSkipScreen: Boolean, mCustomDialog: LoadingDialog, isProductListShow: Boolean) {
        // The previous selection is cleared before the fetch, so a tier chosen earlier cannot
        // carry over into the new list.
        WebKeys.selectedProduct = null
        val mRetrofitCall = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val mHashMap = HashMap<String, String>()
        mHashMap["user_id"] = getStringValue("user_id", "")!!
        mHashMap[DesignAPIKeys.COMPANY_ID.key] = getStringValue(DesignAPIKeys.COMPANY_ID.key, "")!!
        mCustomDialog.setDialogTitle("Getting Product List...")
        mCustomDialog.show()
        // The response handler receives the same skip and list flags, so the screen it opens after
        // loading follows the same rules as skipProductSelectScreen. It also receives the dialog
        // shown just above.
        WebCalls().getProductListWithTierLevel(mRetrofitCall, isProductListShow, getListOfSelectProductTierResponse(mContext, isSkipScreen, isProductListShow, mCustomDialog))
    }

    //Set Error Layout Visible
    fun setErrorLayoutVisible(errorLayout: View, displayMessage: String) {
        // The layout must contain the tv_error_message and iv_show_error_image views. The message
        // text is set before its colour, and the colour is read from the saved app text colour.
        errorLayout.visibility = View.VISIBLE
        errorLayout.findViewById<TextView>(R.id.tv_error_message).text = displayMessage
        val appTextColor = getStringValue(DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        ComponentColor.setTextColor(errorLayout.findViewById<TextView>(R.id.tv_error_message), appTextColor)
        val mErrorImageView = errorLayout.findViewById<ImageView>(R.id.iv_show_error_image)
        ComponentColor.setErrorTintColor(mErrorImageView)
    }

    //Set Font Awesome
    fun setFontAwesomeProperties(textView: TextView, iconName: String) {
        textView.text = iconName
        // Uses the Font Awesome typeface already loaded by the application class, so iconName must
        // be that font's glyph string. The size is fixed at 18sp.
        textView.typeface = AdvocateApp.fontAwesome
        textView.textSize = 18f
    }

    //save Share Link and Permissions
    fun saveLinksAndPermissions(links: SharingLinks?, permissions: SharingPermission) {
        // A null links object skips all six link keys, so any links saved earlier stay in
        // preferences unchanged.
        if (links != null) {
            saveStringValue("facebook_link", links.facebook_link)
            saveStringValue("twitter_link", links.twitter_link)
            saveStringValue("sms_link", links.sms_link)
            saveStringValue("email_link", links.email_link)
            saveStringValue("nextdoor_link", links.nextdoor_link)
            saveStringValue("whatsapp_link", links.whatsapp_link)
        }
        // Permissions are written on every call. Each value replaces whatever was stored under its
        // key before.
        saveStringValue("share_email", permissions.email)
        saveStringValue("facebook", permissions.facebook)
        saveStringValue("whatsapp", permissions.whatsapp)
        saveStringValue("twitter", permissions.twitter)
        saveStringValue("sms", permissions.sms)
        saveStringValue(WebKeys.IS_ALLOW_SHARE_ADVOCATE, permissions.advocate_share)
        saveStringValue(WebKeys.IS_ALLOW_SHARE_REFEERAL, permissions.referral_share)
    }

    // Copy input stream to output stream
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        // Reads at most 1024 bytes per pass and writes only the count actually read, so a short
        // final chunk is copied exactly. The loop stops when read returns -1. Neither stream is
        // flushed or closed here, so the caller owns both, and an IOException from either stream
        // propagates to the caller.
        val buffer = ByteArray(1024) // Adjust if you want
        var bytesRead = 0;
        do {
            bytesRead = input.read(buffer)
            if (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
            }
        } while (bytesRead != -1);
    }

    //Show Internet snackbar message
    fun showSnackBarMessage(coordinatorLayout: View, internetConnection: InternetConnection, pos: Int) {
        // The snackbar stays on screen for 10000 ms unless dismissed. It is stored in the object's
        // field before the action runs, so the Retry lambda dismisses the same instance it belongs
        // to.
        snackbar =
            Snackbar.make(coordinatorLayout, "No internet connection!", 10000).setAction("Retry") {
                snackbar.dismiss()
                // pos is passed back to the caller's Retry so it can tell which request to repeat
                // after the user taps the action.
                internetConnection.Retry(pos)
            }
        snackbar.setActionTextColor(Color.RED)
        val sbView = snackbar.view
        val textView =
            sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackbar.show()
    }

    //Check Internet is available or not
    fun isInternetConnected(context: Context, internetConnection: InternetConnection, coordinatorLayout: View, pos: Int): Boolean {
        var isInternetConnected = false
        // Returns true when the active network is connected or still connecting. When there is no
        // active network, or it is neither, the method shows the retry snackbar and returns false.
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = conMgr.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting)
            isInternetConnected = activeNetwork.isConnectedOrConnecting
        else
            showSnackBarMessage(coordinatorLayout, internetConnection, pos)
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) { // connected to the internet
            isInternetConnected = activeNetwork.isConnectedOrConnecting
        }
        return isInternetConnected
    }

    //Check Enternet Connection is Active or not
    fun isInternetConnectionActive(mContext: Context, internetConnection: InternetConnection, errorMessageView: View, currentAPIValue: Int): Boolean {
        val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var activeConnection = false
        //Version Version wise Check Connection Capabilities
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val nw = cm.activeNetwork
            val actNw = cm.getNetworkCapabilities(nw)
            if (actNw != null) {
                // A true result means the active network uses Wi-Fi, cellular, Ethernet or
                // Bluetooth. A network using only some other transport counts as inactive. Null
                // capabilities leave the result false.
                activeConnection = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            }
        } else {
            val activeNetwork = cm.activeNetworkInfo
            activeConnection = activeNetwork != null && activeNetwork.isConnected
        }
        if (activeConnection)
            return true
        else
            showSnackBarMessage(errorMessageView, internetConnection, currentAPIValue)
        return false
    }

    //Convert Date format (2019-02-11) to (11/02/2019)
    fun convertDateFormat(date: String): String {
        val oldFormat = "yyyy-mm-dd"
        val newFormat = "dd/mm/yyyy"
        val oldFormatObj = SimpleDateFormat(oldFormat, Locale.US)
        val newFormatObj = SimpleDateFormat(newFormat, Locale.US)
        // Any parse or format failure is caught, and the method returns the literal text "Date
        // unavailable" instead of throwing. Callers must not treat the result as a date.
        return try {
            val currentDate = oldFormatObj.parse(date) //2019-02-11
            newFormatObj.format(currentDate!!)
        } catch (e: Exception) {
            e.printStackTrace()
            "Date unavailable"
        }
    }

    //Check App In Background
    fun isAppInBackground(): Boolean {
        var isInBackground = true
        // getMyMemoryState fills in this process's importance. Anything other than
        // IMPORTANCE_FOREGROUND, including a visible but not foreground state, counts as
        // background.
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        isInBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        return isInBackground
    }

    //Check Perticular Activity Pust Notification is active or not
    fun isActivityRunning(mContext: Context): Boolean {
        val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Every task the system reports is scanned. The result is true if any task's top activity,
        // turned into a string, equals the fixed component text below exactly.
        val activitys = activityManager.getRunningTasks(Integer.MAX_VALUE)
        var isActivityFound = false
        for (i in activitys) {
            if (i.topActivity.toString() == "ComponentInfo{com.meldelia/com.meldelia.utils.PushNotificationBroadcast}") {
                isActivityFound = true
            }
        }
        return isActivityFound
    }

    //convert string amount to double (0.00 )
    fun getAmountInDouble(convertedCustomerAmount: String): CharSequence {
        val baseAmount = convertedCustomerAmount
        // An empty string gives "$0.00". Otherwise the value is parsed and rounded to two
        // decimals, so "12.5" becomes "$12.50". Non-numeric text throws NumberFormatException,
        // which is not caught here.
        return if (baseAmount.isEmpty()) "$0.00"
        else {
            val outputDouble = baseAmount.toDouble()
            val convertCustomerAmount = String.format("%.2f", outputDouble)
            "$$convertCustomerAmount"
        }
    }

    //Set  Background color for tier List row
    fun setBackGroundColorForTier(layoutView: LinearLayout?, type: Int, mContext: Context) {
        // A type of 1 picks the odd-row colour, and every other value picks the even-row colour. A
        // null layoutView throws through !! in either branch.
        if (type == 1)
            layoutView!!.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_odd_item_color))
        else
            layoutView!!.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_even_item_color))
    }

    // Convert integer value in the 1st ,2nd,3rd ,4th like this
    fun ordinalSuffixOf(tierLevel: Int, size : Int, messageName: String = "Sold",valueType : Int = 0): String {
        // j is the last digit and k the last two digits, so 11, 12 and 13 get "th" while 21, 22
        // and 23 get "st", "nd" and "rd". For example, 112 gives k = 12, so the result is "112th".
        // A negative level leaves a negative remainder, so it always takes the "th" branch.
        val j = tierLevel % 10
        val k = tierLevel % 100
        // With valueType 1, the text ends in "Sold" unless tierLevel equals size, where it ends
        // "and Onward". So (3, 3) gives "3rd and Onward" and (2, 3) gives "2nd Sold". messageName
        // is ignored in this mode.
        if(valueType == 1) {
            if (j == 1 && k != 11) {
                return tierLevel.toString() + if(tierLevel != size) "st Sold" else "st and Onward"
            } else if (j == 2 && k != 12) {
                return tierLevel.toString() + if(tierLevel != size) "nd Sold" else "nd and Onward"
            } else if (j == 3 && k != 13) {
                return tierLevel.toString() + if(tierLevel != size) "rd Sold" else "rd and Onward"
            } else {
                return tierLevel.toString() + if(tierLevel != size) "th Sold" else "th and Onward"
            }
        }else {
            // In the default mode, a level of 0 returns messageName unchanged, which is "Sold" by
            // default. Every other level returns an ordinal followed by "Tier", such as "22nd
            // Tier".
            if (tierLevel == 0) return messageName
            if (j == 1 && k != 11) {
                return tierLevel.toString() + "st Tier"
            } else if (j == 2 && k != 12) {
                return tierLevel.toString() + "nd Tier"
            } else if (j == 3 && k != 13) {
                return tierLevel.toString() + "rd Tier"
            } else {
                return tierLevel.toString() + "th Tier"
            }
        }

    }

    //Get Notification counter Count
    fun getNotificationBadgeCount(): Int {
        try {
            // The badge is the sum of the stored unread-notification counter and the stored
            // unread-chat counter, so "3" and "2" give 5. Each value is parsed through
            // getIntFromString, so text that is not a number counts as 0. Any other exception
            // makes the whole count 0.
            val messageCount: String = getStringValue("unreadCounter", "0")!!
            var intTotal = 0
            if (!messageCount.isNullOrEmpty())    //not empty
                intTotal = getIntFromString("unreadCounter")
            val chatCount: String = getStringValue("unreadMessage", "0")!!
            if (!chatCount.isNullOrEmpty())    //not empty
                intTotal += getIntFromString("unreadMessage")
            return if (intTotal.toString() == "") 0 else intTotal
        } catch (er: Exception) {
            er.printStackTrace();
            return 0
        }
    }

    //String value to Int
    private fun getIntFromString(stringId: String): Int {
        // Reads the preference with a default of "0". A value that does not parse as an Int
        // returns 0 instead of throwing.
        return try {
            val txtValue: String = getStringValue(stringId, "0")!!
            txtValue.toInt()
        } catch (nfe: NumberFormatException) {
            0
        }
    }

    //Convert UTC date time to local time for today, otherwise to MM/dd/yyyy
    fun dateTimeConvertToPMAM(dateTimePass: String) : String {
        // The input is parsed as UTC, while output uses the device's time zone and default locale.
        // If the local calendar day equals today, only the time is shown, such as "01:30 PM".
        // Otherwise only the date is shown, as MM/dd/yyyy.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val sdfMonthDate = SimpleDateFormat("MM/dd/yyyy")
        sdfMonthDate.timeZone = TimeZone.getDefault()
        val sdfTime = SimpleDateFormat("hh:mm a")
        sdfTime.timeZone = TimeZone.getDefault()
        val todayDate = sdfMonthDate.format(Date())
        try {
            val finalDate = sdf.parse(dateTimePass)!!
            // Today is taken from the local-zone date of the current Date. So a UTC time late in
            // the evening can already count as the next local day in a zone ahead of UTC.
            return if(todayDate == sdfMonthDate.format(finalDate))
                sdfTime.format(finalDate)
            else
                sdfMonthDate.format(finalDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
         // When the input does not match "yyyy-MM-dd HH:mm:ss", the original string is returned
         // unchanged.
         return dateTimePass
    }

    // Get Date in MM/DD/YYYY format
    fun getDirectDate(chatDateValue: String) : String {
        Log.e("AppConstant","Old Date is: $chatDateValue")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val sdfMonthDate = SimpleDateFormat("MM/dd/yyyy")
        sdfMonthDate.timeZone = TimeZone.getDefault()
        // The input must be epoch milliseconds written as digits. Non-numeric text throws
        // NumberFormatException, which the ParseException handler below does not catch.
        val date = Date(chatDateValue.toLong())
        try {
            val finalDate = sdf.parse(sdf.format(date))!!
            Log.e("AppConstant","New Date is: $finalDate")
            // The local-zone MM/dd/yyyy form of that instant is returned. Both the incoming value
            // and this result are written to the error log.
            return sdfMonthDate.format(finalDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return chatDateValue
    }


    // call a service for Multi language support
    fun callMutilLanguage(titleMessage : String, mCustomDialog : LoadingDialog, isProgressBarShow : Boolean) {
        // The dialog is shown only when isProgressBarShow is true. The response handler still
        // receives it in either case.
        if (isProgressBarShow) {
            mCustomDialog.setDialogTitle(titleMessage)
            mCustomDialog.show()
        }
        val mRetrofitCall = WebRetroFitHelper.getRetrofitInstance().create(WebApi::class.java)
        val companyCode = getStringValue(GetDesignAPIKeys.COMPANY_CODE.key, "")!!
        // The language is always requested as "en-us" for the saved company code. An empty code is
        // sent as it is.
        WebCalls().getLanguageData(mRetrofitCall,companyCode,"en-us",callMutilLanguageResponse(mCustomDialog))
    }

    //Check main application or not
    fun isApplicationMeldeliaApp(mContext: Context) : Boolean = mContext.packageName == "com.meldelia" || mContext.packageName == "com.meldelia.newpro" || mContext.packageName == "com.GetTheReferral.getthereferral" || mContext.packageName == "com.advocatorapp.kotlin" || mContext.packageName == "com.ReferUsNow.referusnow"

    //Check Reseller Type Application or not
    fun isReSellerCompanyApp(mContext: Context): Boolean {
        // This is the same set of ten package constants that getReSellerAppParameterValue maps to
        // names. A reseller added to one list needs the other one updated too.
        return  (mContext.packageName ==
                UnitedNissanFriendsFamily ||
                mContext.packageName == CulliganReferralApp ||
                mContext.packageName == blingleApp || mContext.packageName == energyServicePartnersApp
                || mContext.packageName == renuityApp || mContext.packageName == arvoSolarApp || mContext.packageName == mightyDogRoofing
                || mContext.packageName == stormGuardApp || mContext.packageName == southernSolarApp || mContext.packageName == solaTrueApp)
    }
    
    //Check Perticular Time Slot Validation
    fun checkTimeSlotValidation(mContext: Context, key: String, timeSlot : String, tvTimeName : TextView, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>) {
        // A blank slot, including one made only of spaces, turns the label red and records false.
        // A filled slot restores the app text colour and records true. An optional slot only has
        // its colour restored, and its map entry is not changed.
        if (VaildationManager.isVisible(key, hashMapFieldValidation)) {
            //Check time slot is Empty
            if (VaildationManager.isMandatory(key, hashMapFieldValidation)) {
                if (timeSlot.isBlank()) {
                    ComponentColor.setTextColorReSeller(tvTimeName, "#ff0000")
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = false
                    }
                } else {
                    setTextColorValue(tvTimeName, DesignAPIKeys.APP_TEXT_COLOR.key)
                    if (viewValidationAll.containsKey(key)) {
                        viewValidationAll[key] = true
                    }
                }
            } else {
                setTextColorValue(tvTimeName, DesignAPIKeys.APP_TEXT_COLOR.key)
            }
        }
    }

    // select App type according to the keys
    fun selectAppType(mContext: Context): String {
        //Send app type parameter according to the application package
        return if (isAppTypeGetTheReferralApp(mContext)) "GetTheReferral" else "GTRNewDesign"
    }

    //Check App Type by package name
    private fun isAppTypeGetTheReferralApp(mContext: Context): Boolean {
        // The list is rebuilt on every call and matched exactly against packageName. A package in
        // it makes selectAppType return "GetTheReferral", and every other package returns
        // "GTRNewDesign".
        val arrayList = arrayListOf<String>()
        arrayList.add("com.GetTheReferral.getthereferral")
        arrayList.add("com.UnitedNissanFriendsFamily.unitednissanfriendsfamily")
        arrayList.add("com.CulliganReferralApp.culliganreferralappNew")
        arrayList.add("com.ReferUsNow.referusnow")
        arrayList.add("com.AoneGarageDoorService.aonegaragedoorservice")
        arrayList.add("com.HavasuSolar.havasusolar")
        arrayList.add("com.GuardianHomeImprovements.guardianhomeimprovements")
        arrayList.add("com.JBLRoofing.jblroofing")
        arrayList.add("com.LGCYPower.lgcypower")
        arrayList.add("com.GreatSky.greatsky")
        arrayList.add("com.SpartanSolar.spartansolar")
        arrayList.add("com.UnitedHomeSolutions.unitedhomesolutions")
        arrayList.add("com.RWSolar.rwsolar")
        arrayList.add("com.ProTechImprovements.protechimprovements")
        arrayList.add("com.WindmarSolarFlorida.windmarsolarflorida")
        arrayList.add("com.GoPurposePay.gopurposepay")
        return arrayList.contains(mContext.packageName)
    }

    //For Country Code Dialog Design
    fun setCountryCodeDialogDesign(ccpCountryCode: CountryCodePicker) {
        // Each colour is parsed from saved preferences by getColorCodeForKey, so the toolbar
        // colours must already be stored.
        ccpCountryCode.setDialogBackgroundColor(getColorCodeForKey(GetDesignAPIKeys.APP_TOOLBAR_COLOR.key))
        ccpCountryCode.setDialogTextColor(getColorCodeForKey(GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key))
        ccpCountryCode.setDialogSearchEditTextTintColor(getColorCodeForKey(GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key))
    }

    //For Country code Design
    fun setCountryCodeDesign(ccpCountryCode: CountryCodePicker, tvCountryCodeTitle : TextView, viewCountryCodeLine : View) {
        // All three parts of the picker take the one saved app text colour.
        ccpCountryCode.setContentColor(getColorCodeForKey(DesignAPIKeys.APP_TEXT_COLOR.key))
        //Set Text Color
        tvCountryCodeTitle.setTextColor(getColorCodeForKey(DesignAPIKeys.APP_TEXT_COLOR.key))
        viewCountryCodeLine.setBackgroundColor(getColorCodeForKey(DesignAPIKeys.APP_TEXT_COLOR.key))
    }
    
    //Get Color code for key
    private fun getColorCodeForKey(keyName: String): Int {
        //get key for the color
        return Color.parseColor(getStringValue(keyName, ""))
    }

    //Check application package or company code for this company
    fun isGreatSkySolarCompany(mContext: Context, mCompanyCode: String): Boolean {
        // The check is true when either the installed package matches or the given company code
        // matches, so a shared build running with that company's code also qualifies. The package
        // is read from the application context.
        return  (AdvocateApp.meldeliaAppApplicationContext.packageName ==
                "com.GreatSky.greatsky" ||
                mCompanyCode == "3439")
    }

    //Check application package or company code for this company
    fun isHunterEnergyCompany(mCompanyCode: String): Boolean {
        return  (AdvocateApp.meldeliaAppApplicationContext.packageName ==
                HunterEnergyCompany ||
                mCompanyCode == "5057")
    }

    //Check application package or company code for this company
    fun isAppMHIRoofingCompany(mContext: Context): Boolean {
        // mContext must be an Activity, or the cast throws ClassCastException. The company code
        // here is read from preferences rather than passed in.
        return (mContext as Activity).packageName == "com.MHIRoofing.mhiroofing" ||
                getStringValue(DesignAPIKeys.COMPANY_CODE.key, "") == "1864"
    }

    //Check device screen height is above 1920 pixels
    fun checkAppScreenSize(): Boolean {
        // The pixel height is taken from the system display metrics. Only heights strictly above
        // 1920 return true, so exactly 1920 returns false.
        val height: Int = Resources.getSystem().getDisplayMetrics().heightPixels
        Log.e(tAG,"Device Height: $height")
        return height > 1920
    }

    //Check application package or company code for this company
    fun isAppSSAmbassadorConnect(mContext: Context, mCompanyCode: String): Boolean {
        // mContext must be an Activity for this cast. The match is true when either the package or
        // the given company code matches.
        return (mContext as Activity).packageName == "com.SSAmbassadorConnect.ssambassadorconnect" ||
                mCompanyCode == "2079"
    }

    //Check application package or company code for this company
    fun isAppHomeFranchiseConcepts(mCompanyCode: String): Boolean {
        return  (AdvocateApp.meldeliaAppApplicationContext.packageName ==
                homeFranchiseConceptsCompany ||
                mCompanyCode == "5955")
    }

    //check this is Reseller Parameter Type
    fun getReSellerAppParameterValue(mContext: Context): String {
        // Two different packages map to the same reseller value. Every package not listed returns
        // the four-letter string "null", not a Kotlin null, so callers must compare against that
        // text.
        return when (mContext.packageName) {
            CulliganReferralApp -> "culliganreseller"
            mightyDogRoofing -> "mdogreseller"
            southernSolarApp -> {
                "southernsolarreseller"
            }
            solaTrueApp -> {
                "southernsolarreseller"
            }
            UnitedNissanFriendsFamily -> "nissanreseller"
            energyServicePartnersApp -> {
                "energyservicereseller"
            }
            arvoSolarApp -> {
                "arvoreseller"
            }
            renuityApp -> {
                "renuityreseller"
            }
            stormGuardApp -> {
                "stormguardreseller"
            }
            blingleApp -> {
                "blinglereseller"
            }
            else -> "null"
        }
    }

    //Get Custom Banner
    fun getCustomBannerAsPerCompany(mCompanyCode: String) : Int {
        // Check company for the custom banner
        return if (isGreatSkySolarCompany(AdvocateApp.meldeliaAppApplicationContext, mCompanyCode))
                // This banner is used only when the company check above matches. Every other
                // company gets the default banner drawable.
                R.drawable.greatsky_banner // Company banner
            else
                R.drawable.hunterbanner //Default
    }

    //Get Hide Show Total Reward as per the company
    fun getHideShowTotalRewardAsPerCompany(mCompanyCode: String) : Boolean {
        // The total reward is switched by package or by company code. This method only reports the
        // match, and the caller decides whether a match means hide or show.
        return (AdvocateApp.meldeliaAppApplicationContext.packageName ==
                "com.OrangeCountySolar.orangecountysolar" ||
                mCompanyCode == "4981")
    }

    //Check application package or company code for this company
    fun isIonSolarApp(): Boolean {
        // The company code comes from preferences, so this check can change after a new design
        // response saves a different code.
        return (AdvocateApp.meldeliaAppApplicationContext.packageName ==
                IonSolarPros ||
                getCompanyCodeFromSharedPreference() == "5306")
    }

    //get Company Code From Shared preference
    fun getCompanyCodeFromSharedPreference() : String {
        // The !! throws if the preference store returns null. A missing code with the empty
        // default is returned as "".
        return getStringValue(DesignAPIKeys.COMPANY_CODE.key, "")!!
    }

    //for special character handling
    fun addEditTextFiltering(editTextInput : TextInputEditText) {
        // The raw input type only asks the keyboard for capital letters. It does not change the
        // text itself, so typed or pasted lowercase is kept.
        editTextInput.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        // Assigning filters replaces any filters already on the field, such as a maximum length
        // set in XML. The caller must add those back if they are needed.
        editTextInput.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                if (!Character.isLetterOrDigit(source[i]) && !Character.isSpaceChar(source[i])) {
                    // Any single character that is neither a letter, a digit nor a space rejects
                    // the whole inserted chunk. Pasting "AB-12" inserts nothing, while "AB 12" is
                    // kept. Returning null accepts the source unchanged.
                    return@InputFilter ""
                }
            }
            null
        })
    }

    // Allow letters in zip code for specific apps and company codes
    fun isAllowLetterInZipCode() : Boolean {
        val packageName = AdvocateApp.meldeliaAppApplicationContext.packageName
        val companyCode = getCompanyCodeFromSharedPreference()
        // Letters are allowed when either the installed package or the saved company code is on
        // these lists. The two lists are checked independently of each other.
        return (packageName == "com.CulliganReferralApp.culliganreferralappNew") ||
                (packageName == "com.HFCReferrals.hfcreferrals") ||
                (packageName == "com.JacuzziReferral.jacuzzireferral") ||
                (packageName == "com.SundanceSpasReferral.sundancespasreferral") ||
                (packageName == "com.PremiumPoolandSpa.premiumpoolandspa") ||
                (companyCode == "26909") ||
                (companyCode == "8292") ||
                (companyCode == "5955") ||
                (companyCode == "26958")
    }

    //Allow / not allow to show and hide deletion
    fun isAllowToShowHideDeletion(): Boolean {
        val companyCode = getCompanyCodeFromSharedPreference()
        // Only these two saved company codes return true. An empty or unknown code returns false.
        return (companyCode == "466") || (companyCode == "5332")
    }
}
