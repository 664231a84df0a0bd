/*
 * Base for activities: onCreate colors the status and navigation bars from a stored toolbar color,
 * creates the loading dialog and reads the company code, then inflates the subclass layout from
 * getLayout() and calls init(). Push-notification broadcasts are received only while the activity
 * is resumed. They are registered in onResume and unregistered in onPause.
 */
package com.meldelia.baseclass

import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.utils.PushNotificationBroadcast
import com.meldelia.web.WebKeys
import io.github.inflationx.viewpump.ViewPumpContextWrapper

abstract class BaseActivity : AppCompatActivity() {
    private fun backGroundColor() {
        mCustomDialog = LoadingDialog(this)
        // The !! throws if the stored value comes back null.
        mCompanyCode = AdvocatePreference.getStringValue(
            WebKeys.GetDesignAPIKeys.COMPANY_CODE.key,
            ""
        )!!
        if (null != AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key,
                "#129ed5"
            )
        ) {
            val toolbarColor = AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key,
                "#129ed5"
            )
            // The stored color may lack a leading "#"; for example "129ed5" is parsed as
            // "#129ed5".
            val temp = toolbarColor?.substring(0, 1)
            if (temp == "#") {
                window.statusBarColor = Color.parseColor(toolbarColor)
                window.navigationBarColor = Color.parseColor(toolbarColor)
            }else{
                window.statusBarColor = Color.parseColor("#" + toolbarColor)
                window.navigationBarColor = Color.parseColor("#" + toolbarColor)
            }
            try {
                // Only the exact lowercase "#ffffff" switches to dark status bar icons so they
                // stay visible on white.
                if (toolbarColor == "#ffffff") {
                    val windowInsetsController =
                        WindowCompat.getInsetsController(window, window.decorView)
                    windowInsetsController?.isAppearanceLightStatusBars = true
                }
            } catch (e: Throwable) {
                Log.e("BaseActivity", e.message.toString())

            }

        } else {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // This flag lets the window draw the bar backgrounds, so the colors set above actually
        // show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)


    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Assigned in backGroundColor during onCreate, so showDialogCustom and hideDialogCustom throw
     * if called before onCreate.
     */
    lateinit var mCustomDialog: LoadingDialog
    var mCompanyCode: String = ""
    fun showDialogCustom() {
        mCustomDialog.show()
    }

    fun hideDialogCustom() {
        mCustomDialog.hide()
    }
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the dialog and company code exist before layout and
        // init() use them.
        backGroundColor()
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        init()
    }

    /**
     * The same instance is registered and unregistered, keeping the onResume and onPause calls
     * paired.
     */
    private val pushNotificationBroadcast = PushNotificationBroadcast(this)
    override fun onResume() {
        super.onResume()
        AppConstants.registerAppReceiver(this, pushNotificationBroadcast, IntentFilter("com.meldelia.app.pushnotification"))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(pushNotificationBroadcast)
    }

    abstract fun init()
    /**
     * Layout resource that onCreate inflates before init() runs.
     */
    @LayoutRes
    abstract fun getLayout(): Int
}
