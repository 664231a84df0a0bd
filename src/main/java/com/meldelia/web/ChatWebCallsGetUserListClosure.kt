/*
 * Acts as the Retrofit callback for the user list request: each outcome hides the loading dialog
 * and reports to the IWebResponse listener, with successes tagged by the type given at
 * construction.
 */
package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.UserListModel
import com.meldelia.model.UserListResult
import com.meldelia.utils.LoadingDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [ChatWebCallsGetUserListClosure] handles response of [WebApi.getUserList]
 */
class ChatWebCallsGetUserListClosure(private val loadingDialog: LoadingDialog, private val webResponse: IWebResponse, private val type: Int) : Callback<UserListModel> {

    override fun onFailure(call: Call<UserListModel>, t: Throwable) {
        loadingDialog.hide()
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<UserListModel>, response: Response<UserListModel>) {
       if (response.code() == 200) {
           // A 200 status is not enough on its own; the body's success field must also equal
           // "success", otherwise the listener receives the fixed "No User Available" message.
           if(response.body()?.success!! == "success"){
               val arrayList = response.body()?.result!! as ArrayList<UserListResult>
               // The list is handed to WebKeys before the listener is notified.
               WebKeys.setChatUserContactList(arrayList)
               webResponse.onSuccessResponse(response.body()?.result!!, type)}
           else{
               webResponse.onFailureResponse("No User Available")
           }
        } else {
            webResponse.onFailureResponse(response.message())
        }
        // Unlike onFailure, the dialog is hidden here only after the listener has run.
        loadingDialog.hide()
    }
}
