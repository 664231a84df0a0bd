/*
 * View callbacks: an untyped list of recent chats, or an error message.
 */
package com.meldelia.ui.chat.recents

interface ChatMessageView {
    fun onChatSuccess(list: List<Any>)
    fun onChatErrorMessage(errorMessage: String)
}
