/*
 * View callbacks for a chat room: loaded messages, an error message and an uploaded image's URL.
 */
package com.meldelia.ui.chat.chatrooms

import com.meldelia.model.UserMessageList

interface ChatRoomViewController {
    fun onChatMessage(list: ArrayList<UserMessageList>)
    fun onChatErrorMessage(errorMessage: String)
    fun onImageUploadSuccessfully(imageUrl: String)
}
