/*
 * Initializes process-wide services once, when the application process starts, and publishes them
 * through companion fields that other code reads statically. onCreate loads the Font Awesome
 * typeface, creates the Play Core update and review managers, and initializes preferences and
 * Firebase. It then installs a ViewPump interceptor that applies a default Poppins font, sets up
 * Remote Config, reads the reseller type, stores the application context and starts the ABBI SDK.
 */
package com.meldelia.application

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import abbi.io.abbisdk.ABBI
import abbi.io.abbisdk.HttpClient
import androidx.core.content.res.ResourcesCompat
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.utils.AppConstants
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.twilio.chat.ChatClient
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class AdvocateApp : Application() {

    companion object {
        var fontAwesome: Typeface? = null
        var appUpdateManager: AppUpdateManager? = null
        var appReviewManager: ReviewManager? = null
        var mChatClient: ChatClient? = null
        var getReSellerAppType: String = ""
        /**
         * This holds the Application itself, which lives as long as the process, rather than an
         * Activity.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var meldeliaAppApplicationContext: Context
        /**
         * The lateinit fields are assigned only in onCreate, and reading them before it runs
         * throws UninitializedPropertyAccessException.
         */
        lateinit var mFireBaseRemoteConfig: FirebaseRemoteConfig
    }

    override fun onCreate() {
        super.onCreate()
        fontAwesome =
            ResourcesCompat.getFont(this, R.font.font_awesome)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appReviewManager = ReviewManagerFactory.create(this)
        AdvocatePreference.init(this)
        FirebaseApp.initializeApp(this)
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/poppins_regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote Config serves cached values instead of fetching again within 3600 seconds (one
        // hour) of the last fetch. The defaults from R.xml.data apply until fetched values are
        // activated.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        mFireBaseRemoteConfig.setDefaultsAsync(R.xml.data)
        mFireBaseRemoteConfig.setConfigSettingsAsync(configSettings)
        getReSellerAppType = AppConstants.getReSellerAppParameterValue(this)
        meldeliaAppApplicationContext = this
        // The server URL comes from the abbi.server system property when it is set, otherwise from
        // the abbi_self_hosted_url string. It is configured before ABBI.start, so the SDK starts
        // against that host.
        HttpClient.useSelfHosted(System.getProperty("abbi.server") ?: getString(R.string.abbi_self_hosted_url))
        ABBI.start(getString(R.string.abbi_app_key), getString(R.string.abbi_app_secret), this)
    }
}
