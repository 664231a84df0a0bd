/*
 * Loads the contact list over the network, shows it in a RecyclerView, filters it locally as the
 * search text changes, and opens a chat room when a contact is tapped. Search reads the contacts
 * from WebKeys.chatUserContactList and taps read existing conversations from
 * WebKeys.chatInboxList, both with !!, so a null value in either throws. ChatWebCalls returns the
 * list through onSuccessResponse. UserAndGroupPresenter returns a new conversation id through
 * onConversionId, which reads selectUserDetails, so onUserStartChat must run before that callback.
 */
package com.meldelia.ui.chat.contact

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meldelia.R
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.IWebResponse
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.UserListResult
import com.meldelia.ui.chat.OnUserGroupView
import com.meldelia.ui.chat.OnUserSelection
import com.meldelia.ui.chat.UserAndGroupPresenter
import com.meldelia.ui.chat.UserListAdapter
import com.meldelia.ui.chat.chatrooms.ChatRoomActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.ChatWebCalls
import com.meldelia.web.WebKeys

class ContactListFragment : Fragment(), InternetConnection, IWebResponse, OnUserSelection,
    OnUserGroupView {
    /*
    * Shows the user's contact list.
    * Selecting a user opens the existing conversation with that user in ChatRoomActivity,
    * or asks UserAndGroupPresenter to create a new conversation first and opens it
    * once onConversionId delivers the new conversion id.
     * */


    var isAllowRefresh = 0


    /**
     * Created in onCreateView and shared with the presenter and every getUserList call, so nothing
     * may use it before onCreateView runs.
     */
    lateinit var mCustomDialog: LoadingDialog
    lateinit var mUserAndGroupPresenter: UserAndGroupPresenter
    /**
     * Set on each tap in onUserStartChat and read later by onConversionId for the chat room title;
     * reading it before any tap throws UninitializedPropertyAccessException.
     */
    lateinit var selectUserDetails: UserListResult

    companion object {
        fun newInstance() = ContactListFragment()
    }

    /**
     * Position 1 is the retry code getUserContactList passes to isInternetConnected, so only that
     * retry reloads the contacts; other positions do nothing.
     */
    override fun Retry(pos: Int) {
        if (pos == 1) {
            getUserContactList("Loading...")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.frgment_recent_chat, container, false)
        // activity!! requires the fragment to be attached when the view is built.
        mCustomDialog = LoadingDialog(activity!!)
        mUserAndGroupPresenter = UserAndGroupPresenter(this,mCustomDialog)

        // This first load starts before any layout manager is set; onSuccessResponse sets one when
        // the list arrives.
        getUserContactList("Loading...")


        view.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh).setOnRefreshListener {
            // The swipe spinner is cleared at once, and the loading dialog shows progress with the
            // message passed below.
            view.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh).isRefreshing = false
            getUserContactList("Refreshing Contact Chat...")
        }


        // The create button in this layout is hidden and the search bar shown instead, coloured
        // from the toolbar colours stored in AdvocatePreference; !! throws if a stored value comes
        // back null.
        view.findViewById<ConstraintLayout>(R.id.fab_create_new_chat_or_group).visibility =
            View.GONE
        view.findViewById<RelativeLayout>(R.id.top_search_layout).visibility = View.VISIBLE
        //App Color Code
        ComponentColor.setBackgroundColor(
            view.findViewById<RelativeLayout>(R.id.top_search_layout),
            AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, ""
            )!!
        )

        ComponentColor.setSearchViewTextColor(
            activity!!, view.findViewById(R.id.edt_search), AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, ""
            )!!
        )


        setOnListener(view)


        return view
    }


    private fun setOnListener(viewLayout: View) {
        viewLayout.findViewById<EditText>(R.id.edt_search).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Nothing for Add Implementation
            }

            override fun onTextChanged(chat: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank or whitespace-only text restores the full list.
                if (chat.toString().trim().isEmpty()) {
                    setAdapterUserList(WebKeys.chatUserContactList!!)
                } else {
                    // An edit that neither inserts nor removes characters (count and before both
                    // 0) also restores the full list.
                    if (count >= 1 || before >= 1) {
                        val inboxChatListData = WebKeys.chatUserContactList!!
                        Log.e("UserAndGroupPresenter", "filterUserList: ${inboxChatListData.size}")
                        // Matches the lowercased query as a substring of "firstname lastname
                        // role_name". For example, "na sm" matches Anna Smith with role Admin,
                        // because "anna smith admin" contains it. The query is trimmed only for
                        // the blank check, so a trailing space must match too.
                        val list =WebKeys.chatUserContactList!!.filter { item ->
                            (item.firstname.lowercase() + " " + item.lastname.lowercase() + " " + item.role_name.lowercase()).contains(
                                chat.toString().lowercase()
                            )
                        }
                        // With no match, the list already on screen stays and only a toast
                        // appears.
                        if(list.isEmpty())
                        {
                            Toast.makeText(activity, "No Result found", Toast.LENGTH_LONG).show()
                        }else
                        {
                            setAdapterUserList(list)
                        }

                    } else {
                        setAdapterUserList(WebKeys.chatUserContactList!! )
                    }

                }


            }

            override fun afterTextChanged(s: Editable?) {
                // Nothing for Add Implementation
            }
        })
    }

    /**
     * A new adapter replaces the old one each time. The layout manager comes from
     * onSuccessResponse, so this relies on a list having loaded first.
     */
    private fun setAdapterUserList(chatUserList: List<UserListResult>) {
        requireView().findViewById<RecyclerView>(R.id.rv_chat_inbox_list).adapter =
            (UserListAdapter(chatUserList, this))
    }

    private fun getUserContactList(message:String) {
        // When isInternetConnected returns false, no request is made.
        if (AppConstants.isInternetConnected(
                activity!!,
                this,
                activity!!.findViewById(android.R.id.content),
                1
            )
        ) {
           // The result comes back through onSuccessResponse, which ignores its type argument.
           ChatWebCalls().getUserList(1,this, mCustomDialog, true, message, "0")
        }
    }

    override fun onResume() {
        super.onResume()
        if (isAllowRefresh == 1) {
            getUserContactList("Updating Contact Chat...")
        }
    }

    override fun onSuccessResponse(body: Any, type: Int) {
        // A response can arrive after the view is gone; returning here keeps requireView from
        // throwing.
        if (view == null) return
        // Unchecked cast: the body must be a List<UserListResult>, or the adapter fails when it
        // reads the elements.
        val userList = body as List<UserListResult>
        requireView().findViewById<RecyclerView>(R.id.rv_chat_inbox_list).layoutManager =
            LinearLayoutManager(activity!!)


        requireView().findViewById<RecyclerView>(R.id.rv_chat_inbox_list).adapter =
            (UserListAdapter(userList, this))

    }

    override fun onUserStartChat(user: UserListResult) {
        Log.e("ContactListFragment: ",user.firstname)
        selectUserDetails = user


        Log.e("ContactListFragment: ","is ChatInboxList Size ${WebKeys.chatInboxList!!.size}")

        // With no existing conversations, a new one is always requested.
        if (WebKeys.chatInboxList!!.isEmpty()) {
            createNewConversion(user)

        } else {
            //Conversion List is not empty
            //Check User is Exist in Conversion or not
            if (WebKeys.chatInboxList!!.isNotEmpty()){
                //Check User is Exist in Conversion or not
                Log.e("NewUserActivity: ","User Name: ${user.firstname}")
                // single below throws if more than one conversation has this user id, so the inbox
                // is expected to hold at most one conversation per user.
                if (WebKeys.chatInboxList?.any { it.userId == user.user_id  }!!) {
                    //User id Exist , we go to chat room activity with same conversion id
                    val singleUser =
                        WebKeys.chatInboxList?.single { it.userId == user.user_id }



                    // Uses the same extras as onConversionId so ChatRoomActivity receives
                    // identical keys either way; FLAG_ACTIVITY_CLEAR_TOP reuses an open
                    // ChatRoomActivity rather than stacking another.
                    startActivity(
                        Intent(
                            activity,
                            ChatRoomActivity::class.java
                        ).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ).putExtra("userName", user.firstname + " " + user.lastname)
                            .putExtra(
                                "conversionId",
                                singleUser!!.c_id
                            ).putExtra(
                                "chatType",
                                2
                            )
                    )

                } else {
                    createNewConversion(user)
                }

            }else{
               createNewConversion(user)
            }

        }
    }

    /**
     * The presenter replies through onConversionId, which opens the chat room.
     */
    private fun createNewConversion(user: UserListResult) {
        Log.e("ContactListFragment:","New Conversion Creation")
        //Conversion List is not exist , so we send model and new conversion id
        //We don't have User Id in ConversionID List
        mUserAndGroupPresenter.createNewConversionId(user)
    }


    /**
     * The presenter's other view callbacks need no action on this screen.
     */
    override fun onUserList(userList: List<UserListResult>) {}

    override fun onUserSelected(user: UserListResult, position: Int) {}

    override fun onGroupList() {}

    /**
     * Ignores anything that is not a list, and drops elements that are not UserListResult before
     * showing the rest.
     */
    override fun onUserFilter(filterList: Any) {
        if (filterList is List<*>){
            val inboxList = filterList.filterIsInstance<UserListResult>()
            setAdapterUserList(inboxList)
        }

    }

    override fun onHideCreateGroupView() {}


    /**
     * The title comes from the most recently tapped contact, so a tap on another contact before
     * this arrives would label the room with that contact's name.
     */
    override fun onConversionId(conversion_id: String) {
        //ChatRoomActivity
        Log.e("ContactListFragment:","Id: $conversion_id")

        startActivity(
            Intent(
                activity,
                ChatRoomActivity::class.java
            ).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            ).putExtra("userName", selectUserDetails.firstname + " " + selectUserDetails.lastname)
                .putExtra(
                    "conversionId",
                    conversion_id
                ).putExtra(
                    "chatType",
                    2
                )
        )
    }

    override fun onErrorMessage(errorMessage: String) {

    }

    override fun onFailureResponse(errorMessage: String) {

    }
}
