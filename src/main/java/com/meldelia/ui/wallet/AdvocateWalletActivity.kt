/*
 * Screen that themes its navigation bar, sets a title from DBHelper with "Wallet" as the fallback,
 * and shows the stored first name, last name and email in the app text color. It reads only
 * preferences and makes no web call, so it shows whatever was saved before it opened.
 */
package com.meldelia.ui.wallet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Opened after the wallet log in (LoginPresenter.onAdvocateWalletLogin): shows the account the
 * wallet log in returned (saved in the preferences by LoginPresenter).
 */
class AdvocateWalletActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_advocate_wallet
    }

    override fun init() {
        val navigationLayout = findViewById<View>(R.id.nl_advocate_wallet)
        ComponentColor.setNavigationBarTheme(navigationLayout, 1, this, findViewById(R.id.iv_advocate_wallet_background))
        ComponentColor.setNavigationRightSideView(navigationLayout)
        // The add referral view in the shared navigation bar is hidden but, being INVISIBLE, still
        // takes up its space.
        navigationLayout.findViewById<TextView>(R.id.ivAddReferral).visibility = View.INVISIBLE
        navigationLayout.findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName("scr_title_wallet", mCompanyCode, "Wallet")
        navigationLayout.findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }

        val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val tvName = findViewById<TextView>(R.id.tv_advocate_wallet_name)
        val tvEmail = findViewById<TextView>(R.id.tv_advocate_wallet_email)
        ComponentColor.setTextColor(tvName, textColor)
        ComponentColor.setTextColor(tvEmail, textColor)

        // trim drops the joining space when a name part is empty, e.g. firstname Alex with no
        // lastname shows "Alex".
        tvName.text = (AdvocatePreference.getStringValue("firstname", "")!! + " " +
                AdvocatePreference.getStringValue("lastname", "")!!).trim()
        tvEmail.text = AdvocatePreference.getStringValue("email", "")
    }
}
