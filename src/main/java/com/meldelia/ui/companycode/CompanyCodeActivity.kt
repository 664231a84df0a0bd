package com.meldelia.ui.companycode

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.ReSellerCompany
import com.meldelia.model.ReSellerDesign
import com.meldelia.ui.changeappicon.ChangeAppIconActivity
import com.meldelia.ui.changedefault.ChangeDefaultIconActivity
import com.meldelia.ui.login.LoginActivity
import com.meldelia.ui.splashscreen.SplashScreenActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import io.github.inflationx.viewpump.ViewPumpContextWrapper

@Suppress("NAME_SHADOWING", "CAST_NEVER_SUCCEEDS", "HardCodedStringLiteral")
class CompanyCodeActivity : AppCompatActivity(), CompanyCodeView, InternetConnection {

    private val permissionCodeForPushNotification = 142
    private lateinit var companyCodePresenter: CompanyCodePresenter
    private lateinit var dealerList: List<ReSellerCompany>
    lateinit var dealerDesign: ReSellerDesign
    lateinit var selectDealerName: String
    lateinit var mCustomDialog: LoadingDialog
    private lateinit var selectTitleName: String
    private lateinit var launcherMap: HashMap<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is not set here. It is set only in loadCompanyCode, which runs once the
        // notification-permission check settles, either straight away or from
        // onRequestPermissionsResult. Until then the activity shows no content.
        checkPushNotificationPermission()
    }

    private fun loadCompanyCode() {
        val context: Context = this
        DBHelper.getInstance(context)
        mCustomDialog = LoadingDialog(context, 0)
        companyCodePresenter = CompanyCodePresenter(
            this,
            mCustomDialog,
            isShowLoading = true,
            isShowingLoaderTitle = false,
            appType = AppConstants.selectAppType(this)
        )

        // setContentView has to come before setOnClickListener and every findViewById below, since
        // they all look up views in this layout.
        setContentView(R.layout.activity_company_code)
        setOnClickListener()
        if (AppConstants.isApplicationMeldeliaApp(context)) {
            findViewById<View>(R.id.nl_company_code).findViewById<ImageView>(R.id.imgBack)
                .visibility = View.GONE
            findViewById<View>(R.id.nl_company_code).findViewById<ConstraintLayout>(R.id.rel_right)
                .visibility = View.GONE
            findViewById<View>(R.id.nl_company_code).findViewById<TextView>(R.id.textTitle).text =
                "Company Code"

            addIconList()
            initLauncherHashMap()

            // The icon flow is already finished and no reset was requested, so this screen is
            // skipped for the splash screen. finish() does not return, so the visibility setup
            // below still runs.
            if (AdvocatePreference.getBooleanValue(
                    "ischange_icon_final_screen_done",
                    false
                ) && !AdvocatePreference.getBooleanValue(
                    "reset_company_code",
                    false
                )
            ) {
                Log.e("CompanyCodeActivity", "Checking")
                startActivity(Intent(context, SplashScreenActivity::class.java))
                finish()
            }

            // The cancel button appears only when the screen was opened to reset the company code.
            // Cancel clears that flag and goes to login.
            if (AdvocatePreference.getBooleanValue("reset_company_code", false)) {
                findViewById<Button>(R.id.btn_company_code_cancel).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.btn_company_code_cancel).visibility = View.INVISIBLE
            }

        } else if (AppConstants.isReSellerCompanyApp(context)) {

            Log.e(
                "CompanyCodeActivity",
                "Company code: " + AdvocatePreference.getBooleanValue(
                    "is_dealer_selected",
                    false
                ) + " Reset Dealer Code: " + AdvocatePreference.getBooleanValue(
                    "reset_dealer_code",
                    false
                )
            )

            // A dealer is already chosen and no dealer reset is pending, or a user_id is stored.
            // In either case this screen hands over to the splash screen. Otherwise the
            // company-code input is hidden and the dealer list is fetched.
            if (AdvocatePreference.getBooleanValue(
                    "is_dealer_selected",
                    false
                ) && !AdvocatePreference.getBooleanValue(
                    "reset_dealer_code",
                    false
                )
            ) {
                startActivity(Intent(context, SplashScreenActivity::class.java))
                finish()

            } else if (AdvocatePreference.getStringValue("user_id", "") != "") {
                startActivity(Intent(context, SplashScreenActivity::class.java))
                finish()
            } else {

                findViewById<EditText>(R.id.ed_company_code).visibility = View.GONE
                findViewById<View>(R.id.nl_company_code).visibility = View.GONE
                findViewById<Button>(R.id.btn_company_code_next).visibility = View.GONE
                findViewById<Button>(R.id.btn_company_code_cancel).visibility = View.GONE

                findViewById<TextView>(R.id.txtFirstDialogTextColor).visibility = View.GONE
                getDealerLocationAccessing()

            }

        } else {
            // Apps that are neither Meldelia nor reseller show no input. loadingCompanyDetails
            // sends the built-in R.string.c_code instead.
            findViewById<View>(R.id.nl_company_code).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rl_companyCode_main).visibility = View.GONE
            loadingCompanyDetails()
        }
    }

    private fun getDealerLocationAccessing() {
        // The last argument, 1, matches the case in Retry that calls this method again.
        // loadingCompanyDetails passes 0.
        if (AppConstants.isInternetConnected(
                this,
                this,
                findViewById<RelativeLayout>(R.id.rel_main),
                1
            )
        ) {
            // An empty company code with isReSellerCompany = true sends the request down the
            // dealer-list branch, getSellerCompanyLocation, not the company design branch.
            companyCodePresenter.getFireBaseSetting("", true, true, true)

        }
    }

    private fun setOnClickListener() {
        findViewById<Spinner>(R.id.sp_select_dealer_location).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Child 0 is the spinner's displayed item view. Coloring it needs
                    // dealerDesign, which setReSellerDesign assigns before it installs the
                    // adapter.
                    val spinnerTextView: TextView = parent!!.getChildAt(0) as TextView
                    ComponentColor.setTextColorReSeller(
                        spinnerTextView,
                        dealerDesign.body_text_color
                    )
                    // This holds the display text, not a company code. Position 0 is the title
                    // placeholder.
                    selectDealerName = parent.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
    }

    fun onButtonClick(view: View) {
        val context: Context = this
        if (view === findViewById<View>(R.id.btn_company_code_next)) {
            // Blank after trim already covers the empty case.
            if (findViewById<EditText>(R.id.ed_company_code).text.toString().trim()
                    .isBlank() || findViewById<EditText>(R.id.ed_company_code).text.toString()
                    .trim().isEmpty()
            ) {
                Toast.makeText(context, "Enter Company Code", Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.ed_company_code).requestFocus()
            } else {
                loadingCompanyDetails()
            }
        } else if (view === findViewById<Button>(R.id.btn_company_code_cancel)) {
            AdvocatePreference.saveBooleanValue("reset_company_code", false)
            startActivity(Intent(context, LoginActivity::class.java))
            finish()
        } else if (view === findViewById<Button>(R.id.btn_submit_location)) {

            // Entry 0 of the spinner is the title text, so picking it counts as no dealer chosen
            // and only shows the title as a prompt.
            if (selectDealerName == selectTitleName) {
                Toast.makeText(context, selectTitleName, Toast.LENGTH_SHORT).show()
            } else {
                // Dealers are matched by name_in_app. If two share a name, the first one's company
                // code is used.
                val selectedTileNameData = dealerList.filter { name ->
                    name.name_in_app == selectDealerName
                }

                // isReSellerCompany keeps its default of false, so this loads the chosen dealer's
                // company design rather than the dealer list again.
                companyCodePresenter.getFireBaseSetting(
                    selectedTileNameData[0].company_code.toString(),
                    isSplashScreen = true,
                    isNewCompanyCode = true
                )

                // These flags are saved as soon as the request starts, not when it succeeds. With
                // them set, the next launch skips to the splash screen through the check in
                // loadCompanyCode.
                AdvocatePreference.saveBooleanValue("is_dealer_selected", true)
                AdvocatePreference.saveBooleanValue("reset_dealer_code", false)
            }
        }
    }

    /**
     * pos matches the last argument given to AppConstants.isInternetConnected: 0 from
     * loadingCompanyDetails, 1 from getDealerLocationAccessing.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> {
                loadingCompanyDetails()
            }
            1 -> {
                getDealerLocationAccessing()
            }
        }
    }

    override fun onErrorMessage(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike setCompanyCodeData, this does not finish the activity.
     */
    override fun onPassSkipCompanyCode() {
        Log.e("CompanyCodeActivity", "Skip")
        startActivity(Intent(this@CompanyCodeActivity, SplashScreenActivity::class.java))
    }

    @Throws(IllegalAccessException::class)
    override fun setReSellerDesign(
        designValue: ReSellerDesign,
        companyNameAndLocation: List<ReSellerCompany>
    ) {
        // The spinner listener and the submit button read these two fields, so they are stored
        // before the adapter is set.
        dealerList = companyNameAndLocation
        dealerDesign = designValue

        findViewById<View>(R.id.nl_company_code).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imgBack).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textRight).visibility = View.INVISIBLE

        findViewById<ConstraintLayout>(R.id.cl_company_dealer_layout).visibility = View.VISIBLE

        Glide.with(this).load(designValue.reseller_logo)
            .into(findViewById<ImageView>(R.id.iv_dealer_logo))
        // Only this one package name gets the background image. Every other build keeps the
        // layout's background.
        if (packageName == "com.MightyDogRoofing.mightydogroofing") {
            findViewById<ConstraintLayout>(R.id.cl_company_dealer_layout).setBackgroundResource(R.drawable.mightydogbackgroundimage)
        }

        findViewById<TextView>(R.id.tv_dealership_message).text = designValue.body_text
        findViewById<Button>(R.id.btn_submit_location).text = designValue.button_text

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for a string it cannot parse.
        window.statusBarColor =
            Color.parseColor(designValue.toolbar_color)
        window.navigationBarColor =
            Color.parseColor(designValue.toolbar_color)

        setAutoCompleteTextViewComponentColor(designValue)

        val companyNameList = ArrayList<String?>()
        companyNameList.clear()
        // The title is both the spinner's first entry and the marker for no selection that
        // onButtonClick compares against.
        selectTitleName = designValue.title_text
        AdvocatePreference.saveStringValue("dealer_screen_title", designValue.title_text)
        companyNameList.add(designValue.title_text)
        companyNameAndLocation.forEach {
            companyNameList.add(it.name_in_app)
        }
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1, companyNameList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        findViewById<Spinner>(R.id.sp_select_dealer_location).adapter = adapter

        findViewById<View>(R.id.nl_company_code).findViewById<TextView>(R.id.textTitle).text =
            designValue.title_text

        val txtMessageDealer = findViewById<TextView>(R.id.tv_dealership_message)
        ComponentColor.setTextColorReSeller(txtMessageDealer, designValue.body_text_color)

        val txtTitle =
            findViewById<View>(R.id.nl_company_code).findViewById<TextView>(R.id.textTitle)
        ComponentColor.setTextColorReSeller(txtTitle, designValue.title_text_color)

        val relBackground =
            findViewById<View>(R.id.nl_company_code).findViewById<ConstraintLayout>(R.id.relBackground)
        ComponentColor.setToolbarBackGroundColor(relBackground, designValue.toolbar_color)

        val relMain = findViewById<RelativeLayout>(R.id.rel_main)
        ComponentColor.setBackgroundColor(relMain, designValue.background_color)

        val btnSubmit = findViewById<Button>(R.id.btn_submit_location)
        ComponentColor.setDialogButtonRoundedBorderDrawable(
            btnSubmit,
            this,
            designValue.button_color.toString().trim()
        )

        val btnTextColor = findViewById<Button>(R.id.btn_submit_location)
        ComponentColor.setTextColorReSeller(btnTextColor, designValue.button_text_color)

        val spinner = findViewById<Spinner>(R.id.sp_select_dealer_location)
        ComponentColor.setSpinnerBackgroundColor(spinner, designValue.body_text_color)
    }

    /**
     * Meldelia flow: when icon change is enabled ("1"; the default "2" means off), a company code
     * found in launcherMap leads to ChangeAppIconActivity. Otherwise the is_change_app_icon flag
     * picks ChangeDefaultIconActivity or the splash screen.
     */
    override fun setCompanyCodeData() {
        AppConstants.callMutilLanguage("Updating Language...", mCustomDialog, false)
        if (AppConstants.isApplicationMeldeliaApp(this)) {
            AdvocatePreference.saveBooleanValue("is_company_code_screen_done", true)
            val isallow =
                AdvocatePreference.getStringValue("is_app_icon_change_enabled", "2")

            if (isallow.equals("1")) {
                if (launcherMap.containsKey(
                        AdvocatePreference.getStringValue(
                            WebKeys.GetDesignAPIKeys.COMPANY_CODE.key,
                            ""
                        )
                    )
                ) {

                    val i = (Intent(
                        this,
                        ChangeAppIconActivity::class.java
                    ))
                    i.putExtra("defaultIcon", "1")
                    startActivity(i)
                    finish()
                    // finish() is already called above, so returning avoids a second finish() at
                    // the end of the method.
                    return
                }
            }

            if (AdvocatePreference.getBooleanValue("is_change_app_icon", false)) {
                (Intent(
                    this,
                    ChangeDefaultIconActivity::class.java
                )).also {
                    it.putExtra("isFromFirstDialog", true)
                    startActivity(it)
                }

            } else {
                // These are the flags loadCompanyCode checks to skip this screen on the next
                // launch.
                AdvocatePreference.saveBooleanValue("ischange_icon_final_screen_done", true)
                AdvocatePreference.saveBooleanValue("reset_company_code", false)
                startActivity(
                    Intent(
                        this@CompanyCodeActivity,
                        SplashScreenActivity::class.java
                    )
                )
            }

        } else {

            startActivity(Intent(this, SplashScreenActivity::class.java))
        }
        finish()
    }

    private fun addIconList() {
        // The list is shared and rebuilt on each load. Clearing it first keeps repeated visits
        // from adding duplicates.
        WebKeys.appIconList.clear()
        WebKeys.appIconList.add(WebKeys.ARISE_SOLAR_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.AZSUN_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.BROOKLYN_SOLAR_WORK_LANUCHER)
        WebKeys.appIconList.add(WebKeys.DEFAULT_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.CALSOLAR_LANUCHER)
        WebKeys.appIconList.add(WebKeys.DEMO_COMAPANY_LANUCHER)
        WebKeys.appIconList.add(WebKeys.EN_VISION_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.FLEX_ADVISERS_LANUCHER)
        WebKeys.appIconList.add(WebKeys.GREEN_POWER_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.GUARDIAN_PROTECTION_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.MIRA_SOL_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.OBIE_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.SUNPOWER_LAUNCHER)
        WebKeys.appIconList.add(WebKeys.SOLAROO)
        WebKeys.appIconList.add(WebKeys.UNIVERSAL_SOLAR_DIRECT)
        WebKeys.appIconList.add(WebKeys.CAROLINA_ENERGY_CONSERVATION)
        WebKeys.appIconList.add(WebKeys.USA_SOLAR_INC)
        WebKeys.appIconList.add(WebKeys.ALWAYS_PROTECTED)
        WebKeys.appIconList.add(WebKeys.ZOETIC_SOLAR)
        WebKeys.appIconList.add(WebKeys.PELICAN_WATER_SYSTEMS)
        WebKeys.appIconList.add(WebKeys.SOUTH_TEXAS_SOLAR)
        WebKeys.appIconList.add(WebKeys.VINYASUN)
        WebKeys.appIconList.add(WebKeys.POWERCO_SOLAR)
        WebKeys.appIconList.add(WebKeys.VMVENTURES)
        WebKeys.appIconList.add(WebKeys.EDGEENERGY)
    }

    private fun initLauncherHashMap() {
        launcherMap = CompanyCodeActivityInitLauncherHashMapClosure()
    }

    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the base context so its inflation interceptors apply to this activity's
        // views. wrap needs a non-null context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }


    private fun loadingCompanyDetails() {
        if (AppConstants.isInternetConnected(this, this, findViewById<RelativeLayout>(R.id.rel_main), 0)) {
            if (AppConstants.isApplicationMeldeliaApp(this))
                // The Meldelia app sends the typed code. Other apps pass only the built-in code,
                // so isNewCompanyCode is false, and when the cache is fresh the presenter skips
                // straight to onPassSkipCompanyCode.
                companyCodePresenter.getFireBaseSetting(
                    findViewById<EditText>(R.id.ed_company_code).text.toString().trim(),
                    isSplashScreen = true,
                    isNewCompanyCode = true
                )
            else
                companyCodePresenter.getFireBaseSetting(
                    getString(R.string.c_code)
                )
        }
    }

    @Throws(IllegalAccessException::class)
    private fun setAutoCompleteTextViewComponentColor(designValue: ReSellerDesign) {
        val til_select_dealer = findViewById<TextInputLayout>(R.id.til_select_dealer)
        til_select_dealer.setBoxBackgroundColor(Color.parseColor(designValue.background_color))
        til_select_dealer.setBoxStrokeColor(Color.parseColor(designValue.body_text_color))
        til_select_dealer.defaultHintTextColor =
            ColorStateList.valueOf(Color.parseColor(designValue.body_text_color))

        // Set default box stroke color
        til_select_dealer.setDefaultStrokeColor(Color.parseColor(designValue.toolbar_color))

        findViewById<AutoCompleteTextView>(R.id.actv_select_dealer).setTextColor(Color.parseColor(designValue.body_text_color))
    }

    private fun checkPushNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This flag makes the permission prompt appear at most once. After it is saved, every
            // later launch goes straight to loadCompanyCode.
            if (!AdvocatePreference.getBooleanValue("check_push_notification_permission", false)) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED
                ) {

                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        permissionCodeForPushNotification
                    )
                } else {
                    AdvocatePreference.saveBooleanValue("check_push_notification_permission", true)
                    loadCompanyCode()
                }
            } else {
                loadCompanyCode()
            }
        } else {
            loadCompanyCode()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionCodeForPushNotification) {
            // The flag is saved whatever the grant result, so a denial is not asked again and
            // loading goes ahead either way.
            AdvocatePreference.saveBooleanValue("check_push_notification_permission", true)
            loadCompanyCode()
        }
    }

}

/*
    TextInputLayout keeps defaultStrokeColor private,
    so it is set here through reflection.
 */
@Throws(IllegalAccessException::class)
fun TextInputLayout.setDefaultStrokeColor(color: Int) {
    try {
        val defaultStrokeColorField = TextInputLayout::class.java.getDeclaredField("defaultStrokeColor")
        defaultStrokeColorField.isAccessible = true
        defaultStrokeColorField[this] = color
    } catch (e: NoSuchFieldException) {
        // Field not present: the stroke color is left unchanged.
    }
}
