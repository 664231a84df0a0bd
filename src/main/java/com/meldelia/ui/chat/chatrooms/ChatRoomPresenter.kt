/*
 * Fetches a conversation's messages and uploads chat images through ChatWebCalls, then hands the
 * server replies to the ChatRoomViewController. Each request passes a type code (1 for messages, 2
 * for image upload) and this presenter as the callback, so onSuccessResponse branches on that
 * code. Before a reply is cast to its model, it is turned back into JSON with Gson and checked for
 * an "error" key.
 */
package com.meldelia.ui.chat.chatrooms

import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ImageUploadModel
import com.meldelia.model.UserMessageModel
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.ChatWebCalls
import com.meldelia.web.WebServices
import com.google.gson.Gson
import okhttp3.MultipartBody
import org.json.JSONObject

class ChatRoomPresenter(
    var mCustomLoadingDialog: LoadingDialog,
    var mViewModel: ChatRoomViewController
) :
    IWebResponse {

    override fun onSuccessResponse(body: Any, type: Int) {
        if (type == 1) {
            // Turning the body back into JSON lets the same "error" check work for any model class
            // the call returned.
            val jsonServer = JSONObject(Gson().toJson(body))
            if (jsonServer.has("error")) {
                val s = jsonServer.getString("error")
                mViewModel.onChatErrorMessage(s)

            } else {
                // A type-1 reply without "error" is assumed to be a UserMessageModel; any other
                // class throws ClassCastException.
                val objModel = body as UserMessageModel
                if (objModel.success == "success") {
                    if (objModel.result.isEmpty()) {
                        mViewModel.onChatMessage(arrayListOf())
                    } else {
                        val userMessage = objModel.result
                        mViewModel.onChatMessage(userMessage)
                    }

                } else {
                    mViewModel.onChatErrorMessage("Opp's Something Wrong")

                }

            }

        }else if(type==2){

            val jsonServerImageUpload=JSONObject(Gson().toJson(body))
            if (jsonServerImageUpload.has("error")){
                val s=jsonServerImageUpload.getString("error")
                // The server text is shown only when it is non-empty and not the literal "null";
                // otherwise a fixed message is shown.
                if (s.isNotEmpty() && jsonServerImageUpload.getString("error") != null && jsonServerImageUpload.getString(
                        "error") != "null"){
                    mViewModel.onChatErrorMessage(jsonServerImageUpload.getString("error"))
                }else{
                    mViewModel.onChatErrorMessage("Problem to upload image")
                }

            }else{
                val objImageUploadModel=body as ImageUploadModel
                mViewModel.onImageUploadSuccessfully(objImageUploadModel.result)
            }
        }




    }

    override fun onFailureResponse(errorMessage: String) {

    }


    /**
     * Uses the stored user_id, or an empty string when it is unset, and tags the call with type 1
     * so the reply takes the messages branch.
     */
    fun getChatMessage(conversionId: String,isLoadingDialog:Boolean=false) {
        val url =
            WebServices.CHAT_URL + "?action=getMessages&user_id=" + AdvocatePreference.getStringValue("user_id", "") + "&c_id=" + conversionId
        ChatWebCalls().getChatMessages(url, mCustomLoadingDialog,isLoadingDialog, 1, this)

    }

    /**
     * Tagged with type 2; the URL carries only the action, and the image is sent as the multipart
     * part.
     */
    fun uploadImageOnServer(multiPart: MultipartBody.Part){
        val url=WebServices.CHAT_URL+"?action=uploadImage"
        ChatWebCalls().uploadChatImage(url,multiPart,mCustomLoadingDialog,2,this)
    }
}
