package com.meldelia.web

import com.meldelia.model.ChatInboxList
import com.meldelia.model.MonRatlinkData
import com.meldelia.model.NoteResult
import com.meldelia.model.ProductTierResult
import com.meldelia.model.ReferralDetails
import com.meldelia.model.ResultSaleReps
import com.meldelia.model.SharingList
import com.meldelia.model.UserListResult

/**
 * [WebKeys] holds the keys of the web service requests and responses (saved in the preferences under the same
 * names), the launcher (activity-alias) names and the values shared between the screens.
 */
object WebKeys {

    /**
     * Design keys of the company, as the server names them
     */
    enum class DesignAPIKeys(val key: String) {
        APP_BUTTON_COLOR("app_button_color"),
        APP_CHECKBOX_COLOR("app_checkbox_color"),
        APP_LEFT_MENU_TEXT_COLOR("app_left_menu_text_color"),
        APP_TEXT_BOX_BG_COLOR("app_textbox_background"),
        APP_TEXT_COLOR("app_textbox_color"),
        COMPANY_CODE("company_code"),
        COMPANY_ID("company_id")
    }

    /**
     * Keys of the companyCode/{code} response (the company design)
     */
    enum class GetDesignAPIKeys(val key: String) {
        APP_BACKGROUND_COLOR("app_background_color"),
        APP_BACKGROUND_IMAGE("app_background_image"),
        APP_BUTTON_COLOR("app_button_color"),
        APP_BUTTON_TEXT_COLOR("app_button_text_color"),
        APP_LOGO("app_logo"),
        APP_SPALSH_LOGO("app_spalsh_logo"),
        APP_SPLASH_BACKGROUND_COLOR("app_spalsh_background_color"),
        APP_TAB_COLOR("app_tab_color"),
        APP_TAB_TEXT_COLOR("app_tab_text_color"),
        APP_TEXT_BOX_BG_COLOR("app_textbox_background"),
        APP_TOOLBAR_COLOR("app_toolbar_color"),
        APP_TOOLBAR_TEXT_COLOR("app_toolbar_text_color"),
        COMPANY_CODE("app_code"),
        SPLASH_BACKGROUND_IMAGE("app_splash_background_image")
    }

    /**
     * Parameters of the login request
     */
    enum class LoginAPIKeys(val key: String) {
        COMPANY_CODE("company_code"),
        DEVICETOKEN("device_token"),
        DEVICETYPE("device_type"),
        EMAIL("email"),
        PASSWORD("password"),
        PROVIDER("provider"),
        PROVIDE_ID("provider_id"),
        TYPE("type")
    }

    /**
     * Parameters of the register / logout requests
     */
    enum class GetCreateAccountAPIKeys(val key: String) {
        DEVICETOKEN("device_token")
    }

    /**
     * Field codes of the field configuration (fieldsconfig/{code}/1 advocate form, /2 referral form)
     */
    enum class GetFormFieldCodes(val key: String) {
        CITY("city"),
        EMAIL("email"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        NOTES("note"),
        PHONE("phone"),
        STATE("state"),
        STREET1("street1"),
        STREET2("street2"),
        TIME("time"),
        UTILITY_IMAGE("utility_image"),
        ZIP("zip")
    }

    /**
     * Field codes of the referral (lead) form (fieldsconfig/{code}/2) and the addLead / editLead parameters
     */
    enum class GetFormReferralFieldCodes(val key: String) {
        CITY("city"),
        DEVICETYPE("device_type"),
        EMAIL("email"),
        FIRSTNAME("firstname"),
        LASTNAME("lastname"),
        LEAD_ID("lead_id"),
        NOTE("note"),
        PHONENUMBER("phone"),
        PRODUCTID("product_id"),
        STATE("state"),
        STREET1("street1"),
        STREET2("street2"),
        TIME_TO_CONTACT("time_to_contact"),
        USER_ID("user_id"),
        ZIP("zip")
    }

    // Preference keys of values the server sends
    const val NAME_IN_APP = "name_in_app"
    const val LITE_VERSION = "lite_version"
    const val AFFILIATE_MESSAGE = "aff_share_msg"
    const val SHARE_REFERRAL_MESSAGE = "ref_share_msg"
    const val IS_ALLOW_SHARE_ADVOCATE = "advocate_share"
    const val IS_ALLOW_SHARE_REFEERAL = "referral_share"

    // Line break between a share message and its link
    const val twoSplitLine = "\n\n"

    // Launcher names (activity-alias of the launcher activity) of the app icons
    const val DEFAULT_LAUNCHER = "com.meldelia.DefaultLauncher"
    const val SUNPOWER_LAUNCHER = "com.meldelia.SunPowerLauncher"
    const val AZSUN_LAUNCHER = "com.meldelia.AzSunLauncher"
    const val OBIE_LAUNCHER = "com.meldelia.ObieLauncher"
    const val GREEN_POWER_LAUNCHER = "com.meldelia.GreenPowerLauncher"
    const val EN_VISION_LAUNCHER = "com.meldelia.EnVisionLauncher"
    const val GUARDIAN_PROTECTION_LAUNCHER = "com.meldelia.GuardianProtectionLauncher"
    const val ARISE_SOLAR_LAUNCHER = "com.meldelia.AriseSolarLauncher"
    const val MIRA_SOL_LAUNCHER = "com.meldelia.MiraSolLauncher"
    const val CALSOLAR_LANUCHER = "com.meldelia.CalSolarLauncher"
    const val DEMO_COMAPANY_LANUCHER = "com.meldelia.DemoCompanyLauncher"
    const val BROOKLYN_SOLAR_WORK_LANUCHER = "com.meldelia.BrooklynSolarWorksLauncher"
    const val FLEX_ADVISERS_LANUCHER = "com.meldelia.FlexAdvisersLauncher"
    const val EDGEENERGY = "com.meldelia.EdgeEnergyLauncher"
    const val SOLAROO = "com.meldelia.SolarooLauncher"
    const val UNIVERSAL_SOLAR_DIRECT = "com.meldelia.UniversalSolarDirectLauncher"
    const val CAROLINA_ENERGY_CONSERVATION = "com.meldelia.CarolinaEnergyConservationLauncher"
    const val USA_SOLAR_INC = "com.meldelia.UsaSolarIncLauncher"
    const val ALWAYS_PROTECTED = "com.meldelia.AlwaysProtectedLauncher"
    const val ZOETIC_SOLAR = "com.meldelia.ZoeticSolarLauncher"
    const val PELICAN_WATER_SYSTEMS = "com.meldelia.PelicanWaterSystemsLauncher"
    const val SOUTH_TEXAS_SOLAR = "com.meldelia.SouthTexasSolarLauncher"
    const val VINYASUN = "com.meldelia.VinyasunLauncher"
    const val POWERCO_SOLAR = "com.meldelia.PowercoSolarLauncher"
    const val VMVENTURES = "com.meldelia.VmVenturesLauncher"

    // Launcher names of the icon switcher
    var appIconList = ArrayList<String>()

    // "ADD_LEAD" or "EDIT_LEAD"
    var ACTION = ""

    // Lead and product selected on the referral screens
    var selectedLead: ReferralDetails? = null
    var selectedProduct: ProductTierResult? = null
    var selectedSales: ResultSaleReps? = null
    var leadNotesList: MutableList<NoteResult> = arrayListOf()
    var productList: List<ProductTierResult> = emptyList()
    var productTierList: List<ProductTierResult> = emptyList()

    // Referral history
    var unverifiedReferralList: List<ReferralDetails> = emptyList()
    var verifiedReferralList: List<ReferralDetails> = emptyList()
    var soldReferralList: List<ReferralDetails> = emptyList()
    var closedReferralList: List<ReferralDetails> = emptyList()
    var workingReferralList: List<ReferralDetails> = emptyList()

    // Monitoring and review links
    var monitoringItem: List<MonRatlinkData> = emptyList()
    var writeReviewItem: List<MonRatlinkData> = emptyList()

    // Share options
    var shareArrayList: ArrayList<SharingList> = ArrayList()
    var shareList: ArrayList<SharingList> = ArrayList()

    // Social login provider sent with the password requests
    var provider = ""
    var provider_id = ""

    // Wallet login
    var WALLET_LOGIN = ""
    var walletLogin = true
    fun isWalletLogin(): Boolean = walletLogin

    // Chat
    var chatInboxList: ArrayList<ChatInboxList>? = ArrayList()
    var chatUserList: ArrayList<UserListResult>? = ArrayList()
    @JvmField
    var chatUserContactList: ArrayList<UserListResult>? = ArrayList()
    fun setChatUserContactList(list: ArrayList<UserListResult>) {
        chatUserContactList = list
    }
    var selectedUserDetails = ""
    var conversion_id = ""
    var groupNameShow = ""
    var hideAdminForChat = false
    val isHideAdminForChat: Boolean
        get() = hideAdminForChat

    // Whether a push notification screen is showing
    private var notificationShow = false
    fun setNotificationShow(isShow: Boolean) {
        notificationShow = isShow
    }
}
