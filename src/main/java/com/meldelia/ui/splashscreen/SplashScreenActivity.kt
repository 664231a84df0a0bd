/*
 * Drives app startup: an optional Play in-app update check, then a company-settings request
 * through CompanyCodePresenter, then loading the splash logo and background, an entrance animation
 * and, after a five-second wait on a background thread, a jump to login or dashboard depending on
 * the stored user id. Each network step first calls AppConstants.isInternetConnected with a code
 * 0, 1 or 2, and Retry uses that code to rerun the same step (0 background image, 1 animation, 2
 * settings fetch). The presenter reports back through setCompanyCodeData or onPassSkipCompanyCode,
 * and both continue into loadingBackgroundImage. The background image load calls initSplash
 * whether it succeeds or fails. isBackPressed is shared between the UI thread and the timer thread
 * so that Back stops the automatic navigation.
 */
package com.meldelia.ui.splashscreen

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.ReSellerCompany
import com.meldelia.model.ReSellerDesign
import com.meldelia.ui.companycode.CompanyCodePresenter
import com.meldelia.ui.companycode.CompanyCodeView
import com.meldelia.ui.dashborad.DashBoardActivity
import com.meldelia.ui.login.LoginActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnFailureListener
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task

class SplashScreenActivity : BaseActivity(), CompanyCodeView, InternetConnection,
    IDialogInterface {

    /**
     * Marked volatile because it is written on the main thread in onBackPressed and read on the
     * splash timer thread.
     */
    @Volatile
    var isBackPressed: Boolean = false
    private lateinit var mCompanyCodePresenter: CompanyCodePresenter
    lateinit var mDialog: LoadingDialog
    val TAG: String = SplashScreenActivity::class.java.simpleName

    public override fun getLayout(): Int {
        return R.layout.activity_splash_screen
    }

    /**
     * The presenter has to exist before either branch runs, because both end in fetchData. The
     * resource string isFirstTime equal to "0" selects the update check first; any other value
     * goes straight to fetching settings.
     */
    public override fun init() {
        mDialog = LoadingDialog(this)
        mCompanyCodePresenter = CompanyCodePresenter(
            this, mDialog, true, true,
            AppConstants.selectAppType(this)
        )
        if (resources.getString(R.string.isFirstTime) == "0") {
            checkAppUpdateVersion()
        } else {
            fetchData()
        }
    }


    private fun checkAppUpdateVersion() {
        //  Check update;
        val appUpdateManager: AppUpdateManager? = AdvocateApp.appUpdateManager
        // appUpdateManager is nullable, so a null manager gives a null task and the flow continues
        // without any update check.
        val appUpdateInfoTask: Task<AppUpdateInfo>? = appUpdateManager?.getAppUpdateInfo()

        Log.e(TAG, "Checking App Update Task")
        // Checks that the platform will allow the specified type of update.
        if (appUpdateInfoTask != null) {
            // Listeners are attached when the task is still pending or has already succeeded; a
            // task that completed without success skips straight to the normal flow.
            if (!appUpdateInfoTask.isComplete || appUpdateInfoTask.isSuccessful) {
                appUpdateInfoTask.addOnSuccessListener(OnSuccessListener<AppUpdateInfo> { appUpdateInfo: AppUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {

                        // Pass type 1 and this activity as the IDialogInterface route the user's
                        // answer to onYesClick or onNoClick; startup does not continue until one
                        // of them is called.
                        ConfirmationDialog(
                            this,
                            1,
                            this
                        ).openDialogForConfirmation(
                            "An update to " + getString(R.string.app_name) + " is available. Would you like to update?.",
                            "Update",
                            "Not Now"
                        )
                        Log.e(TAG, "Update available")
                    } else {
                        startWithAppFlow("No Update available")
                    }
                }).addOnFailureListener(OnFailureListener {
                    startWithAppFlow("Success Value False")
                })
            } else {
                startWithAppFlow("Success Value False")
            }
        } else {
            startWithAppFlow("Success Value False")
        }
    }

    /**
     * Logs why the update check was skipped or finished, then continues startup.
     */
    private fun startWithAppFlow(msg: String) {
        Log.e(TAG, msg)
        fetchData()
    }

    /**
     * Connection code 1 means a later Retry restarts this animation step.
     */
    private fun initSplash() {
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.splash_screen_layout), 1)) {
            AnimationUtils.loadAnimation(this@SplashScreenActivity, R.anim.alpha).reset()
            findViewById<ImageView>(R.id.img_Splash_Logo).visibility = View.VISIBLE
            val mAnimation =
                AnimationUtils.loadAnimation(this@SplashScreenActivity, R.anim.translate)
            mAnimation.reset()
            findViewById<ImageView>(R.id.img_Splash_Logo).clearAnimation()
            findViewById<ImageView>(R.id.img_Splash_Logo).startAnimation(mAnimation)

            // The flag is checked once before the 5000 ms sleep and again after it, so a Back
            // press during the wait prevents showNextScreen from running.
            val splashThread = object : Thread() {
                override fun run() {
                    try {
                        if (isBackPressed) {
                            finish()
                        }
                        sleep(5000)
                        if (!isBackPressed) {
                            showNextScreen()
                        }
                    } catch (e: Exception) {
                        Log.e("SplashScreen", "Exception occurred: ", e)
                    }


                }
            }
            splashThread.start()

        }
    }

    /**
     * Reads the stored company code, which may be empty, and asks the presenter for its settings;
     * the result arrives through setCompanyCodeData or onPassSkipCompanyCode.
     */
    private fun fetchData() {
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.splash_screen_layout), 2)) {
            val mCompanyCode = AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, ""
            )
            mCompanyCodePresenter.getFireBaseSetting(mCompanyCode!!, false)
        }
    }

    /**
     * An empty stored user id is taken to mean no one is logged in; either branch finishes the
     * splash so it is not left on the back stack.
     */
    private fun showNextScreen() {
        val mUserID = AdvocatePreference.getStringValue("user_id", "")
        if (mUserID == "") {
            startActivity(Intent(this@SplashScreenActivity, LoginActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SplashScreenActivity, DashBoardActivity::class.java))
            finish()
        }
    }

    /**
     * pos is the code passed to isInternetConnected by the step that found no connection, so the
     * same step runs again.
     */
    override fun Retry(pos: Int) {
        when (pos) {
            0 -> {
                loadingBackgroundImage()
            }

            1 -> {
                initSplash()
            }

            2 -> {
                fetchData()
            }
        }

    }

    override fun onErrorMessage(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun setCompanyCodeData() {
        loadingBackgroundImage()
    }


    override fun onPassSkipCompanyCode() {
        loadingBackgroundImage()
    }

    /**
     * The logo is always loaded from its stored URL; the background then comes from a stored image
     * URL if there is one, otherwise from a stored colour, and every branch ends in initSplash.
     */
    private fun loadingBackgroundImage() {
        if (AppConstants.isInternetConnected(this, this, findViewById(R.id.splash_screen_layout), 0)) {
            val background = AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.SPLASH_BACKGROUND_IMAGE.key,
                ""
            )
            Glide.with(this)
                .load(
                    AdvocatePreference.getStringValue(
                        WebKeys.GetDesignAPIKeys.APP_SPALSH_LOGO.key,
                        ""
                    )
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(findViewById<ImageView>(R.id.img_Splash_Logo))
            // Continues only when a non-blank image URL is stored; isNullOrBlank already covers
            // the empty case.
            if (!background.isNullOrBlank() && !background.isNullOrEmpty()) {
                mCustomDialog.setDialogTitle("Loading Background image...")
                val context = this@SplashScreenActivity
                // For this company check, screens that pass checkAppScreenSize get a bundled
                // drawable instead of the downloaded image, and the splash starts at once.
                if (AppConstants.isAppMHIRoofingCompany(context)) {
                    if (AppConstants.checkAppScreenSize()) {
                        findViewById<ImageView>(R.id.img_splash_screen).background =
                            ContextCompat.getDrawable(context, R.drawable.mhi_background)
                        initSplash()
                    } else {
                        setSplashScreenImage(background)
                    }
                } else {
                    setSplashScreenImage(background)
                }

            } else {
                // The stored value is parsed by Color.parseColor, so it must be a colour string
                // such as "#FFFFFF".
                findViewById<ImageView>(R.id.img_splash_screen).setBackgroundColor(
                    Color.parseColor(
                        AdvocatePreference.getStringValue(
                            WebKeys.GetDesignAPIKeys.APP_SPLASH_BACKGROUND_COLOR.key,
                            ""
                        )
                    )
                )
                initSplash()
            }
        }

    }

    /**
     * Skips the load when the activity is already finishing, so no image request starts for a
     * screen that is closing.
     */
    private fun setSplashScreenImage(background: String?) {
        if (!isFinishing) {
            Glide.with(this@SplashScreenActivity)
                .load(background)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide carry on with its normal failure handling; the
                    // splash still starts without the image.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        initSplash()
                        return false
                    }

                    // Returning false lets Glide place the drawable into the ImageView itself; the
                    // animation starts once the image is ready.
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        initSplash()
                        return false
                    }

                })
                .into(findViewById<ImageView>(R.id.img_splash_screen))
        }
    }

    /**
     * Sets the flag before the default Back handling so the timer thread sees it and skips
     * navigation.
     */
    override fun onBackPressed() {
        isBackPressed = true
        super.onBackPressed()
    }

    /**
     * Opens the app's store page through the market: URI built from this package name.
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        Toast.makeText(this, "Redirect to Play Store", Toast.LENGTH_LONG).show()
        startActivity(
            Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id="
                            + packageName
                )
            )
        )

    }

    /**
     * Declining the update closes the dialog and resumes the normal startup with the settings
     * fetch.
     */
    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
        fetchData()
    }


    override fun setReSellerDesign(
        designValue: ReSellerDesign,
        companyNameAndLocation: List<ReSellerCompany>
    ) {

    }

}
