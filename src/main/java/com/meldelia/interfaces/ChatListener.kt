/*
 * Callbacks for a chat socket: connect, text or ByteString messages, close code and reason, thrown
 * errors and typed chat errors.
 */
package com.meldelia.interfaces

import okio.ByteString

/**
 * Events of the chat socket
 */
interface ChatListener {
    fun onConnect()
    fun onMessage(message: String)
    fun onMessage(data: ByteString)
    fun onDisconnect(code: Int, reason: String)
    fun onError(error: Throwable)
    fun onChatError(errorMessage: String, errorType: Int)
}
