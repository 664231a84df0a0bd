/*
 * Applies app-wide styling to views: the shared font from AdvocateApp, and colors that are read as
 * hex strings from AdvocatePreference and parsed with Color.parseColor.
 */
package com.meldelia.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.meldelia.application.AdvocateApp
import com.meldelia.constants.AdvocatePreference
import com.meldelia.web.WebKeys

object ViewExtension {
    fun TextView.setFontAwesome(){
        typeface = AdvocateApp.fontAwesome
    }

    fun setCustomTextColor(view: TextView, key: String){
        // The !! throws if the lookup yields null, and strings of two characters or fewer fall
        // back to black.
        val color = AdvocatePreference.getStringValue(key, "")!!
        if (color.length > 2) {
            val firstChar = color.substring(0, 1)
            // A leading # is added when missing, so both FF0000 and #FF0000 parse.
            if(firstChar == "#"){
                view.setTextColor(Color.parseColor(color))
            }
            else{
                view.setTextColor(Color.parseColor("#$color"))
            }
        } else {
            view.setTextColor(Color.parseColor("#000000"))
        }
    }

    fun AppCompatCheckBox.setCustomBroaderColor(){
        buttonTintList = ColorStateList.valueOf(Color.parseColor(AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_CHECKBOX_COLOR.key, "")))
    }
}
