package com.meldelia.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.constants.AdvocatePreference
import com.meldelia.web.WebKeys
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.futuremind.recyclerviewfastscroll.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Stateless helpers that read theme colors from AdvocatePreference and apply them to views. Every
 * color string ends in Color.parseColor, which accepts "#RRGGBB", "#AARRGGBB" and a few color
 * names, and throws IllegalArgumentException for anything else.
 */
object ComponentColor {

    /**
     * Method to set the background image or the color
     * @param mContext         context
     * @param ivBackgroundImage ImageView params
     */
    fun setBackGroundImage(mContext: Context, ivBackgroundImage: ImageView) {
        val imageUrl = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BACKGROUND_IMAGE.key, "")
        // isNullOrBlank already covers the empty case. With no image URL, APP_BACKGROUND_COLOR is
        // parsed as stored, so it must be a full color string with '#'.
        if (!imageUrl.isNullOrBlank() && !imageUrl.isNullOrEmpty()) {
            if (AppConstants.isAppMHIRoofingCompany(mContext)) {
                // When isAppMHIRoofingCompany and checkAppScreenSize both hold, the bundled
                // drawable is used instead of the remote image. In every other case the stored URL
                // is loaded.
                if (AppConstants.checkAppScreenSize()) {
                    ivBackgroundImage.background = ContextCompat.getDrawable(mContext, R.drawable.mhi_background)
                } else {
                    setImages(imageUrl, mContext, ivBackgroundImage)
                }
            } else {
                setImages(imageUrl, mContext, ivBackgroundImage)
            }
        } else {
            ivBackgroundImage.setBackgroundColor(Color.
            parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BACKGROUND_COLOR.key, "")))
        }

    }

    private fun setImages(imageUrl: String, mContext: Context, ivBackgroundImage: ImageView) {
        // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk, so
        // later screens can skip another download.
        Glide.with(mContext)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivBackgroundImage)
    }

    /**
     * Method to set the HomeActivity Title bar for background and foreground color
     * @param navigationLayout navigation layout in main home layout
     * @param mContext         context
     * @param viewType         screen layout type
     * @param ivBackgroundImage ImageView params
     */
    fun setNavigationBarTheme(navigationLayout: View, viewType: Int, mContext: Context, ivBackgroundImage: ImageView?, isShowChatMessageBackGround: Boolean = true) {

        // Both toolbar colors are parsed as stored here, so they must include '#'. setTintColor
        // and setTextColor, called below, also accept values without it.
        val backGroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")
        val foreGroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!
        navigationLayout.findViewById<ConstraintLayout>(R.id.relBackground).setBackgroundColor(Color.parseColor(backGroundColor))
        navigationLayout.findViewById<TextView>(R.id.textTitle).setTextColor(Color.parseColor(foreGroundColor))
        val imgBack: ImageView = navigationLayout.findViewById(R.id.imgBack)
        setTintColor(imgBack)//ToDO: Please change the color condition
        val ivAddReferral: TextView = navigationLayout.findViewById(R.id.ivAddReferral)
        setTextColor(ivAddReferral, foreGroundColor)
        val textRight: TextView = navigationLayout.findViewById(R.id.textRight)
        setTextColor(textRight, foreGroundColor)

        // Only viewType 1 loads the background image and the toolbar logo. ivBackgroundImage must
        // be non-null there unless isShowChatMessageBackGround is false, or !! throws
        // NullPointerException.
        if (viewType == 1) {
            if (isShowChatMessageBackGround) setBackGroundImage(mContext, ivBackgroundImage!!)
            val imgLogo: ImageView = navigationLayout.findViewById(R.id.imgLogo)
            val imgProgress: ProgressBar = navigationLayout.findViewById(R.id.imgProgress)
            setToolBarLogo(mContext, imgLogo, imgProgress)
        }
    }

    fun setNavigationRightSideView(navigationLayout: View, isVisible: Boolean = false) {
        // This never makes textRight visible. true keeps its space with INVISIBLE, and false
        // removes it from layout with GONE.
        if (isVisible) {
            navigationLayout.findViewById<TextView>(R.id.textRight).visibility = View.INVISIBLE
        } else {
            navigationLayout.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        }
    }

    fun setToolbarBackGroundColor(relbackground: View, toolbarColor: String) {
        relbackground.setBackgroundColor(Color.parseColor(toolbarColor))
    }

    /**
     * method to set toolbar theme in chat navigation
     *  @param navigationLayout navigation layout in main home layout
     * @param mContext         context
     * @param viewType         screen layout type
     * @param ivBackgroundImage ImageView params
     * */
    fun setChatNavigationBarTheme(navigationLayout: View, viewType: Int, mContext: Context, ivBackgroundImage: ImageView?) {
        val backGroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")
        val foreGroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!
        navigationLayout.setBackgroundColor(Color.parseColor(backGroundColor))
        navigationLayout.findViewById<TextView>(R.id.tv_chat_room_username).setTextColor(Color.parseColor(foreGroundColor))
        navigationLayout.findViewById<TextView>(R.id.tv_chat_room_typing_username).setTextColor(Color.parseColor(foreGroundColor))
        val imgBack: ImageView = navigationLayout.findViewById(R.id.iv_back_press)
        setTintColor(imgBack)//ToDO: Please change the color condition
        // For viewType 1, ivBackgroundImage must be non-null. Unlike setNavigationBarTheme, there
        // is no flag here to skip the background.
        if (viewType == 1) {
            setBackGroundImage(mContext, ivBackgroundImage!!)
            val imgLogo: ImageView = navigationLayout.findViewById(R.id.iv_app_icon)
            val imgProgress: ProgressBar = navigationLayout.findViewById(R.id.pb_chat_room_icon_progress_bar)
            setToolBarLogo(mContext, imgLogo, imgProgress)
        }
    }

    /**
     * Method to set the Toolbar Logo
     * @param context context
     * @param imgLogo imgLogo in navigation
     * @param progressBar progress bar in navigation
     * */
    fun setToolBarLogo(context: Context, imgLogo: ImageView, progressBar: ProgressBar) {
        // The logo URL is read from the literal key "app_toolbar_logo". The progress bar shows
        // only while Glide loads it.
        if (AdvocatePreference.getStringValue("app_toolbar_logo", "") != "") {
            imgLogo.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            Glide.with(context).load(AdvocatePreference.getStringValue("app_toolbar_logo", ""))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide carry on with its default handling of the
                        // target. The listener only hides the progress bar, on failure as well as
                        // on success.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            progressBar.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            progressBar.visibility = View.GONE
                            return false
                        }
                    }).into(imgLogo)

        } else {
            imgLogo.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Method to set the HomeActivity Title and footer bar for background and foreground color
     * @param view ImageView params
     */
    fun setTintColor(view: ImageView) {
        val textColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")

        // Accepts the stored color with or without a leading '#'. The stored value must be
        // non-empty.
        if (textColor?.substring(0, 1) == "#") {
            view.setColorFilter(Color.parseColor(textColor))
        } else {
            view.setColorFilter(Color.parseColor("#$textColor"))
        }
    }

    /**
     * Method to set the HomeActivity Title and footer bar for background and foreground color
     * @param view ImageView params
     */
    fun setErrorTintColor(view: ImageView) {
        val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")

        // Same '#' handling as setTintColor, reading APP_TEXT_COLOR.
        if (textColor?.substring(0, 1) == "#") {
            view.setColorFilter(Color.parseColor(textColor))
        } else {
            view.setColorFilter(Color.parseColor("#$textColor"))
        }
    }

    /**
     * Method to set the HomeActivity left bar for text color
     * @param view ImageView params
     */
    fun setLeftMenuTintColor(view: ImageView) {
        val textColor = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_LEFT_MENU_TEXT_COLOR.key, "")

        // Same '#' handling as setTintColor, reading APP_LEFT_MENU_TEXT_COLOR.
        if (textColor?.substring(0, 1) == "#") {
            view.setColorFilter(Color.parseColor(textColor))
        } else {
            view.setColorFilter(Color.parseColor("#$textColor"))
        }

    }


    /**
     * Method is to set the app theme color
     * @param imageView imageView params
     */
    fun selectedImageTintColor(imageView: ImageView) {
        // The preference is read separately for the test and for each branch. A missing '#' is
        // added, as in setTintColor.
        if (AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")!!.
                substring(0, 1) == "#") {
            imageView.setColorFilter(Color.parseColor(AdvocatePreference.getStringValue(WebKeys.
            GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")!!))
        } else {
            imageView.setColorFilter(Color.parseColor("#" + AdvocatePreference.getStringValue(WebKeys.
            GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")!!))
        }
    }


    /**
     * Method to change the TextView Color
     * @param view TextView params
     * @param color  String
     */
    fun setTextColor(view: TextView, color: String) {
        // Values of two characters or fewer, including an empty string, fall back to black. Longer
        // values get a leading '#' when it is missing, so "1A2B3C" and "#1A2B3C" give the same
        // result. They must still parse as a color.
        if (color.length > 2) {
            if (color.substring(0, 1) == "#") {
                view.setTextColor(Color.parseColor(color))
            } else {
                view.setTextColor(Color.parseColor("#$color"))
            }
        } else {
            view.setTextColor(Color.parseColor("#000000"))
        }
    }

    /**
     * Method to change the EditText Color
     * @param view EditText params
     * @param color  String
     */
    fun setEditTextColor(view: EditText, color: String) {
        // Same length rule and '#' handling as setTextColor. The hint color is set only in the
        // branch without a leading '#' and in the black fallback.
        if (color.length > 2) {
            if (color.substring(0, 1) == "#") {
                view.setTextColor(Color.parseColor(color))
            } else {
                view.setTextColor(Color.parseColor("#$color"))
                view.setHintTextColor(Color.parseColor("#$color"))
            }
        } else {
            view.setTextColor(Color.parseColor("#000000"))
            view.setHintTextColor(Color.parseColor("#000000"))
        }
    }


    fun setButtonBorderDrawable(button: View) {


        // Stroke and fill use the same button color, so the 1 px border blends into the fill. The
        // fully transparent "#00000000" fallback is given only for the fill. cornerRadius is in
        // pixels, not dp.
        val gd = GradientDrawable()
        gd.cornerRadius = 10f
        gd.setStroke(1, Color.parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")))
        gd.setColor(Color
                .parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "#00000000")))
        button.background = gd


    }

    fun setProfileImageBorderDrawable(button: View, imageSize: Int) {

        val gd = GradientDrawable()
        val backGroundColor = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")
        // No fill is set, so only a 2 px oval ring in the toolbar text color is drawn. setSize
        // sets only the drawable's intrinsic size.
        gd.shape = GradientDrawable.OVAL
        gd.setSize(imageSize, imageSize)
        gd.setStroke(2, Color.parseColor(backGroundColor))

        button.background = gd

    }


    fun setRoundedBorderDrawable(button: View, mContext: Context) {

        val gd = GradientDrawable()
        val size = mContext.getResources().getDimensionPixelOffset(R.dimen._55sdp)
        gd.shape = GradientDrawable.OVAL
        gd.setSize(size, size)
        // Fixed black 3 px ring of _55sdp intrinsic size, independent of the theme.
        gd.setStroke(3, Color.parseColor("#000000"))

        button.background = gd

    }

    /**
     * Method to Create rounded edges Dialog buttons
     * @param button
     * @param mContext
     * @param color
     * */
    fun setDialogButtonRoundedBorderDrawable(button: View, mContext: Context, color: String, isRatingView: Boolean = false) {

        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        // The rating variant draws a 2 px stroke in the toolbar text color. All other buttons get
        // a 1 px grey stroke.
        gd.cornerRadius = mContext.getResources().getDimensionPixelOffset(R.dimen._4sdp).toFloat()

        if (isRatingView) {
            gd.setStroke(2, Color.parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")))
        } else {
            gd.setStroke(1, Color.parseColor("#cdcdcd"))//ToDo: Please change this color
        }
        // color is parsed as given, so it must include '#'.
        gd.color = ColorStateList.valueOf(Color.parseColor(color))
        button.background = gd

    }

    /**
     * Method to set the edit text underline color
     * @param editText editText params
     */
    fun setEditTextTintLineColor(editText: EditText) {
        val color = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!

        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        // The color is parsed before the version check. An invalid stored value therefore throws
        // on every API level, while the tint itself is applied only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.backgroundTintList = colorValue
        }
    }

    private fun setEditTextTintLineErrorColor(editText: EditText, color: String) {
        val colorValue = ColorStateList.valueOf(Color.parseColor(color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.backgroundTintList = colorValue
        }
    }

    private fun setTextInputLayoutTintLineErrorColor(editText: TextInputEditText, color: String) {
        val colorValue = ColorStateList.valueOf(Color.parseColor(color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sets the AppCompat support tint, while setEditTextTintLineErrorColor sets the
            // platform backgroundTintList.
            editText.supportBackgroundTintList = colorValue
        }
    }

    private fun setTextInputLayoutDefaultErrorHintTextColor(editText: TextInputLayout, color: String) {

        val colorValue = ColorStateList.valueOf(Color.parseColor(color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.defaultHintTextColor = colorValue
        }
    }

    fun setEditTextColor(editText: EditText) {
        val color = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        // The text color also gets the E6 alpha, so input text is drawn about 90% opaque.
        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setTextColor(colorValue)
        }
    }

    /**
     * method to set the text input layout color of default
     * @param editText TextInputEditText of edit text
     * */
    fun setTextInputLayoutTintLineColor(editText: TextInputEditText) {
        val color = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!

        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.supportBackgroundTintList = colorValue
        }
    }

    /**
     * method to set the text input layout color of default
     * @param editText TextInputLayout of edit text
     * */
    fun setTextInputLayoutDefaulHintTextColor(editText: TextInputLayout) {
        val color = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!

        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.defaultHintTextColor = colorValue
            // The password toggle icon is tinted with the same color as the hint.
            editText.setPasswordVisibilityToggleTintList(colorValue)
        }
    }

    /**
     * Both views must be non-null, or !! throws NullPointerException. The hint is replaced with
     * message after the colors are applied.
     */
    fun setDefaultColor(edNewLoginUsername: TextInputEditText?, tilLoginUsername: TextInputLayout?, message: String) {
        setEditTextTintLineColor(edNewLoginUsername!!)
        setTextInputLayoutTintLineColor(edNewLoginUsername)
        setTextInputLayoutDefaulHintTextColor(tilLoginUsername!!)
        tilLoginUsername.hint = message
    }

    /**
     * Builds an #AARRGGBB string with alpha E6 (230 of 255, about 90% opaque), so lines, text and
     * hints come out slightly see-through. "#336699" and "336699" both become "#E6336699". The
     * input must be a non-empty six-digit RGB value. An empty string fails at substring, and an
     * eight-digit value gives ten digits, which Color.parseColor rejects.
     */
    private fun setEditTextLineColor(color: String): String {
        val firstChar = color.substring(0, 1)
        if (firstChar == "#") {
            return "#E6" + removeFirstChar(color)

        } else {
            return "#E6" + removeFirstChar("#${color}")

        }
    }


    /**
     * Needs at least one character. Both callers pass a string that starts with '#'.
     */
    private fun removeFirstChar(color: String): String {
        val outputColor = color.substring(1)
        return outputColor
    }

    /**
     * Method to Set the background color dynamically
     * @param view View params
     * @param color color params String
     */
    fun setBackgroundColor(view: View, color: String) {


        // Same length rule and '#' handling as setTextColor.
        if (color.length > 2) {
            if (color.substring(0, 1) == "#") {
                view.setBackgroundColor(Color.parseColor(color))
            } else {
                view.setBackgroundColor(Color.parseColor("#$color"))
            }
        } else {
            view.setBackgroundColor(Color.parseColor("#000000"))
        }
    }

    /**
     * method to set the error message via edit Text and text input layout and hint in the edit text
     * @param editText EditTextInputLayout
     * @param textInputLayout TextInputLayout
     * @param errorMessage message for error
     * @param colorCode Color String
     */
    fun setErrorMessages(editText: TextInputEditText, textInputLayout: TextInputLayout, errorMessage: String, colorCode: String) {
        // The override lookup runs three times. It gives the same result each time, because it
        // depends only on colorCode, the package name and the stored company code.
        setEditTextTintLineErrorColor(editText, checkErrorMessageColorWithBackgroundColor(colorCode))
        setTextInputLayoutTintLineErrorColor(editText, checkErrorMessageColorWithBackgroundColor(colorCode))
        textInputLayout.hint = errorMessage
        setTextInputLayoutDefaultErrorHintTextColor(textInputLayout, checkErrorMessageColorWithBackgroundColor(colorCode))
    }

    /**
     * Method to Set the Text Input Layout and input edit layout new method
     * @param editText TextInputEditText
     * @param textInputLayout TextInputLayout
     */
    fun setInputTextLayoutAndInputEditLayout(editText: TextInputEditText, textInputLayout: TextInputLayout) {

        // Text and hint colors come from APP_TEXT_COLOR, and the underline from
        // APP_TEXT_BOX_BG_COLOR, all with the E6 alpha.
        setEditTextColor(editText as EditText)
        setEditTextHintColor(editText)
        setEditTextTintLineColor(editText)
        setTextInputLayoutTintLineColor(editText)
        setTextInputLayoutDefaulHintTextColor(textInputLayout)
    }

    private fun setEditTextHintColor(editText: TextInputEditText) {
        val color = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setHintTextColor(colorValue)
        }
    }

    /**
     * Method to Set the text color to Edit Text in search view
     * @param mContext Context
     * @param editText EditText
     * @param color String
     */
    fun setSearchViewTextColor(mContext: Context, editText: EditText, color: String) {
        // color is parsed directly here, so it must include '#'. setEditTextColor then applies its
        // own length rule to the same value.
        editText.setHintTextColor(Color.parseColor(color))
        val drawable = ContextCompat.getDrawable(mContext, R.drawable.search_icon)
        // SRC_IN keeps the icon's shape and replaces its pixels with color.
        drawable?.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
        ComponentColor.setEditTextColor(editText, color)
        editText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        val colorValue = ColorStateList.valueOf(Color.parseColor(color))
        editText.backgroundTintList = colorValue
    }

    /**
     * Method to Set the text color to text input layout and edit text tab in 50% transparent
     */
    fun setTabNormalTextColor(color: String): String {


        // Same scheme as setEditTextLineColor, with alpha 80 (128 of 255, about 50%). For example,
        // "#FF0000" becomes "#80FF0000". The input must be a non-empty six-digit RGB value.
        if (color.substring(0, 1) == "#") {
            return "#80" + removeFirstChar(color)

        } else {
            return "#80" + removeFirstChar("#${color}")

        }
    }

    /**
     * Method to Set the background color in circular shape
     */
    fun setCircleBackGround(backGroundColor: String, ivImageView: View, mContext: Context) {
        // The oval's intrinsic size is _30sdp on both sides. backGroundColor must include '#'.
        val height = mContext.resources.getDimensionPixelSize(R.dimen._30sdp)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setSize(height, height)
        shape.setColor(Color.parseColor(backGroundColor))
        ivImageView.background = shape
    }

    /**
     * Method to Set the background color in circular shape
     */
    fun setCircleBottomBackground(ivBackgroundImage: View, backGroundColor: String) {

        val gradientDrawableLeft = GradientDrawable()
        gradientDrawableLeft.shape = GradientDrawable.OVAL
        gradientDrawableLeft.setColor(Color.parseColor(backGroundColor))
        ivBackgroundImage.background = gradientDrawableLeft
    }

    /**
     * Method to Change the TextView color in image view
     * @param view ImageView
     * @param color String
     */
    fun setTextViewTextColor(view: ImageView, color: String) {
        // Same length rule and '#' handling as setTextColor, applied as a color filter.
        if (color.length > 2) {
            if (color.substring(0, 1) == "#") {
                view.setColorFilter(Color.parseColor(color))
            } else {
                view.setColorFilter(Color.parseColor("#$color"))
            }
        } else {
            view.setColorFilter(Color.parseColor("#000000"))
        }
    }

    /**
     * Method to set the bg color of bottom menu like windows and wheels
     * @param view View
     * @param color Color String
     * @param dimensionPixelOffset Int
     *
     */
    fun setBottomMenuBackgroundColor(view: View, color: String, dimensionPixelOffset: Int) {

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // dimensionPixelOffset is used as a corner radius in pixels.
        shape.cornerRadius = dimensionPixelOffset.toFloat()
        shape.setColor(Color.parseColor(color))
        view.background = shape
    }

    /**
     * set the TextInputLayout border Layout color
     * @param editText view element
     * @param color String colorVale
     */
    fun setEditTextBoarderLayoutColor(editText: View, color: String) {
        // create a new GradientDrawable
        val shape = GradientDrawable()
        // Only a 2 px stroke is drawn. With no fill, the inside stays transparent.
        shape.shape = GradientDrawable.RECTANGLE
        shape.setStroke(2, Color.parseColor(color))
        editText.background = shape
    }

    /**
     * method to set the selected button background in border drawable
     * @param button selected button
     */
    fun setSelectedButtonBorderDrawable(button: View) {

        val gd = GradientDrawable()
        gd.cornerRadius = 10f
        // Stroke and fill both use APP_BUTTON_TEXT_COLOR, so the selected button is a solid block
        // with a 3 px border of the same color.
        gd.setStroke(3, Color.parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")))
        gd.setColor(Color
                .parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "#00000000")))
        button.background = gd
    }

    /**
     * method to set the border drawable to radio group segment button
     * @param button selected button
     */
    fun setSegmentBackgroundDrawable(button: View) {
        val gd = GradientDrawable()
        gd.cornerRadius = 10f
        // Same as setButtonBorderDrawable, but with a 4 px stroke.
        gd.setStroke(4, Color
                .parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "")))
        gd.setColor(Color
                .parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_COLOR.key, "#00000000")))
        button.background = gd
    }

    /**
     * method to upload images to set the text colors in the upload doc and error message
     * @param tvAddAttachmentView TextView
     * @param tvAttachmentBottomLine TextView
     * @param tvAttachmentMessage TextView
     * @param errorType int (error type)
     */
    fun setUploadDocumentColor(tvAddAttachmentView: TextView, tvAttachmentMessage: TextView, tvAttachmentBottomLine: TextView, errorType: Int = 0) {

        // Only errorType 1 applies the themed colors. Every other value, including the default 0,
        // shows "#ff0000" after the per-app override in checkErrorMessageColorWithBackgroundColor.
        if (errorType == 1) {
            val addAttachment = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
            setTextColor(tvAddAttachmentView, addAttachment)
            val attachment = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
            setTextColor(tvAttachmentMessage, attachment)
            val attachmentLine = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!
            // The bottom line color is parsed as stored, so unlike the text colors it must include
            // '#'.
            tvAttachmentBottomLine.setBackgroundColor(Color.parseColor(attachmentLine))

        } else {
            setTextColor(tvAddAttachmentView, checkErrorMessageColorWithBackgroundColor("#ff0000"))
            setTextColor(tvAttachmentMessage, checkErrorMessageColorWithBackgroundColor("#ff0000"))
            tvAttachmentBottomLine.setBackgroundColor(Color.parseColor(checkErrorMessageColorWithBackgroundColor("#ff0000")))
        }

    }

    /**
     * method to set the text color in reseller tabs
     * @param key String
     */
    fun setTextColorReSeller(view: TextView, key: String) {
        // key must be a full color string with '#', because no fallback or prefixing is done.
        view.setTextColor(Color.parseColor(key))
    }

    /**
     * method to change the spinner background according to theme changes
     * @param button View
     * @param color String
     */
    fun setSpinnerBackgroundColor(button: View, color: String) {

        val gd = GradientDrawable()
        gd.cornerRadius = 10f
        gd.setStroke(2, Color.parseColor(color))
        button.background = gd
    }

    /**
     * method to set the text input layout and auto complete text view
     * @param editText TextInput Layout
     * @param textInputLayout TextInputLayout
     */
    fun setInputTextLayoutAndAutoCompleteTextViewLayout(editText: AppCompatAutoCompleteTextView, textInputLayout: TextInputLayout) {

        setAutoCompleteTextViewColor(editText)
        setAutoCompleteTextViewHintColor(editText)
        setAutoCompleteTextViewTintLineColor(editText)
        setTextInputLayoutDefaulHintTextColor(textInputLayout)
    }

    private fun setAutoCompleteTextViewHintColor(editText: AppCompatAutoCompleteTextView) {
        val color = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setHintTextColor(colorValue)
        }
    }

    private fun setAutoCompleteTextViewColor(editText: AppCompatAutoCompleteTextView) {
        val color = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setTextColor(colorValue)
        }
    }

    private fun setAutoCompleteTextViewTintLineColor(editText: AppCompatAutoCompleteTextView) {
        val color = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!

        val colorValue = ColorStateList.valueOf(Color.parseColor(setEditTextLineColor(color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.supportBackgroundTintList = colorValue
        }
    }


    /**
     * Replaces the requested error color with yellow, blue or black when the running package name
     * or the stored COMPANY_CODE matches one of the listed values. Otherwise the argument comes
     * back unchanged. The branches are tested in order, so the first matching group wins.
     */
    private fun checkErrorMessageColorWithBackgroundColor(errorMessageColor: String): String {
        var validColor = errorMessageColor
        val companyCode = AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.COMPANY_CODE.key, "")!!
        if (AdvocateApp.meldeliaAppApplicationContext.packageName == "com.MastersHomeSolutions.masteshomesolutions"
                || companyCode == "87493" || AdvocateApp.meldeliaAppApplicationContext.packageName == "com.StateConstructionRoofing.stateconstructionroofing" ||
                companyCode == "88701" || AdvocateApp.meldeliaAppApplicationContext.packageName == "com.MerakiSolar.merakisolar" || companyCode == "31859" || companyCode == "47531" || companyCode == "27217") {
            return "#FFFF00"
        } else if (AdvocateApp.meldeliaAppApplicationContext.packageName == "com.ShowtimeExteriors.showtimeexteriors" || companyCode == "44814") {
            return "#0000FF"
        } else if (companyCode == "59328") {
            return "#000000"
        }

        return validColor
    }

    /**
     * method to set background border
     * @param button View
     * @param mContext Context
     * @param color String
     * */
    fun setDialogRoundedBorderLikeiOSDrawable(button: View, mContext: Context, color: String) {
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        gd.cornerRadius = mContext.resources.getDimensionPixelOffset(R.dimen._2sdp).toFloat()
        // The border always uses the toolbar text color with a 2 px stroke. Only the fill comes
        // from color, which must include '#'.
        gd.setStroke(2, Color.parseColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")))//ToDo: Please change this color
        gd.color = ColorStateList.valueOf(Color.parseColor(color))
        button.background = gd
    }

    /**
     * setBackgroundTint
     * @param view
     * @param color
     * */
    fun setBackgroundTint(view: View, color: Int) {
        // view must already have a background. mutate() gives this view its own drawable state, so
        // the tint does not spread to other views that use the same drawable resource.
        val drawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(drawable.mutate(), color)
        Utils.setBackground(view, drawable)
    }

    fun setSpinnerLayout(view: View) {
        // The spinner tint is APP_TEXT_BOX_BG_COLOR with the E6 alpha from setEditTextLineColor.
        setBackgroundTint(view, Color.parseColor(ComponentColor.setEditTextLineColor(AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TEXT_BOX_BG_COLOR.key, "")!!)))
    }


}
