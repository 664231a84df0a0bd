/*
 * Moves focus from the second code field to the third once the second holds non-blank text. It
 * reaches the third field through the dialog passed in.
 */
package com.meldelia.utils

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher

import kotlinx.android.synthetic.main.one_time_password_verification_layout.*

class OtpSecondDigitWatcher(private val otpDialog:Dialog) : TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        if (s.toString().trim().isNotEmpty()){
            otpDialog.ed_third_digit.requestFocus()
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }


}
