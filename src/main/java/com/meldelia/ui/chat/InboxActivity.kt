/*
 * Builds the messaging screen: a themed navigation bar whose back button finishes, and a tab bar
 * whose three labels come from DBHelper with defaults. Selecting a tab saves its index in
 * AppConstants and swaps the matching fragment into the container. On open the saved index is
 * restored, so the screen reopens on the last chosen tab.
 */
package com.meldelia.ui.chat

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.ui.chat.contact.ContactListFragment
import com.meldelia.ui.chat.groups.GroupListFragment
import com.meldelia.ui.chat.recents.RecentChatMessageFragment
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Messaging: tabs with the recent conversations, the groups and the contacts.
 */
class InboxActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_inbox

    override fun init() {
        val navigationView = findViewById<View>(R.id.il_inbox_navigation)
        ComponentColor.setNavigationBarTheme(
            navigationView, 1, this, findViewById<ImageView>(R.id.iv_inbox_main_image)
        )
        navigationView.findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName("left_messaging", mCompanyCode, "Messaging")
        navigationView.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        navigationView.findViewById<TextView>(R.id.ivAddReferral).visibility = View.GONE
        navigationView.findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }

        val tabLayout = findViewById<TabLayout>(R.id.tl_inbox)
        ComponentColor.setBackgroundColor(
            tabLayout, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_COLOR.key, "")!!
        )
        val tabTextColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TAB_TEXT_COLOR.key, "")!!
        // Only a seven-character #RRGGBB value is applied; the empty default would make
        // Color.parseColor throw.
        if (tabTextColor.length == 7 && tabTextColor.startsWith("#")) {
            // Unselected tabs get a color that ComponentColor derives from the stored one; the
            // selected tab and the indicator use it as it is.
            tabLayout.setTabTextColors(
                Color.parseColor(ComponentColor.setTabNormalTextColor(tabTextColor)),
                Color.parseColor(tabTextColor)
            )
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(tabTextColor))
        }
        tabLayout.addTab(tabLayout.newTab().setText(DBHelper.getTitleName("scr_title_recent_chat", mCompanyCode, "Recent")))
        tabLayout.addTab(tabLayout.newTab().setText(DBHelper.getTitleName("scr_title_groups", mCompanyCode, "Groups")))
        tabLayout.addTab(tabLayout.newTab().setText(DBHelper.getTitleName("scr_title_contacts", mCompanyCode, "Contacts")))
        // Added after the tabs, so the automatic selection of the first added tab does not reach
        // it.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                AppConstants.setCurrentChatTabSelectPosition(tab.position)
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val position = AppConstants.getCurrentChatTabSelectPosition()
        // Tab 0 is already selected at this point, and select() on it would only reach
        // onTabReselected, so index 0 is shown directly. Any other index goes through the
        // listener; for example, 2 selects Contacts.
        if (position == tabLayout.selectedTabPosition) {
            showTab(position)
        } else {
            tabLayout.getTabAt(position)?.select()
        }
    }

    private fun showTab(position: Int) {
        // Index 0 and any other index fall to recent chats.
        val fragment: Fragment = when (position) {
            1 -> GroupListFragment.newInstance()
            2 -> ContactListFragment.newInstance()
            else -> RecentChatMessageFragment.newInstance()
        }
        // replace keeps one tab fragment in the container, with a new instance on each selection.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_inbox_container, fragment)
            .commit()
    }
}
