/*
 * Receives the reply to a profile edit with document upload and only writes it to Logcat under the
 * tag EditProfileUpload; nothing else is notified of success or failure.
 */
package com.meldelia.web

import android.util.Log
import com.meldelia.model.UtilityImageModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [EditProfileWithDocumentUploadCallback] handles response of [WebApi.editProfileWithDocumentUpload]
 */
class EditProfileWithDocumentUploadCallback : Callback<UtilityImageModel> {

    override fun onFailure(call: Call<UtilityImageModel>, t: Throwable) {
        Log.e("EditProfileUpload", t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<UtilityImageModel>, response: Response<UtilityImageModel>) {
        val utilityModel = response.body()
        if (response.isSuccessful && utilityModel != null) {
            // Success is also logged at error level, together with the model's message.
            Log.e("EditProfileUpload", "Value: ${utilityModel.message}")
        } else {
            Log.e("EditProfileUpload", response.message())
        }
    }
}
