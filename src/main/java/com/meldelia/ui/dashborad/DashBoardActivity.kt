/*
 * Top-level helpers color a TextView from a design color saved in preferences, and
 * DashBoardActivity is the logged-in home screen built on them. init binds the drawer and the
 * included toolbar, themes the screen, adds the referral tabs and then asks DashBoardPresenter for
 * the side menu, bonus figures, chart data and chat token. The presenter answers through the
 * OnDashboardView callbacks, which fill the recycler views and texts and write values back to
 * AdvocatePreference. Requests guarded by a connectivity check pass an index 0 to 2, and Retry
 * maps that index back to the same request. The unread counter and the selected referral tab live
 * outside the activity, in AdvocatePreference and AppConstants, so they survive the screen being
 * rebuilt.
 */
package com.meldelia.ui.dashborad

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.InternetConnection
import com.meldelia.interfaces.onMenuClickListener
import com.meldelia.model.BonusModel
import com.meldelia.model.LeftMenuResult
import com.meldelia.ui.LoadInAppContentActivity
import com.meldelia.ui.chat.InboxActivity
import com.meldelia.ui.contactus.ContactUsActivity
import com.meldelia.ui.downtier.MyNetworkActivity
import com.meldelia.ui.fragments.BonusReferralFragment
import com.meldelia.ui.fragments.UnverifiedReferralFragment
import com.meldelia.ui.monitoring.MonitoringActivity
import com.meldelia.ui.login.LoginActivity
import com.meldelia.ui.monitoring.RatingViewActivity
import com.meldelia.ui.notifications.NotificationAdapter
import com.meldelia.ui.share.ShareAdvocateActivity
import com.meldelia.ui.updateprofile.SettingActivity
import com.meldelia.ui.wallet.AdvocateWalletActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.web.WebKeys
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Sets the text color of a TextView to the design color saved under the given preference key.
 */
fun setTextColorValue(view: TextView, key: String) {
    // The saved color is read with an empty default, and the `!!` throws if getStringValue returns
    // null for the key.
    ComponentColor.setTextColor(view, AdvocatePreference.getStringValue(key, "")!!)
}

/**
 * On the JVM this extension compiles to a static (TextView, String) method, the same signature as
 * the function above in the same file, so it needs its own JVM name to avoid a clash.
 */
@JvmName("setTextColorValueOf")
fun TextView.setTextColorValue(key: String) {
    // Delegates with the receiver as the view, so both call styles color the text the same way.
    setTextColorValue(this, key)
}

/**
 * Home screen after log in: the side menu and the dashboard tiles (getSideBarSettings), the user's
 * figures (bonus), the notification list and the referral history tabs.
 */
class DashBoardActivity : BaseActivity(), OnDashboardView, onMenuClickListener, InternetConnection,
    IDialogInterface {

    /**
     * Created in init, and every request goes through it; touching it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDashBoardPresenter: DashBoardPresenter

    private lateinit var drawerLayout: DrawerLayout
    /**
     * The included toolbar layout; its title, menu button, bell and add-referral icon are looked
     * up inside this view, not the activity.
     */
    private lateinit var navigationView: View

    // Referral history tabs: title key, default title and the "flow" of UnverifiedReferralFragment
    // (0 = the bonus list)
    private val referralTabs = listOf(
        Triple("tab_unverified", "Unverified Referral", "1"),
        Triple("tab_working", "Working Referral", "2"),
        Triple("tab_verified", "Verified Referral", "3"),
        Triple("tab_sold", "Sold Referral", "4"),
        Triple("tab_closed", "Closed Referral", "5"),
        Triple("tab_extra_pay", "Bonus", "0")
    )

    override fun getLayout(): Int = R.layout.activity_dash_board

    /**
     * Order matters: the presenter and both lateinit views must be set before applyScreenTheme and
     * the requests use them, and the tabs exist before any callback can open the referral history.
     */
    override fun init() {
        mDashBoardPresenter = DashBoardPresenter(this, mCustomDialog)
        drawerLayout = findViewById(R.id.dl_dashboard_drawer)
        navigationView = findViewById(R.id.il_dashboard_navigation)
        applyScreenTheme()
        setReferralHistoryTabs()
        getLeftMenu()
        getBonus()
        // Chart data and the chat token are requested without the connectivity check, so they have
        // no Retry index.
        mDashBoardPresenter.getChartData()
        mDashBoardPresenter.getTwilioChatAccessToken()
        // A launch whose intent carries notification=true opens the notification panel straight
        // away.
        if (intent.getBooleanExtra("notification", false)) {
            showNotificationView()
        }
    }

    /**
     * Handles the same extra when an intent is delivered to this existing instance, so the panel
     * opens without recreating the screen.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.getBooleanExtra("notification", false)) {
            showNotificationView()
        }
    }

    /**
     * Refreshes the bell text and launcher badge each time the screen comes back, since the saved
     * unread count can change while it is hidden.
     */
    override fun onResume() {
        super.onResume()
        setNotificationCounter()
    }

    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(
            navigationView, 1, this,
            findViewById<ImageView>(R.id.iv_dashboard_main_image)
        )
        navigationView.findViewById<TextView>(R.id.textTitle).text =
            AdvocatePreference.getStringValue(WebKeys.NAME_IN_APP, "")

        // Menu button opens the side menu
        val menuButton = navigationView.findViewById<ImageView>(R.id.imgBack)
        // The toolbar's back image view is reused as the menu button, with the profile icon in
        // place of its default image.
        menuButton.setImageResource(R.drawable.manage_profile)
        menuButton.setOnClickListener {
            // Toggles the side menu from the start edge: open closes it, closed opens it.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        // Notification bell with the unread counter
        val notificationButton = navigationView.findViewById<TextView>(R.id.textRight)
        // The bell is a text view drawn with the icon font, so its glyph and count are plain text
        // written by setNotificationCounter.
        notificationButton.visibility = View.VISIBLE
        notificationButton.typeface = AdvocateApp.fontAwesome
        notificationButton.setOnClickListener {
            // Toggles the panel; opening goes through showNotificationView so the list is fetched
            // again each time.
            if (findViewById<LinearLayout>(R.id.ll_notification_view).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ll_notification_view).visibility = View.GONE
            } else {
                showNotificationView()
            }
        }
        setNotificationCounter()

        // Set up here with whatever add-referral setting is already saved, and set up again in
        // onBonusResponse after the bonus reply stores a fresh one.
        AppConstants.addReferralFromAllScreen(
            navigationView.findViewById(R.id.ivAddReferral), this, mCustomDialog
        )

        // Side menu header
        ComponentColor.setBackgroundColor(
            findViewById(R.id.ll_left_menu_header),
            AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!
        )
        // Joins the saved first and last names with a space; with both missing the header shows a
        // lone space.
        val userName = findViewById<TextView>(R.id.tv_left_menu_user_name)
        userName.text = AdvocatePreference.getStringValue("firstname", "") + " " +
                AdvocatePreference.getStringValue("lastname", "")
        userName.setTextColorValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key)
        // Glide loads the logo from the address saved under the design logo key into the side menu
        // header.
        Glide.with(this)
            .load(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_LOGO.key, ""))
            .into(findViewById<ImageView>(R.id.iv_left_menu_logo))

        // Figures
        setTextColorValue(findViewById(R.id.tv_dashboard_title), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_dashboard_bonus_amount), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_dashboard_bonus_message), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_dashboard_referral_counts), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        setTextColorValue(findViewById(R.id.tv_notification_title), WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key)
        // The title is looked up by key and company code, with the English text passed as the
        // default.
        findViewById<TextView>(R.id.tv_notification_title).text =
            DBHelper.getTitleName("left_notifications", mCompanyCode, "Notifications")
    }

    /**
     * Rewrites the bell text from the saved counter and pushes a count to the launcher icon.
     */
    private fun setNotificationCounter() {
        val unreadCounter = AdvocatePreference.getStringValue("unreadCounter", "0")
        // The icon-font glyph shown alone when there is nothing unread.
        val bell = "\uf0f3"
        // A null, empty, "0" or literal "null" counter shows the glyph alone; any other value is
        // appended after a space, e.g. "5" gives the glyph, a space and 5.
        navigationView.findViewById<TextView>(R.id.textRight).text =
            if (unreadCounter.isNullOrEmpty() || unreadCounter == "0" || unreadCounter == "null") bell
            else "$bell $unreadCounter"
        // The launcher badge takes its number from AppConstants, not from the counter text above.
        ShortcutBadger.applyCount(this, AppConstants.getNotificationBadgeCount())
    }

    private fun getLeftMenu() {
        // The last argument is the Retry index: 0 makes Retry call getLeftMenu again once the
        // connection returns.
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.fl_dashboard_main), 0)) {
            val params = HashMap<String, String>()
            params["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            params[WebKeys.DesignAPIKeys.COMPANY_ID.key] =
                AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_ID.key, "")!!
            // Sends the user id and company id from preferences plus a fixed device type; the
            // presenter is also given the loading text to show.
            params["device_type"] = "Android"
            mDashBoardPresenter.getLeftMenuList(params, "Loading Menu...")
        }
    }

    private fun getBonus() {
        // Retry index 1 repeats only the bonus request.
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.fl_dashboard_main), 1)) {
            mDashBoardPresenter.getBonus()
        }
    }

    private fun showNotificationView() {
        // The panel is shown before the connectivity check, so it opens even offline, and Retry
        // index 2 reruns this whole method.
        findViewById<LinearLayout>(R.id.ll_notification_view).visibility = View.VISIBLE
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.fl_dashboard_main), 2)) {
            mDashBoardPresenter.getUserNotification()
        }
    }

    /**
     * Maps the index given to isInternetConnected back to its request; any other value does
     * nothing.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> getLeftMenu()
            1 -> getBonus()
            2 -> showNotificationView()
        }
    }

    //---------- OnDashboardView ----------
    override fun onNotificationView(notificationAdapter: NotificationAdapter, type: Int) {
        val notificationList = findViewById<RecyclerView>(R.id.rv_notification_list)
        // A type of 0 hides the list and shows "No notification available" in the error layout;
        // any other value shows the adapter and marks everything as read.
        if (type == 0) {
            notificationList.visibility = View.GONE
            AppConstants.setErrorLayoutVisible(
                findViewById(R.id.il_notification_error_message), "No notification available"
            )
        } else {
            findViewById<View>(R.id.il_notification_error_message).visibility = View.GONE
            notificationList.visibility = View.VISIBLE
            notificationList.layoutManager = LinearLayoutManager(this)
            notificationList.adapter = notificationAdapter
            // The list has been seen: mark the notifications as read
            val params = HashMap<String, String>()
            params["user_id"] = AdvocatePreference.getStringValue("user_id", "")!!
            // When the presenter reports the read through onReadNotification, the saved counter is
            // set to "0" and the bell refreshed.
            mDashBoardPresenter.readNotification(params)
        }
    }

    override fun onErrorMessage(errorMessage: String) {
        showToast(errorMessage)
    }

    /**
     * Keeps only items with visibility 1, ordered by position; e.g. A (position 3, visible), B
     * (position 1, hidden) and C (position 2, visible) give the side menu C then A.
     */
    override fun onSetLeftMenu(leftMenuList: List<LeftMenuResult>) {
        val menuList = leftMenuList.filter { it.visibility == 1 }.sortedBy { it.position }
        val leftMenu = findViewById<RecyclerView>(R.id.rv_left_menu)
        leftMenu.layoutManager = LinearLayoutManager(this)
        // Both adapters get this activity as the click listener, so taps in the side menu and in
        // the grid both arrive at onMenuSelection.
        leftMenu.adapter = LeftNavigationMenuAdapter(menuList, this)

        val dashboardMenu = findViewById<RecyclerView>(R.id.rv_main_dashboard_menu)
        dashboardMenu.layoutManager = GridLayoutManager(this, 2)
        // The two-column grid shows the subset of the visible, sorted items that also have
        // show_on_dashboard set to 1.
        dashboardMenu.adapter =
            MainDashBoardAdapter(menuList.filter { it.show_on_dashboard == 1 }, this)
    }

    /**
     * The message is ignored; only the saved counter and the bell change.
     */
    override fun onReadNotification(message: String) {
        AdvocatePreference.saveStringValue("unreadCounter", "0")
        setNotificationCounter()
    }

    override fun onUserInActive(message: String) {
        // Pass type 2 with an empty second label; confirming reaches onYesClick, which logs the
        // user out.
        ConfirmationDialog(this, 2, this).openDialogForConfirmation(message, "Ok", "")
    }

    override fun onBonusResponse(bonusModel: BonusModel) {
        val result = bonusModel.result
        // The add_referrals flag is saved first so that the add-referral setup on the next line
        // reads the new value.
        AdvocatePreference.saveBooleanValue(
            "is_show_add_referral_hide_show", result.display_settings_app.add_referrals
        )
        AppConstants.addReferralFromAllScreen(
            navigationView.findViewById(R.id.ivAddReferral), this, mCustomDialog
        )
        findViewById<TextView>(R.id.tv_dashboard_title).text = result.title
        // Some companies hide the total reward; for the rest the amount is formatted by
        // AppConstants.
        if (AppConstants.getHideShowTotalRewardAsPerCompany(mCompanyCode)) {
            findViewById<TextView>(R.id.tv_dashboard_bonus_amount).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_dashboard_bonus_amount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_dashboard_bonus_amount).text =
                runCatching { AppConstants.getAmountInDouble(result.bonusAmount) }.getOrDefault("$0.00")
        }
        findViewById<TextView>(R.id.tv_dashboard_bonus_message).text = result.bonusMessage
        val info = result.referalInfo
        // One line with all five referral counts in the same order as the referral tabs.
        findViewById<TextView>(R.id.tv_dashboard_referral_counts).text =
            "Unverified: ${info.unverified}  Working: ${info.working}  Verified: ${info.verified}" +
                    "  Sold: ${info.sold}  Closed: ${info.closed}"
        setNotificationCounter()
    }

    override fun onTwilioChatClient(accessToken: String) {
        // The chat token is only stored in preferences.
        AdvocatePreference.saveStringValue("twilio_access_token", accessToken)
    }

    override fun onChartData(chartData: String) {
        // Chart data is only written to the error log; nothing is drawn.
        Log.e("DashBoardActivity", "Chart: $chartData")
    }

    //---------- Menu ----------
    override fun onMenuSelection(position: Int, leftMenuResult: LeftMenuResult) {
        // Every selection first closes the drawer and hides the notification panel and the
        // referral history, so each key starts from the plain dashboard grid.
        drawerLayout.closeDrawer(GravityCompat.START)
        findViewById<LinearLayout>(R.id.ll_notification_view).visibility = View.GONE
        showReferralHistory(false)
        // "dashboard" and any key not listed leave just that reset state; add_referrals and
        // products_list differ only in the last flag, and logout asks for confirmation with pass
        // type 1.
        when (leftMenuResult.key) {
            "dashboard" -> {}
            "add_referrals" -> AppConstants.getListOfSelectProductTier(this, false, mCustomDialog, false)
            "products_list" -> AppConstants.getListOfSelectProductTier(this, false, mCustomDialog, true)
            "referral_history" -> showReferralHistory(true)
            "share" -> startActivity(Intent(this, ShareAdvocateActivity::class.java))
            "my_network" -> startActivity(Intent(this, MyNetworkActivity::class.java))
            "contact_us" -> startActivity(Intent(this, ContactUsActivity::class.java))
            "settings" -> startActivity(Intent(this, SettingActivity::class.java))
            "monitoring" -> startActivity(
                Intent(this, MonitoringActivity::class.java).putExtra("linkedType", "1")
            )
            "write_review" -> if (AdvocatePreference.getStringValue("is_rating_enabled", "0") == "1.0") {
                // The rating screen opens only when the saved flag is exactly the text "1.0"; "1",
                // the default "0" or anything else opens monitoring with linkedType "0" instead.
                startActivity(Intent(this, RatingViewActivity::class.java))
            } else {
                startActivity(Intent(this, MonitoringActivity::class.java).putExtra("linkedType", "0"))
            }
            "messaging" -> startActivity(Intent(this, InboxActivity::class.java))
            "notifications" -> showNotificationView()
            // the wallet opens after its own log-in (LoginActivity in wallet mode, type=wallet), once per session
            "meldelia_wallet" -> if (WebKeys.WALLET_LOGIN == "Wallet") {
                // When WALLET_LOGIN equals "Wallet" the wallet opens directly; otherwise
                // walletLogin is reset to false and the log-in screen opens.
                startActivity(Intent(this, AdvocateWalletActivity::class.java))
            } else {
                WebKeys.walletLogin = false
                startActivity(Intent(this, LoginActivity::class.java))
            }
            "privacy_policy" -> startActivity(
                Intent(this, LoadInAppContentActivity::class.java)
                    .putExtra("actionTitle", leftMenuResult.label)
                    .putExtra("isPrivacyPolicyValue", true)
                    .putExtra("isMonitoringShow", "0")
            )
            "how_app_works" -> {
                val link = AdvocatePreference.getStringValue("how_app_works", "")!!
                // A missing link, saved either as empty or as the text "null", gives a toast
                // naming the menu label instead of opening a blank page.
                if (link.isEmpty() || link == "null") {
                    showToast(leftMenuResult.label + " is not available")
                } else {
                    startActivity(
                        Intent(this, LoadInAppContentActivity::class.java)
                            .putExtra("actionTitle", leftMenuResult.label)
                            .putExtra("actionLink", link)
                            .putExtra("isMonitoringShow", "0")
                    )
                }
            }
            "logout" -> ConfirmationDialog(this, 1, this)
                .openDialogForConfirmation("Are you sure you want to log out?", "Yes", "No")
        }
    }

    //---------- Referral history ----------
    private fun setReferralHistoryTabs() {
        // Tabs take the saved tab color, and each title comes from DBHelper with the list's
        // English title as the default.
        val tabLayout = findViewById<TabLayout>(R.id.tl_referral_history)
        ComponentColor.setBackgroundColor(
            tabLayout, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!
        )
        // Tabs are added in list order, so a tab's position is also its index into referralTabs.
        for (tab in referralTabs) {
            tabLayout.addTab(
                tabLayout.newTab().setText(DBHelper.getTitleName(tab.first, mCompanyCode, tab.second))
            )
        }
        // Scrollable mode lets all six titles keep their full width instead of squeezing into the
        // screen width.
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        // The listener is attached after the tabs, so the selection TabLayout gives the first
        // added tab does not load a fragment here.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stores the position so that reopening the history later returns to the same tab.
                AppConstants.setCurrentTabSelectPosition(tab.position)
                showReferralTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting a tab does nothing, so its fragment is not reloaded.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Swaps the referral history and the dashboard grid; showing the history also loads the stored
     * tab.
     */
    private fun showReferralHistory(isShow: Boolean) {
        findViewById<LinearLayout>(R.id.ll_referral_history).visibility =
            if (isShow) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rv_main_dashboard_menu).visibility =
            if (isShow) View.GONE else View.VISIBLE
        if (isShow) {
            val tabLayout = findViewById<TabLayout>(R.id.tl_referral_history)
            val position = AppConstants.getCurrentTabSelectPosition()
            // select() on a tab that is already selected reports a reselect, which does nothing,
            // so that case loads the fragment directly; e.g. on first open, tab 0 is selected and
            // the stored position is 0.
            if (tabLayout.selectedTabPosition == position) {
                showReferralTab(position)
            } else {
                // Selecting a different tab goes through onTabSelected, which saves the position
                // and loads it; a position with no tab selects nothing.
                tabLayout.getTabAt(position)?.select()
            }
        }
    }

    private fun showReferralTab(position: Int) {
        // Position 5 gives flow "0" and the bonus list; position 1 gives flow "2". A position
        // outside 0 to 5 throws IndexOutOfBoundsException.
        val flow = referralTabs[position].third
        val fragment: Fragment = if (flow == "0") {
            BonusReferralFragment.newInstance()
        } else {
            UnverifiedReferralFragment.newInstance().apply {
                arguments = Bundle().apply { putString("flow", flow) }
            }
        }
        // replace leaves a single fragment in the container, and the commit runs asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_referral_history_container, fragment)
            .commit()
    }

    override fun onBackPressed() {
        // Back closes one layer at a time: drawer, then notification panel, then referral history,
        // and only then the default behaviour.
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            findViewById<LinearLayout>(R.id.ll_notification_view).visibility == View.VISIBLE ->
                findViewById<LinearLayout>(R.id.ll_notification_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_referral_history).visibility == View.VISIBLE ->
                showReferralHistory(false)
            else -> super.onBackPressed()
        }
    }

    //---------- Dialogs ----------
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        // Both pass types lead to the same log-out call.
        mDialog.dismiss()
        // 1: log out asked by the user, 2: the account is inactive or deleted
        AppConstants.userLogOut(this, mCustomDialog)
    }

    override fun onNoClick(mDialog: Dialog, passType: Int) {
        // Declining only closes the dialog, leaving the user on the dashboard.
        mDialog.dismiss()
    }
}
