package com.meldelia.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.meldelia.model.MandatoryFieldSetting

/**
 * Checks of the form fields against the field configuration the server sends
 * (fieldsconfig: one MandatoryFieldSetting per field code; is_visible = 1 shows the field,
 * value = 1 makes it mandatory), e-mail check, permission list and clickable text helpers.
 */
object VaildationManager {

    private const val MANDATORY_STAR = " *"

    fun isVisible(reflectionValue: String, isCheckValueContain: HashMap<String, MandatoryFieldSetting>): Boolean {
        return isCheckValueContain[reflectionValue]?.is_visible == 1
    }

    fun isMandatory(key: String, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>): Boolean {
        return hashMapFieldValidation[key]?.value == 1
    }

    // Field name as configured
    fun getFieldNameDynamic(hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>, key: String): String {
        return hashMapFieldValidation[key]?.field ?: ""
    }

    // Field name with the mandatory star when the field is mandatory
    fun loadFieldNameDynamic(hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>, key: String): String {
        val fieldName = getFieldNameDynamic(hashMapFieldValidation, key)
        return if (isMandatory(key, hashMapFieldValidation)) fieldName + MANDATORY_STAR else fieldName
    }

    // Hint of a field that already holds a value: the name without the mandatory star
    fun isDefaultValueIsEmpty(hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>, key: String): String {
        return getFieldNameDynamic(hashMapFieldValidation, key)
    }

    // True when the entered value of a configured field is too short (under 2 characters)
    fun checkFieldLength(value: String, key: String, hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>): Boolean {
        return hashMapFieldValidation.containsKey(key) && value.length < 2
    }

    // Every visible mandatory field of the form starts as not yet valid
    fun applyValidationField(hashMapFieldValidation: HashMap<String, MandatoryFieldSetting>, formName: String) {
        AppConstants.viewValidationAll.clear()
        for ((key, _) in hashMapFieldValidation) {
            if (isVisible(key, hashMapFieldValidation) && isMandatory(key, hashMapFieldValidation)) {
                AppConstants.viewValidationAll[key] = false
            }
        }
        Log.e("VaildationManager", "$formName mandatory fields: ${AppConstants.viewValidationAll.keys}")
    }

    fun isEmailValid(email: String): Boolean {
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Adds the permission to the list when it is not granted yet.
     * Returns false when it must be explained to the user first.
     */
    fun addPermission(permissionsList: ArrayList<String>, permission: String, mActivity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) return false
        }
        return true
    }

    fun getClickableSpannableString(fullText: String, clickableText: String, onClick: () -> Unit): SpannableString {
        val spannableString = SpannableString(fullText)
        val start = fullText.indexOf(clickableText)
        if (start >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClick()
                }
            }, start, start + clickableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannableString
    }

    // A 10 digit phone number is shown as (XXX) XXX-XXXX
    fun placeContentSymbol(phoneNumber: String): String {
        val digits = phoneNumber.filter { it.isDigit() }
        return if (digits.length == 10) {
            "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6)
        } else phoneNumber
    }
}
