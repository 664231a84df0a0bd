/*
 * Loads chat groups through ChatWebCalls and lists them in a RecyclerView, with pull-to-refresh, a
 * reload on resume and a button that opens NewUserActivity in group mode. Every load goes through
 * getInboxList, which checks connectivity first and passes this fragment as the callback, so
 * results come back to onChatSuccess or onChatErrorMessage. mCustomDailog must be set in
 * onCreateView before any load, because getInboxList hands it to the web call.
 */
package com.meldelia.ui.chat.groups

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.GroupList
import com.meldelia.ui.chat.NewUserActivity
import com.meldelia.ui.chat.recents.ChatMessageView
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.ChatWebCalls

class GroupListFragment : Fragment(), InternetConnection, ChatMessageView {
    // Set to 1 once a list has arrived, so the list reloads on resume
    var isAllowGroupRefresh = 0
    lateinit var mCustomDailog: LoadingDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.frgment_recent_chat, container, false)
        // Created before getInboxList runs two lines below; swapping the order would read the
        // lateinit field unset and throw.
        mCustomDailog = LoadingDialog(activity!!)
        Log.e("Group List Activity: ", "Fragment Call")
        getInboxList("Loading...")
        root.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh).setOnRefreshListener {
            // The swipe spinner stops at once; the reload is given the loading dialog and its own
            // message instead.
            root.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh).isRefreshing = false
            getInboxList("Refreshing Group List...")
        }
        root.findViewById<TextView>(R.id.tv_add_icon_group).text =
            context!!.resources.getText(R.string.fa_icon_group)
        root.findViewById<TextView>(R.id.tv_add_icon_group).typeface = AdvocateApp.fontAwesome
        root.findViewById<ConstraintLayout>(R.id.fab_create_new_chat_or_group).setOnClickListener {
            activity!!.startActivity(
                Intent(activity!!, NewUserActivity::class.java)
                    .putExtra("isGroupView", true).putExtra("conversionId", "0")
            )
        }
        return root
    }

    override fun onChatSuccess(list: List<Any>) {
        // Keeps only GroupList items from the untyped list, so [GroupList, String] yields a
        // one-item list.
        val groupList = ArrayList<GroupList>()
        for (chat in list) {
            if (chat is GroupList) {
                groupList.add(chat)
            }
        }
        // Set before the view check, so a response that arrives after the view is gone still
        // enables the reload in onResume.
        isAllowGroupRefresh = 1
        if (view == null) return
        // On an empty result the adapter is left as it was, so an earlier list stays on screen.
        if (!groupList.isNullOrEmpty()) {
            view!!.findViewById<RecyclerView>(R.id.rv_chat_inbox_list).layoutManager =
                LinearLayoutManager(activity!!)
            view!!.findViewById<RecyclerView>(R.id.rv_chat_inbox_list).adapter =
                GroupListAdapter(groupList)
        }
    }

    override fun onChatErrorMessage(errorMessage: String) {
        Toast.makeText(activity!!, errorMessage, Toast.LENGTH_LONG).show()
    }

    override fun Retry(pos: Int) {
        // 1 matches the code that getInboxList passes to isInternetConnected.
        if (pos == 1) {
            getInboxList("Loading...")
        }
    }

    private fun getInboxList(message: String) {
        if (AppConstants.isInternetConnected(
                activity!!,
                this,
                activity!!.findViewById(android.R.id.content),
                1
            )
        )
            // Without a connection no call is made.
            ChatWebCalls().getGroupBoxInbox(this, mCustomDailog, message)
    }

    override fun onResume() {
        super.onResume()
        // Skips until the first list arrives, so the load started in onCreateView is not repeated.
        if (isAllowGroupRefresh == 1)
            getInboxList("Updating Group List...")
    }

    companion object {
        fun newInstance(): GroupListFragment {
            return GroupListFragment()
        }
    }
}
