/*
 * Declares the callbacks a create-account screen receives: mandatory field settings with a
 * phone-validation flag, validation and creation messages, and phone-number check results.
 */
package com.meldelia.ui.createaccount

import com.meldelia.model.MandatoryFieldSetting

interface CreateAccountView {
    fun onFieldConfig(hashMapFieldConfig: HashMap<String, MandatoryFieldSetting>, phoneValidate: Int)
    fun onValidation(message: String)
    fun onNewUserCreation(message: String)
    fun onPhoneNumberValidation()
    fun onPhoneNoValidationSuccessfull()
}
