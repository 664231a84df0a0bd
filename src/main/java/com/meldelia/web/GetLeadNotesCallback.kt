package com.meldelia.web

import com.meldelia.interfaces.IWebResponse
import com.meldelia.model.NoteModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * [GetLeadNotesCallback] hands the response of [WebApi.leadNotes] to its presenter
 */
class GetLeadNotesCallback(private val webResponse: IWebResponse, private val type: Int) : Callback<NoteModel> {

    override fun onFailure(call: Call<NoteModel>, t: Throwable) {
        webResponse.onFailureResponse(t.localizedMessage ?: t.toString())
    }

    override fun onResponse(call: Call<NoteModel>, response: Response<NoteModel>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            webResponse.onSuccessResponse(body, type)
        } else {
            webResponse.onFailureResponse(response.message())
        }
    }
}
