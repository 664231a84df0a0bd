package com.meldelia.web

import android.util.Log
import com.meldelia.constants.AdvocatePreference
import com.meldelia.model.ChatInboxListModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetMessageInboxCallback] handles response of [WebApi.getMessageInbox]: saves the count of unread chat messages
 */
class GetMessageInboxCallback : Callback<ChatInboxListModel> {

    override fun onFailure(call: Call<ChatInboxListModel>, t: Throwable) {
        Log.e("GetMessageInbox", t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<ChatInboxListModel>, response: Response<ChatInboxListModel>) {
        if (response.code() == 200 && response.body()?.success == "success") {
            var count = 0
            response.body()?.result?.forEach {
                count += it.unreadCounter.toInt()
            }
            AdvocatePreference.saveStringValue("unreadMessage", count.toString())
        } else {
            Log.e("GetMessageInbox", response.message())
        }
    }
}
