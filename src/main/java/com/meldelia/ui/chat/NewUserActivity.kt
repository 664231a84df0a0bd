/*
 * Lists users either to open a one-to-one chat or to build or edit a group conversation, with
 * UserAndGroupPresenter doing the loading and answering back through the OnUserGroupView and
 * OnUserSelection callbacks. init creates the presenter, loads the two slide animations in
 * applyScreenTheme before setListeners attaches listeners to them, and then requests the user
 * list. That list comes back through onUserList or onUserFilter into setAdapterUserList. Ticked
 * user ids build up in idsList, which decides whether the add button shows and forms the add-users
 * request. Chats open in ChatRoomActivity with chatType 2 for a direct chat and 1 for a group.
 */
package com.meldelia.ui.chat

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.model.UserListResult
import com.meldelia.ui.chat.chatrooms.ChatRoomActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys
import kotlinx.android.synthetic.main.activity_new_user.*

class NewUserActivity : BaseActivity(), OnUserGroupView , OnUserSelection{

    // Both animations are lateinit and are assigned in applyScreenTheme, so that must run before
    // setListeners reads them.
    lateinit var slideUpAnimation: Animation
    lateinit var slideDownAnimation: Animation
    lateinit var mUserAndGroupPresenter: UserAndGroupPresenter
    // Holds the ids of ticked users. onUserSelected adds or removes ids, and setAdapterUserList
    // preloads ids already selected when an existing group is edited.
    var idsList: ArrayList<String> = arrayListOf()
    // Set in onUserStartChat and read in onConversionId, so a conversion id arriving before any
    // user was tapped would throw UninitializedPropertyAccessException.
    lateinit var selectUserDetails: UserListResult
    override fun getLayout(): Int {
        return R.layout.activity_new_user
    }

    // is_selected equal to 1 means the user was just ticked; any other value removes one
    // occurrence of the id.
    override fun onUserSelected(user: UserListResult, position: Int) {
        if(user.is_selected==1){
            idsList.add(user.user_id);
        }else{
            idsList.remove(user.user_id);
        }
        addRemoveButton()
    }

    // The add button shows only while at least one id is held.
    private fun addRemoveButton() {
        if(idsList.isEmpty()){
            btn_add_group_users.visibility = View.GONE;
        }else{
            btn_add_group_users.visibility = View.VISIBLE;
        }
    }

    // Reuses an existing inbox conversation when an entry's user_id matches; otherwise the
    // presenter is asked for a new id, which arrives in onConversionId. A null chatInboxList
    // throws at the first !!.
    override fun onUserStartChat(user: UserListResult) {
        selectUserDetails = user;
        if(WebKeys.chatInboxList!!.isEmpty()){
            createNewConversion(user)
        }else if(WebKeys.chatInboxList!!.isNotEmpty()){
            Log.e("NewUserActivity: ", "User Name: " +user.firstname)
            val isUserExists = WebKeys.chatInboxList?.any { it.user_id == user.user_id }!!
            if(isUserExists==true){
                // This lookup matches on userId rather than user_id, and single throws unless
                // exactly one entry matches.
                val getConversionID = WebKeys.chatInboxList?.single { it.userId == user.user_id }
                // FLAG_ACTIVITY_CLEAR_TOP means that, when a ChatRoomActivity is already on the
                // back stack, the activities above it are cleared.
                val bundle = Intent(this,ChatRoomActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userName",user.firstname +" "+ user.lastname)
                startActivity(bundle.putExtra("conversionId",getConversionID!!.c_id).putExtra("chatType",2))
            }else{
                createNewConversion(user)
            }
        }else{
            createNewConversion(user)
        }
    }

    private fun createNewConversion(user: UserListResult) {
        mUserAndGroupPresenter.createNewConversionId(user)
    }

    // Puts the typed group name in the header, then starts the slide-up whose end listener hides
    // the form and slides the search bar in.
    override fun onHideCreateGroupView() {
        Log.e("NewUserActivity: ", "New Group Created")
        nl_new_user.findViewById<TextView>(R.id.textTitle).text = ed_create_group_name.text.toString()
        cl_group_name_create.startAnimation(slideUpAnimation)
    }

    // Builds the chat title from the user stored by onUserStartChat.
    override fun onConversionId(conversion_id: String) {
        val bundle = Intent(this,ChatRoomActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("userName",selectUserDetails.firstname +" " +selectUserDetails.lastname)
            .putExtra("conversionId",conversion_id)
            .putExtra("chatType",2)
        startActivity(bundle)
    }

    override fun onUserList(userList: List<UserListResult>) {
        setAdapterUserList(userList)
    }

    override fun onGroupList() {
        // Falls back to WebKeys.groupNameShow when the field is blank, for example when an
        // existing group is edited and the name form never appeared.
        val groupName = if (ed_create_group_name.text.toString().trim().isEmpty()){
            WebKeys.groupNameShow
        }else{
            ed_create_group_name.text.toString().trim();
        }
        Log.e("NewUserActivity", "Group Name "+groupName)
        val bundle = Intent(this,ChatRoomActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("userName",groupName)
            .putExtra("conversionId",WebKeys.conversion_id)
            .putExtra("chatType",1)
        startActivity(bundle)
        // Closes this screen so that Back from the group chat does not return to user selection.
        finish()
    }

    override fun onErrorMessage(errorMessage: String) {
        // Hides the list so that only the error layout shows.
        rv_contact_list.visibility = View.GONE;
        AppConstants.setErrorLayoutVisible(nl_error_message,errorMessage)
    }

    override fun onUserFilter(filterList: Any) {
        // A value that is not a List is ignored, and list elements that are not UserListResult are
        // dropped.
        if(filterList is List<*>){
            val filterData = filterList.filterIsInstance<UserListResult>()
            setAdapterUserList(filterData)
        }
    }

    override fun init() {
        mUserAndGroupPresenter = UserAndGroupPresenter(this, mCustomDialog)
        applyScreenTheme()
        setListeners()
        rv_contact_list.layoutManager = LinearLayoutManager(this)
        // Create-group mode needs both isGroupView and a conversionId of exactly "0". A missing
        // extra gives null, which leads to the contact layout.
        if(intent.getBooleanExtra("isGroupView",false) && intent.getStringExtra("conversionId")=="0"){
            nl_new_user.findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName("scr_title_create_new_group", mCompanyCode, "Create Group")
            cl_group_name_create.visibility = View.VISIBLE;
            top_search_layout.visibility = View.GONE;
            rv_contact_list.visibility = View.GONE;
        }else{
            nl_new_user.findViewById<TextView>(R.id.textTitle).text = DBHelper.getTitleName("scr_title_contacts", mCompanyCode, "Contact")
            cl_group_name_create.visibility = View.GONE;
            top_search_layout.visibility = View.VISIBLE;
            rv_contact_list.visibility = View.VISIBLE;
        }
        // "0" becomes an empty string. A missing conversionId extra throws here because of !!.
        val getConversionID  = if(intent.getStringExtra("conversionId")=="0") "" else intent.getStringExtra("conversionId")!!
        mUserAndGroupPresenter.getUserList(getConversionID,true)
    }

    private fun setListeners() {
        btn_create_group_name.setOnClickListener {
            // Any non-empty name is accepted, including one made only of spaces. An empty field
            // shows an error instead.
            if(ed_create_group_name.text.toString().length>0){
                cl_group_name_create.startAnimation(slideUpAnimation)
                ComponentColor.setDefaultColor(ed_create_group_name,til_create_new_group,"Group Name")
                mUserAndGroupPresenter.newGroupCreation(ed_create_group_name,til_create_new_group)
            }else{
                ComponentColor.setErrorMessages(ed_create_group_name, til_create_new_group, "Enter Group Name","#ff0000")
            }
        }

        nl_new_user.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }

        // Refreshing only stops the spinner; no reload is requested.
        srl_contact_list.setOnRefreshListener {
            srl_contact_list.isRefreshing = false

        }

        slideUpAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The listener removes itself, so the chain of hiding the form and sliding in the
                // search bar runs only once.
                slideUpAnimation.setAnimationListener(null)
                Log.e("NewUserActivity", "Create Group View")
                cl_group_name_create.visibility = View.GONE;
                cl_group_name_create.clearAnimation();
                top_search_layout.startAnimation(slideDownAnimation)
                top_search_layout.visibility = View.VISIBLE
            }
        })
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                slideDownAnimation.setAnimationListener(null)
                Log.e("NewUserActivity", "Search View")
                top_search_layout.visibility = View.VISIBLE;
                rv_contact_list.visibility = View.VISIBLE;
                top_search_layout.clearAnimation();
            }
        })

        edt_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(chat: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank query restores the full WebKeys.chatUserList. Any other text goes
                // untrimmed to the presenter, and its result comes back through onUserFilter.
                if(chat.toString().trim().isEmpty()){
                    setAdapterUserList(WebKeys.chatUserList!!)
                }else if(chat.toString().trim().isNotEmpty()){
                    mUserAndGroupPresenter.filterUserList(chat.toString())
                }else{
                    setAdapterUserList(WebKeys.chatUserList!!)
                }
            }
        })

        btn_add_group_users.setOnClickListener {
            if(idsList.isEmpty()){
                showToast("Please select at least one user!!");
            }else{
                // joinToString separates ids with ", ". For ids 5 and 9, current user 3 and
                // conversion 12, the request is "user_id=5, 9,3&c_id=12".
                var chatList =idsList.joinToString().trim();
                val getUserID = AdvocatePreference.getStringValue("user_id","")
                // Selected users plus the current user, for the conversation being edited
                val bundle = "user_id=$chatList,${getUserID!!}&c_id=${WebKeys.conversion_id}"
                mUserAndGroupPresenter.addUserIdIntoGroup(bundle)
            }
        }

    }

    // Also loads the slide animations with a repeat count of 0, so each plays once.
    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(nl_new_user, 1, this, iv_new_user_main)
        nl_new_user.findViewById<TextView>(R.id.textRight).visibility = View.GONE
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up)
        slideUpAnimation.repeatCount = 0;
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down)
        slideDownAnimation.repeatCount = 0;
        // Colours come from stored design preferences, and !! throws if getStringValue returns
        // null.
        ComponentColor.setBackgroundColor(top_search_layout, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key, "")!!)
        ComponentColor.setSearchViewTextColor(this,edt_search, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, "")!!)
        ComponentColor.setInputTextLayoutAndInputEditLayout(ed_create_group_name,til_create_new_group)
        ComponentColor.setButtonBorderDrawable(btn_create_group_name)
        ComponentColor.setTextColor(btn_create_group_name, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        ComponentColor.setButtonBorderDrawable(btn_add_group_users)
        ComponentColor.setTextColor(btn_add_group_users, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
    }

    // Builds a new adapter on every call, and every call hides the error layout.
    private fun setAdapterUserList(list: List<UserListResult>) {
        nl_error_message.visibility = View.GONE
        if(!intent.getBooleanExtra("isGroupView",false)){
            rv_contact_list.visibility = View.VISIBLE;
            rv_contact_list.adapter = UserListAdapter(list,this)
        }else{
            // In group mode the list appears only when the search bar is visible, so it stays
            // hidden while the name form is shown.
            if(top_search_layout.visibility == View.VISIBLE){
                rv_contact_list.visibility = View.VISIBLE;
            }
            rv_contact_list.adapter = UserListAdapter(list,this,true)
            // When an existing group is edited, users already marked selected are merged into
            // idsList without duplicates. WebKeys.conversion_id is set for the later
            // addUserIdIntoGroup request.
            if(intent.getStringExtra("conversionId")!="0"){
                for (i in list){
                    if(i.is_selected==1 && !idsList.contains(i.user_id)){
                        idsList.add(i.user_id)
                    }
                }
                WebKeys.conversion_id = intent.getStringExtra("conversionId")!!
                addRemoveButton()
            }
        }
    }

}
