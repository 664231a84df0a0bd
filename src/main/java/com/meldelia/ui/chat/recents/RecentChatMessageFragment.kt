package com.meldelia.ui.chat.recents

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.ChatInboxList
import com.meldelia.ui.chat.NewUserActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.LoadingDialog
import com.meldelia.web.ChatWebCalls
import com.meldelia.web.WebKeys

class RecentChatMessageFragment : Fragment(), InternetConnection, ChatMessageView {


    /**
     * A custom Progress dialog for showing Progress
     */
    lateinit var mCustomDailog: LoadingDialog

    private var allowRefresh = 0


    override fun onChatSuccess(list: List<Any>) {
        val chatInboxList = ArrayList<ChatInboxList>()
        for (`object` in list) {
            if (`object` is ChatInboxList) {
                chatInboxList.add(`object`)
            }
        }
        allowRefresh = 1

        if (chatInboxList.isNotEmpty()) {
            WebKeys.chatInboxList!!.clear()
            WebKeys.chatInboxList = chatInboxList
            Log.e("RecentChatMessage", "ChatInbox " + WebKeys.chatInboxList!!.size)
            if (view == null) return
            requireView().findViewById<RecyclerView>(R.id.rv_chat_inbox_list).layoutManager =
                LinearLayoutManager(requireActivity())
            requireView().findViewById<RecyclerView>(R.id.rv_chat_inbox_list)
                .adapter = RecentChatAdapter(chatInboxList)
        }
    }


    override fun onChatErrorMessage(errorMessage: String) {
        Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(): RecentChatMessageFragment {
            return RecentChatMessageFragment()
        }


    }


    override fun Retry(pos: Int) {
        if (pos == 1) {
            getInboxList("Loading...")
        }
    }


    fun isAllowRefresh(): Int {
        return allowRefresh
    }

    fun setAllowRefresh(allowRefresh: Int) {
        this.allowRefresh = allowRefresh
    }




    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.frgment_recent_chat, container, false)
        mCustomDailog = LoadingDialog(requireActivity())

        getInboxList("Loading...")


        view.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh)
            .setOnRefreshListener {
                view.findViewById<SwipeRefreshLayout>(R.id.srl_chat_refresh).isRefreshing =
                    (false)
                getInboxList("Refreshing Recent Chat...")
            }

        view.findViewById<ConstraintLayout>(R.id.fab_create_new_chat_or_group).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_add_icon_group).text = requireContext().resources.getText(R.string.fa_icon_add_referral)
        view.findViewById<TextView>(R.id.tv_add_icon_group).typeface = AdvocateApp.fontAwesome
        view.findViewById<ConstraintLayout>(R.id.fab_create_new_chat_or_group).setOnClickListener {
            requireActivity().startActivity(
                Intent(
                    requireActivity(), NewUserActivity::class.java
                ).putExtra("isGroupView", false).putExtra("conversionId", "0")
            )
        }



        return view
    }

    private fun getInboxList(message : String) {

        if (AppConstants.isInternetConnected(
                requireActivity(), this,
                requireActivity().findViewById(android.R.id.content), 1
            )
        ) {
            val chatNetworkCall = ChatWebCalls()
            chatNetworkCall.getMessageInbox(1, this, mCustomDailog,message)
        }

    }


    override fun onResume() {
        super.onResume()
        if(allowRefresh == 1)
            getInboxList("Updating Recent Chat...")
    }


}
