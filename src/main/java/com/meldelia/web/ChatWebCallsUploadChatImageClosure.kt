/*
 * Routes the chat image upload result straight to a ChatRoomPresenter rather than a generic
 * listener, hiding the loading dialog before each report.
 */
package com.meldelia.web

import com.meldelia.model.ImageUploadModel
import com.meldelia.ui.chat.chatrooms.ChatRoomPresenter
import com.meldelia.utils.LoadingDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [ChatWebCallsUploadChatImageClosure] handles response of [WebApi.uploadChatImage]
 */
class ChatWebCallsUploadChatImageClosure(private val loadingDialog: LoadingDialog, private val handler: ChatRoomPresenter, private val type: Int) : Callback<ImageUploadModel> {

    override fun onFailure(call: Call<ImageUploadModel>, t: Throwable) {
        loadingDialog.hide()
        handler.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ImageUploadModel>, response: Response<ImageUploadModel>) {
        loadingDialog.hide()
        // Both 200 and 201 count as success, and the parsed ImageUploadModel is passed on with the
        // type given at construction; any other status sends the HTTP reason phrase to
        // onFailureResponse.
        if (response.code() == 200||response.code() ==201) {
            handler.onSuccessResponse(response.body()!!, type)
        } else {
            handler.onFailureResponse(response.message())
        }

    }
}
