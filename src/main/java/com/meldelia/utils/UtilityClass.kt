/*
 * Chooses text sizes, banner image sizes and pie chart heights from the current screen through
 * Context extension functions. One group maps displayMetrics.heightPixels through fixed pixel
 * ranges to literal values or sdp dimension resources. The other group maps the rounded screen
 * diagonal from getScreenInches to literal values. Each function reads the metrics anew on every
 * call and keeps no state.
 */
package com.meldelia.utils

import android.content.Context
import android.util.DisplayMetrics
import android.widget.TextView
import com.meldelia.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object UtilityClass {
    /**
     * Heights outside every listed range, such as 1800 or anything below 1080, take the else
     * branch with its _8sdp size; for example, a height of 2400 lands in 2301..2499 and sets 26.
     */
    fun Context.setFontAwesomeDashboardMenuSize(textView: TextView){
        when (resources.displayMetrics.heightPixels) {
            in 1080..1200 -> textView.textSize = 18F
            in 1201..1799 -> textView.textSize = resources.getDimensionPixelSize(R.dimen._7sdp).toFloat()
            in 1801..2100 -> textView.textSize = resources.getDimensionPixelSize(R.dimen._7sdp).toFloat()
            in 2101..2299 -> textView.textSize = 25F
            in 2301..2499 -> textView.textSize = 26F
            in 2501..2799 -> textView.textSize = 30F
            in 2801..2999 -> textView.textSize = 34F
            else -> textView.textSize = resources.getDimensionPixelSize(R.dimen._8sdp).toFloat()
        }
    }

    fun Context.setLabelDashboardMenuSize(textView: TextView){
        when (resources.displayMetrics.heightPixels) {
            in 1080..1200 -> textView.textSize = 8F
            in 1201..1799 -> textView.textSize = resources.getDimensionPixelSize(R.dimen._4sdp).toFloat()
            in 1801..2100 -> textView.textSize = resources.getDimensionPixelSize(R.dimen._3sdp).toFloat()
            in 2101..2299 -> textView.textSize = 10F
            in 2301..2499 -> textView.textSize = 10F
            in 2501..2799 -> textView.textSize = 12F
            in 2801..2999 -> textView.textSize = 14F
            else -> textView.textSize = resources.getDimensionPixelSize(R.dimen._4sdp).toFloat()
        }
    }

    /**
     * Returns a pixel size that is either a literal or the pixel size of an sdp resource, which
     * getDimensionPixelSize rounds to whole pixels.
     */
    fun Context.setBannerImageSize() : Int{
       return when (resources.displayMetrics.heightPixels) {
            in 1080..1200 -> 100
            in 1201..1799 -> resources.getDimensionPixelSize(R.dimen._40sdp)
            in 1801..2100 -> resources.getDimensionPixelSize(R.dimen._48sdp)
            in 2101..2299 -> 180
            in 2301..2499 -> 190
            in 2501..2799 -> 250
            in 2801..2999 -> 300
            else -> resources.getDimensionPixelSize(R.dimen._60sdp)
        }
    }

    /**
     * priceFontSize is added after the height lookup, so a 2400 px screen with priceFontSize 2
     * ends at 12 + 2 = 14; the default of 0 leaves the looked-up size unchanged.
     */
    fun Context.setRewardSectionLabelTextSize(textView: TextView, priceFontSize: Float = 0f){
        val textSize = when (resources.displayMetrics.heightPixels) {
            in 1080..1200 -> 8F
            in 1201..1799 -> resources.getDimensionPixelSize(R.dimen._4sdp).toFloat()
            in 1801..2100 -> resources.getDimensionPixelSize(R.dimen._3sdp).toFloat()
            in 2101..2299 -> 12F
            in 2301..2499 -> 12F
            in 2501..2799 -> 14F
            in 2801..2999 -> 16F
            else -> resources.getDimensionPixelSize(R.dimen._4sdp).toFloat()
        }
        textView.textSize = textSize + priceFontSize
    }

    /**
     * Ranges are tested from top to bottom and the first match wins, so a height of 2850 gives 800
     * from 2501..2899 rather than 1000.
     */
    fun Context.setPieChartHeight(): Int {
        return when (resources.displayMetrics.heightPixels) {
            in 1080..1200 -> 300
            in 1201..1799 -> resources.getDimensionPixelSize(R.dimen._150sdp)
            in 1801..2100 -> resources.getDimensionPixelSize(R.dimen._170sdp)
            in 2101..2299 -> 650
            in 2301..2499 -> 650
            in 2501..2899 -> 800
            in 2801..2999 -> 1000
            else -> resources.getDimensionPixelSize(R.dimen._210sdp)
        }
    }


    fun Context.setFontAwesomeDashboardMenuSizeInches(textView: TextView){
        when {
            // Because the diagonal is rounded to one decimal, the exact == tests against 5.5 and
            // 5.7 can match; any other value above 5.1, such as 5.6 or 6.3, falls to else.
            getScreenInches(resources.displayMetrics) <= 5.1 -> textView.textSize = 20F
            getScreenInches(resources.displayMetrics) == 5.5 -> textView.textSize = 25F
            getScreenInches(resources.displayMetrics) == 5.7 -> textView.textSize = 32F
            else -> textView.textSize = 31F
        }
    }

    fun Context.setLabelDashboardMenuSizeInInches(textView: TextView){
        when {
            getScreenInches(resources.displayMetrics) <= 5.1 -> textView.textSize = 12F
            getScreenInches(resources.displayMetrics) == 5.5 -> textView.textSize = 16F
            getScreenInches(resources.displayMetrics) == 5.7 -> textView.textSize = 14F
            else -> textView.textSize = 20F
        }
    }

    /**
     * Gives 120 up to 5.1 inches, 250 for exactly 5.5 or 5.7 after rounding, and 270 otherwise.
     */
    fun Context.setBannerImageSizeInInches() : Int{
        return if(getScreenInches(resources.displayMetrics) <= 5.1) 120 else if(getScreenInches(
                resources.displayMetrics) == 5.5 || getScreenInches(resources.displayMetrics) == 5.7) 250 else 270
    }

    fun Context.setRewardSectionLabelTextSizeInches(textView: TextView, priceFontSize: Float = 0f){
        val textSize = when {
            getScreenInches(resources.displayMetrics) <= 5.1 -> 10F
            getScreenInches(resources.displayMetrics) == 5.5 -> 12F
            getScreenInches(resources.displayMetrics) == 5.7 -> 14F
            else -> 16F
        }
        textView.textSize = priceFontSize + textSize
    }

    fun Context.setPieChartHeightSizeInInches(): Int {
        return when {
            getScreenInches(resources.displayMetrics) <= 5.1 -> 400
            getScreenInches(resources.displayMetrics) == 5.5 -> 800
            getScreenInches(resources.displayMetrics) == 5.7 -> 750
            else -> 900
        }
    }

    // Screen diagonal in inches, rounded to one decimal place
    private fun getScreenInches(displayMetrics: DisplayMetrics): Double {
        // Finds the pixel diagonal by Pythagoras and then divides it by densityDpi to get inches;
        // for 1080 x 1920 at 480 dpi, sqrt(4852800) ≈ 2202.9 px, and 2202.9 / 480 ≈ 4.59, which is
        // formatted to 4.6.
        val diagonal = sqrt(displayMetrics.widthPixels.toDouble().pow(2.0) + displayMetrics.heightPixels.toDouble().pow(2.0))
        val dens = displayMetrics.densityDpi
        return DecimalFormat("#.#", DecimalFormatSymbols(Locale.US)).format(diagonal / dens.toDouble()).toDouble()
    }
}
