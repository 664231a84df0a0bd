/*
 * Wraps the chat server's HTTP actions for the app's screens: listing inboxes and groups, listing
 * users, creating groups and conversations, loading messages and uploading images. Every method
 * builds a request from WebServices.CHAT_URL or a caller-given URL, sends the stored
 * "Authorization" preference with it, and enqueues it on chatWebApi so the reply arrives in a
 * Retrofit callback. A LoadingDialog is shown before the call and hidden in the callback. Results
 * and errors go to a ChatMessageView, an IWebResponse or a ChatRoomPresenter, usually tagged with
 * the caller's type code so one handler can tell replies apart.
 */
package com.meldelia.web

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.ChatInboxListModel
import com.meldelia.model.CreateGroupModel
import com.meldelia.model.GroupListModel
import com.meldelia.model.SuccessModel
import com.meldelia.model.UserMessageModel
import com.meldelia.ui.chat.chatrooms.ChatRoomPresenter
import com.meldelia.ui.chat.recents.ChatMessageView
import com.meldelia.utils.LoadingDialog
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatWebCalls{

    /**
     * Built once for each ChatWebCalls instance from the chat Retrofit instance and shared by
     * every request method below.
     */
    val chatWebApi: WebApi= WebRetroFitHelper.getRetrofitChatInstance().create(WebApi::class.java)

    fun getMessageInbox(type: Int, onChatView: ChatMessageView, mCustomDailog: LoadingDialog, message: String){
        mCustomDailog.dialogTitle = message
        mCustomDailog.show()
        // The user_id comes from the saved preferences when the call is made, so the inbox is
        // always fetched for the currently stored user.
        chatWebApi.getMessageInbox(WebServices.CHAT_URL+"?action=getInbox&user_id="+AdvocatePreference.getStringValue("user_id",""),AdvocatePreference.getStringValue("Authorization","")!!).enqueue(object :Callback<ChatInboxListModel>{
            override fun onFailure(call: Call<ChatInboxListModel>, t: Throwable) {
                // On a network failure, the throwable's localized message is used when present,
                // otherwise its toString().
                Log.e("adnasd",t.localizedMessage ?: t.toString())
                mCustomDailog.hide()
                onChatView.onChatErrorMessage(t.localizedMessage ?: t.toString())
            }

            override fun onResponse(
                call: Call<ChatInboxListModel>,
                response: Response<ChatInboxListModel>
            ) {
                // Only HTTP 200 counts as a reply; any other code sends response.message() to the
                // view as an error.
                if (response.code() == 200){
                    if (response.body()?.success!! == "success"){
                        // Both branches store the unread total, but only type 1 also hands the
                        // inbox list to the view; other types only refresh the saved count.
                        if (type==1){
                            val inrbox=response.body()?.result
                            // null when the response carries no result list
                            val count=inrbox?.let { list ->
                                var total=0
                                list.forEach {
                                    // unreadCounter is a string parsed to Int and summed over all
                                    // entries, e.g. counters "2", "0" and "3" give 5, which is
                                    // saved as "5".
                                    total += it.unreadCounter.toInt()
                                }
                                total
                            }
                            // When the result list is null the saved count falls back to "0".
                            AdvocatePreference.saveStringValue("unreadMessage",(count ?: 0).toString())
                            Log.e("ChatWebCall","Message "+count)
                            // A null result list reaches the view as an empty list.
                            onChatView.onChatSuccess(inrbox ?: emptyList())
                        }else{
                          val inrbox=response.body()?.result
                          // null when the response carries no result list
                          val count=inrbox?.let { list ->
                              var total=0
                              list.forEach {
                                  total += it.unreadCounter.toInt()
                              }
                              total
                          }
                          AdvocatePreference.saveStringValue("unreadMessage",(count ?: 0).toString())
                          Log.e("ChatWebCall","Message "+count)
                        }
                    }else{
                        onChatView.onChatErrorMessage("No Recent Chat")
                    }
                }else{
                    onChatView.onChatErrorMessage(response.message())
                }
                // On a response the dialog is hidden after the view has been told, while onFailure
                // hides it first.
                mCustomDailog.hide()
            }

        })
    }
    fun getGroupBoxInbox(onChatView: ChatMessageView , mCustomDailog: LoadingDialog, message: String){
        mCustomDailog.dialogTitle = message
        mCustomDailog.show()
        // Same request pattern as the inbox call but with action=groupList, answered through
        // GroupListModel.
        chatWebApi.getGroupInbox(WebServices.CHAT_URL+"?action=groupList&user_id="+AdvocatePreference.getStringValue("user_id",""),AdvocatePreference.getStringValue("Authorization","")!!).enqueue(object :
            Callback<GroupListModel>{
            override fun onFailure(call: Call<GroupListModel>, t: Throwable) {
                Log.e("adnasd",t.localizedMessage ?: t.toString())
                mCustomDailog.hide()
                onChatView.onChatErrorMessage(t.localizedMessage ?: t.toString())
            }

            override fun onResponse(
                call: Call<GroupListModel>,
                response: Response<GroupListModel>
            ) {
                if (response.code() == 200){
                    if (response.body()?.success!! == "success"){
                        // A "success" reply hands the group result list to the same onChatSuccess
                        // the inbox uses.
                        onChatView.onChatSuccess(response.body()?.result!!)
                    }else{
                        onChatView.onChatErrorMessage("No Group Available")
                    }
                }else{
                    onChatView.onChatErrorMessage(response.message())
                }
                mCustomDailog.hide()
            }

        })
    }

    /**
     * isLoader lets quiet refreshes skip the dialog; the callback is
     * ChatWebCallsGetUserListClosure, which is given the dialog, the handler and the type.
     */
    fun getUserList(type: Int,onIWebResponse: IWebResponse, mCustomDailog: LoadingDialog, isLoader: Boolean, message: String, conversionId: String){
        if (isLoader){
            mCustomDailog.dialogTitle = message
            mCustomDailog.show()
        }
        // role_id is fixed at 3 and conversionId is appended unchanged as conv_id.
        chatWebApi.getUserList(WebServices.CHAT_URL+"?action=userList&user_id="+AdvocatePreference.getStringValue("user_id","")+"&role_id=3&conv_id="+conversionId,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(
            ChatWebCallsGetUserListClosure(mCustomDailog, onIWebResponse, type))
    }
    fun createNewGroup(type: Int,onIWebResponse: IWebResponse, mCustomDailog: LoadingDialog, groupName: String){
        mCustomDailog.dialogTitle = "Create New Group..."
        mCustomDailog.show()
        // groupName is appended unchanged to the query as grp_name.
        chatWebApi.createNewGroup(WebServices.CHAT_URL.toString()+"?action=createGroup&user_id="+AdvocatePreference.getStringValue("user_id","")!!+"&grp_name="+groupName,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(object :
            Callback<CreateGroupModel>{
            override fun onFailure(call: Call<CreateGroupModel>, t: Throwable) {
                mCustomDailog.hide()
                onIWebResponse.onFailureResponse(t.localizedMessage ?: t.toString())
            }

            override fun onResponse(
                call: Call<CreateGroupModel>,
                response: Response<CreateGroupModel>
            ) {
                if (response.code() == 200){
                    // A reply counts as created only when its error is null or empty and its
                    // success string is non-empty; a non-empty error is passed on to the handler
                    // as the failure text.
                    if (response.body()?.error.isNullOrEmpty()){
                        if (response.body()?.success!!.length>0){
                        // Only the body's result, not the whole model, is handed to
                        // onSuccessResponse with the caller's type.
                        onIWebResponse.onSuccessResponse(response.body()?.result!!,type)}else{
                            onIWebResponse.onFailureResponse("Group is not created")
                        }
                    }else{
                        onIWebResponse.onFailureResponse(response.body()?.error!!)
                    }
                }else{
                    onIWebResponse.onFailureResponse(response.message())
                }
                mCustomDailog.hide()
            }

        })
    }
    /**
     * userlist must already be a query fragment of name=value pairs, since it is joined after "&"
     * as is; unlike the other builders, no user_id is added here.
     */
    fun addUsersInGroup(type: Int,onIWebResponse: IWebResponse, mCustomDailog: LoadingDialog, userlist: String){
        mCustomDailog.dialogTitle = "Update Group..."
        mCustomDailog.show()
        chatWebApi.addUserInGroup(WebServices.CHAT_URL+"?action=addUserInGroup&"+userlist,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(object :
            Callback<SuccessModel>{
            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                mCustomDailog.hide()
                onIWebResponse.onFailureResponse(t.localizedMessage ?: t.toString())
            }

            override fun onResponse(
                call: Call<SuccessModel>,
                response: Response<SuccessModel>
            ) {
                if (response.code() == 200){
                    if (response.body()?.error.isNullOrEmpty()){
                        if (response.body()?.success!!.length>0){
                            // The whole SuccessModel body is passed on, and the same error and
                            // success checks as createNewGroup decide the outcome.
                            onIWebResponse.onSuccessResponse(response.body()!!,type)}else{
                            onIWebResponse.onFailureResponse("Group is not created")
                        }
                    }else{
                        onIWebResponse.onFailureResponse(response.body()?.error!!)
                    }
                }else{
                    onIWebResponse.onFailureResponse(response.message())
                }
                mCustomDailog.hide()
            }

        })
    }

    /**
     * The caller supplies the full URL; the reply is handled by
     * ChatWebCallsNewCreationConversionClosure with the dialog, the handler and the type.
     */
    fun newCreationConversion(
        url: String,
        mCustomDialog: LoadingDialog,
        mResponseHandler: IWebResponse,
        type: Int
    ) {
        mCustomDialog.dialogTitle = "Create New Conversion"
        mCustomDialog.show()
        chatWebApi.createNewConversionId(url,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(
            ChatWebCallsNewCreationConversionClosure(mCustomDialog, mResponseHandler, type))
    }

    /**
     * isLoading both shows the dialog and guards each hide, so a silent call never touches the
     * dialog.
     */
    fun getChatMessages(
        url: String,
        mCustomDialog: LoadingDialog,
        isLoading: Boolean,
        type: Int,
        handler: ChatRoomPresenter
    ) {
        if (isLoading){
            mCustomDialog.dialogTitle = "Loading Messages..."
            mCustomDialog.show()
        }
        chatWebApi.getUserMessage(url,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(object :Callback<UserMessageModel>{
            override fun onFailure(call: Call<UserMessageModel>, t: Throwable) {
                if (isLoading)
                mCustomDialog.hide()
                handler.onFailureResponse(t.localizedMessage ?: t.toString())
            }

            override fun onResponse(
                call: Call<UserMessageModel>,
                response: Response<UserMessageModel>
            ) {
                // The dialog is hidden before the status is checked, so it closes whether the
                // reply is a success or an error.
                if (isLoading)
                mCustomDialog.hide()
                // Both 200 and 201 count as success and hand the whole body to the presenter with
                // the type.
                if (response.code() == 200 || response.code() == 201){
                    handler.onSuccessResponse(response.body()!!,type)
                }else{
                    handler.onFailureResponse(response.message())
                }
            }

        })
    }

    /**
     * The image goes as a single multipart part, sent to a caller-given URL along with the
     * Authorization value.
     */
    fun uploadChatImage(
        url: String,
        params: MultipartBody.Part,
        mCustomDialog: LoadingDialog,
        type: Int,
        handler: ChatRoomPresenter
    ) {
        mCustomDialog.dialogTitle = "Uploading Image..."
        mCustomDialog.show()
        // The reply is handled by ChatWebCallsUploadChatImageClosure, which gets the dialog that
        // was just shown along with the presenter and the type.
        chatWebApi.uploadChatImage(url,params,AdvocatePreference.getStringValue("Authorization","")!!).enqueue(
            ChatWebCallsUploadChatImageClosure(mCustomDialog, handler, type))

    }

}
