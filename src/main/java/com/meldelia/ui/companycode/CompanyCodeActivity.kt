package com.meldelia.ui.companycode

import com.google.android.material.textfield.TextInputLayout

/*
    TextInputLayout keeps defaultStrokeColor private,
    so it is set here through reflection.
 */
@Throws(IllegalAccessException::class)
fun TextInputLayout.setDefaultStrokeColor(color: Int) {
    try {
        val defaultStrokeColorField = TextInputLayout::class.java.getDeclaredField("defaultStrokeColor")
        defaultStrokeColorField.isAccessible = true
        defaultStrokeColorField[this] = color
    } catch (e: NoSuchFieldException) {
        // Field not present: the stroke color is left unchanged.
    }
}
