/*
 * Shows a screen asking whether to switch the launcher icon, with the launcher mipmap in one
 * preview and the company image in the other, and routes the answer to the next screen. The
 * layout's buttons and cards call onChangeIcon, which picks the yes or no path. Each path records
 * its progress in AdvocatePreference flags, starts the next activity and finishes this one. The
 * presenter is created in init, while the view callbacks it drives have empty bodies here.
 */
package com.meldelia.ui.changeappicon

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.ui.changedefault.ChangeDefaultIconActivity
import com.meldelia.ui.companycode.CompanyCodeActivity
import com.meldelia.ui.splashscreen.SplashScreenActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_change_app_icon.*

import java.util.ArrayList

class ChangeAppIconActivity : BaseActivity(), ChangeIconView {

    /**
     * Assigned in init; reading it before init runs throws UninitializedPropertyAccessException.
     */
    lateinit var changeAppIconPresenter: ChangeAppIconPresenter
    override fun getLayout(): Int {
        return R.layout.activity_change_app_icon
    }

    override fun showDialog() {
    }

    override fun hideDialog() {
    }

    override fun init() {
        ComponentColor.setNavigationBarTheme(navigationLayout, 0, this, null)
        navigationLayout.findViewById<TextView>(R.id.textTitle).text = getString(R.string.str_chnge_app_icon_title)

        changeAppIconPresenter = ChangeAppIconPresenter(this)
        // The old-icon preview always shows the launcher mipmap, while the new-icon preview is
        // filled by AppConstants.setCompanyImage.
        img_original_icon.setImageResource(R.mipmap.ic_launcher)

        AppConstants.setCompanyImage(img_new_icon)


        setListener()
    }

    private fun setListener(){
        navigationLayout.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            // Back goes to CompanyCodeActivity and removes this screen from the back stack instead
            // of returning to the previous screen.
            startActivity(Intent(this,CompanyCodeActivity::class.java))
            finish()
        }
    }

    /**
     * Shared click handler for the button and the card of each choice, dispatched by view id; any
     * other id does nothing. It is public and takes a View so the layout can bind it.
     */
    fun onChangeIcon(view: View) {
        when (view.id) {
            R.id.btn_no_i_want, R.id.cv_change_app_icon_no -> noChangeInAppIcon()
            R.id.btn_yes_i_want, R.id.cv_change_app_icon_yes -> yesChangeInAppIcon()
        }
    }

    private fun yesChangeInAppIcon() {
        // Records that this question was answered before handing over to the final icon screen.
        AdvocatePreference.saveBooleanValue("ischange_icon_screen_done", true)
        startActivity(Intent(this, FinalIconChangeActivity::class.java))
        finish()
    }

    private fun noChangeInAppIcon() {
        // ChangeAppIconPresenter.changeNewLogo sets is_change_app_icon to true, so a true value
        // means a new icon was applied earlier; declining then opens the default-icon screen with
        // isFromFirstDialog false.
        if (AdvocatePreference.getBooleanValue("is_change_app_icon", false)) {
            val changeIcon = Intent(this, ChangeDefaultIconActivity::class.java)
            changeIcon.putExtra("isFromFirstDialog", false)
            startActivity(changeIcon)
        } else {
            // With no earlier icon change, both icon screens are marked done and
            // reset_company_code is cleared, then the app restarts from the splash screen.
            AdvocatePreference.saveBooleanValue("ischange_icon_final_screen_done", true)
            AdvocatePreference.saveBooleanValue("ischange_icon_screen_done", true)
            AdvocatePreference.saveBooleanValue("reset_company_code", false)
            startActivity(Intent(this, SplashScreenActivity::class.java))
        }
        // Both branches drop this activity, so back does not return to the question.
        finish()
    }


    override fun useOldIcon() {

    }

    override fun updateNewIcon(activeName: String, testDisableNames: ArrayList<String>) {
    }

    /**
     * Wraps the base context with ViewPump.
     */
    override fun attachBaseContext(newBase: Context?) {
        // The !! throws NullPointerException if a null context is passed in.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
