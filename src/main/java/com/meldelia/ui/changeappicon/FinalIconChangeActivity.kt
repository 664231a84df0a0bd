/*
 * Confirmation screen for switching the launcher icon. `init` creates a `ChangeAppIconPresenter`
 * bound to this activity as its `ChangeIconView`, themes the navigation bar, shows the company
 * image and wires the back arrow. The confirm button hands control to the presenter through
 * `changeNewLogo`. `updateNewIcon` then applies the chosen launcher alias and closes the screen
 * ten seconds later. Every back path returns to `ChangeAppIconActivity`.
 */
package com.meldelia.ui.changeappicon

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import `in`.myinnos.library.AppIconNameChanger

class FinalIconChangeActivity : BaseActivity(), ChangeIconView {

    /**
     * Must be assigned in `init` before any click reaches `onIconChangeListener`, or the lateinit
     * access throws.
     */
    lateinit var chanageAppIconPresenter: ChangeAppIconPresenter
    override fun init() {
        chanageAppIconPresenter = ChangeAppIconPresenter(this)
        ComponentColor.setNavigationBarTheme(findViewById<View>(R.id.navigationLayout),0,this,null)
        AppConstants.setCompanyImage(findViewById<ImageView>(R.id.img_final_icon_setIcon))

        findViewById<View>(R.id.navigationLayout).findViewById<TextView>(R.id.textTitle).text = getString(R.string.str_chnge_app_icon_title)

        setOnListeners()
    }

    private fun setOnListeners() {
        findViewById<View>(R.id.navigationLayout).findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Handles clicks on the back and confirm buttons of the icon change screen.
     */
    fun onIconChangeListener(view: View) {
        // Buttons are told apart by view id. Ids not listed here are ignored.
        when (view.id) {
            R.id.btn_final_iconChange_back -> {
                onBackPressed()
            }
            R.id.btn_final_iconChange_yes -> {
                chanageAppIconPresenter.changeNewLogo()
            }
        }
    }

    override fun onBackPressed() {
        // After the default back handling, `ChangeAppIconActivity` is started explicitly, so the
        // user always lands on the icon list rather than on whatever screen was below.
        super.onBackPressed()
        startActivity(Intent(this, ChangeAppIconActivity::class.java))
        finish()
    }

    override fun getLayout(): Int {
        return R.layout.activity_final_icon_change
    }

    override fun useOldIcon() {

    }

    override fun updateNewIcon(activeName: String, testDisableNames: ArrayList<String>) {
        // Enables the `activeName` alias and disables every name in `testDisableNames` for this
        // package, in one `setNow` call.
        AppIconNameChanger.Builder(this)
            .activeName(activeName)
            .disableNames(testDisableNames)
            .packageName(packageName)
            .build()
            .setNow()
        // Finishing is delayed by 10000 ms on the main thread, so the activity stays open while
        // the launcher applies the component change.
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 10000)
    }
    override fun showDialog() {
        showDialogCustom()
    }


    override fun hideDialog() {
        hideDialogCustom()
    }
}
