/*
 * Restores the default launcher icon, or leaves without changing it. Both back controls read the
 * `isFromFirstDialog` extra to choose the next screen, and each path clears the
 * `reset_company_code` preference before navigating. Confirming takes three steps: it copies
 * `WebKeys.appIconList` into `testDisableNames`, removes `DEFAULT_LAUNCHER` from that copy, and
 * records the reset in preferences. It then enables the default alias through `AppIconNameChanger`
 * and finishes ten seconds later.
 */
package com.meldelia.ui.changedefault

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.ui.changeappicon.ChangeAppIconActivity
import com.meldelia.ui.companycode.CompanyCodeActivity
import com.meldelia.ui.splashscreen.SplashScreenActivity
import com.meldelia.web.WebKeys
import `in`.myinnos.library.AppIconNameChanger
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ChangeDefaultIconActivity : BaseActivity() {
    val TAG = ChangeDefaultIconActivity::class.java.simpleName

    override fun init() {
        Log.e(TAG, "Change names for value")

        // The right-hand title text is hidden because this screen has no action for it.
        findViewById<View>(R.id.changeDefaultNavigationLayout).findViewById<TextView>(R.id.textRight).visibility = View.GONE
        findViewById<View>(R.id.changeDefaultNavigationLayout).findViewById<TextView>(R.id.textTitle).text =
            " ${getString(R.string.default_icon_message)}"
        findViewById<View>(R.id.changeDefaultNavigationLayout).findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            // Coming from the first dialog, the arrow goes to company-code entry. Otherwise it
            // returns to the icon list.
            if (intent.getBooleanExtra("isFromFirstDialog", false)) {
                AdvocatePreference.saveBooleanValue("reset_company_code", false)
                startActivity(Intent(this, CompanyCodeActivity::class.java))
            } else {
                startActivity(Intent(this, ChangeAppIconActivity::class.java))
            }
            finish()

        }
        setListener()
    }

    private fun setListener() {
        findViewById<Button>(R.id.bt_back).setOnClickListener {
            // Outside the first-dialog flow, `bt_back` only returns to the icon list. Inside it,
            // the flow is marked done and the app restarts at the splash screen.
            if (!intent.getBooleanExtra("isFromFirstDialog", false)) {
                startActivity(Intent(this, ChangeAppIconActivity::class.java))
                finish()
            } else {
                AdvocatePreference.saveBooleanValue("ischange_icon_final_screen_done", true)
                AdvocatePreference.saveBooleanValue("reset_company_code", false)
                startActivity(Intent(this, SplashScreenActivity::class.java))
                finish()
            }
        }
        findViewById<Button>(R.id.bt_yes).setOnClickListener {
            mCustomDialog.show()

            /**
             * Enable the default launcher and disable all other icons from the list
             * by removing the default launcher's index from the disabled list
             */

            testDisableNames.clear()
            // The list is cleared and refilled on each tap, so repeated confirmations start from
            // the full icon list rather than from a previous result.
            testDisableNames.addAll(WebKeys.appIconList)
            activeName = WebKeys.DEFAULT_LAUNCHER
            // This must run right after the copy above, because it removes by index into
            // `appIconList`, and those indices only line up while `testDisableNames` mirrors that
            // list.
            removeActiveCompany(activeName)
            AdvocatePreference.saveBooleanValue("ischange_icon_final_screen_done", true)
            AdvocatePreference.saveBooleanValue("reset_company_code", false)
            // Records that a custom icon is no longer active.
            AdvocatePreference.saveBooleanValue("is_change_app_icon", false)

            AppIconNameChanger.Builder(this)
                .activeName(activeName)
                .disableNames(testDisableNames)
                .packageName(packageName)
                .build()
                .setNow()
            // Finishing is delayed by 10000 ms on the main thread, so the activity stays open
            // while the launcher applies the component change.
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 10000)
        }
    }

    private fun removeActiveCompany(activeName: String) {

        val item: Int = WebKeys.appIconList.size
        // For example, `appIconList` `[A, DEFAULT, B]` matches at index 1, which leaves
        // `testDisableNames` as `[A, B]`.
        for (index1 in 0 until item) {
            if (WebKeys.appIconList[index1] == activeName) {
                testDisableNames.removeAt(index1)
            }
        }
    }

    /**
     * Scratch list reused by every confirmation. It holds the aliases that `AppIconNameChanger`
     * disables.
     */
    private val testDisableNames = ArrayList<String>()
    /**
     * Assigned only in the `bt_yes` handler. Reading it earlier throws.
     */
    lateinit var activeName: String

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so its inflation hooks apply to this activity's
        // views. The `!!` throws if the system passes null.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun getLayout(): Int {
        return R.layout.activity_change_default_icon
    }
}
