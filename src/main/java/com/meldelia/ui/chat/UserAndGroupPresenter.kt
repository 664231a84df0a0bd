/*
 * Runs the chat screen's user-list, group and one-to-one conversation requests and passes their
 * results to an OnUserGroupView. Each public method starts a ChatWebCalls request with this
 * presenter as the IWebResponse and a fixed type number, and onSuccessResponse branches on that
 * same number. The fetched user list is kept in WebKeys.chatUserList, which filterUserList later
 * searches, so a user list must have arrived before filtering. A created group's id is stored in
 * WebKeys.conversion_id, and every failure message goes straight to onErrorMessage.
 */
package com.meldelia.ui.chat

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.CreateGroupResult
import com.meldelia.model.NewConversionModel
import com.meldelia.model.UserListResult
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.ChatWebCalls
import com.meldelia.web.WebApi
import com.meldelia.web.WebKeys
import com.meldelia.web.WebRetroFitHelper
import com.meldelia.web.WebServices
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.json.JSONObject

class UserAndGroupPresenter(
    val onUserGroupView: OnUserGroupView,
    val mCustomDialog: LoadingDialog
) : IWebResponse {

    val webApi: WebApi =
        WebRetroFitHelper.getRetrofitChatInstance().create(WebApi::class.java)


    // type: 1 = user list, 2 = group created, 3 = users added to group, 4 = conversation created
    override fun onSuccessResponse(body: Any, type: Int) {
        when (type) {
            1 -> {
                // Bodies that are not lists are ignored, and elements that are not UserListResult
                // are dropped, so the view only receives typed users.
                if (body is List<*>) {
                    val userList = ArrayList<UserListResult>()
                    for (obj in body.iterator()) {

                        if (obj is UserListResult) {
                            userList.add(obj)
                        }
                    }
                    WebKeys.chatUserList = userList
                    Log.e("UserAndGroupPresenter", "onSuccessResponse: ${WebKeys.chatUserList!!.size}")
                    onUserGroupView.onUserList(userList)
                }
            }
            2 -> {
                // The cast expects a CreateGroupResult body; its id is stored globally as a string
                // before the create-group view is hidden.
                WebKeys.conversion_id = (body as CreateGroupResult).c_id.toString()
                onUserGroupView.onHideCreateGroupView()
            }
            3 -> {
                onUserGroupView.onGroupList()
            }
            4 -> {

                // The body is serialised back to JSON so an "error" key can be checked; if present
                // its text goes to the view, otherwise result.conv_id is passed on as a string.
                val js = JSONObject(Gson().toJson(body))

                if (js.has("error")) {

                    val string = js.getString("error")
                    onUserGroupView.onErrorMessage(string)

                } else {

                    val newConversionModel =
                        Gson().fromJson(body.toString(), NewConversionModel::class.java)
                    onUserGroupView.onConversionId(newConversionModel.result.conv_id.toString())
                }

            }
        }
    }

    override fun onFailureResponse(errorMessage: String) {
        onUserGroupView.onErrorMessage(errorMessage)
    }


    fun getUserList(conversionId: String, isLoader: Boolean) {

        ChatWebCalls().getUserList(1, this, mCustomDialog, isLoader, "Get User List...", conversionId)
    }

    fun filterUserList(searchString: String) {

        // Expects WebKeys.chatUserList to have been filled by a type 1 response; while it is still
        // null the !! throws.
        Log.e("UserAndGroupPresenter", "filterUserList: ${WebKeys.chatUserList!!.size}")
        // Matches case-insensitively against first name, last name and role joined by spaces, e.g.
        // Ann, Lee, Admin gives "ann lee admin", which contains the search "Lee A".
        val list = WebKeys.chatUserList!!.filter {
            "${it.firstname.lowercase()} ${it.lastname.lowercase()} ${it.role_name.lowercase()}"
                .contains(searchString.lowercase())
        }
        // An empty match is sent as an error message instead of an empty list.
        if (list.isEmpty()) {
            onUserGroupView.onErrorMessage("User is not available")
        } else {
            onUserGroupView.onUserFilter(list)
        }
    }

    fun newGroupCreation(editText: TextInputEditText, til_group_create: TextInputLayout) {

        // Whitespace-only names count as empty, so "   " marks the field red; a valid name resets
        // the field's colour and hint and is sent trimmed.
        if (editText.text!!.trim().toString().isEmpty()) {
            ComponentColor.setErrorMessages(
                editText, til_group_create,
                "Enter Group Name", "#ff0000"
            )
        } else {
            ComponentColor.setDefaultColor(editText, til_group_create, "Group Name")

            ChatWebCalls().createNewGroup(
                2, this, mCustomDialog,
                editText.text.toString().trim()
            )
        }
    }

    fun addUserIdIntoGroup(params: String) {

        ChatWebCalls().addUsersInGroup(
            3, this, mCustomDialog,
            params
        )
    }

    fun createNewConversionId(user: UserListResult) {


        // The logged-in user's id comes from preferences, defaulting to an empty string, and the
        // chosen user's id is appended as user_id.
        val user_new_conv_url =
            WebServices.CHAT_URL + "?action=createUserConv&log_user_id=" +
                    AdvocatePreference.getStringValue(
                "user_id",
                ""
            ) + "&user_id=" + user.user_id

        ChatWebCalls().newCreationConversion(user_new_conv_url, mCustomDialog, this, 4)

    }

}
