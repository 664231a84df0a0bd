/*
 * Bridges OkHttp web-socket events to a ChatListener. Text frames pass on only if they parse as a
 * JSON object, binary frames pass unchecked, and a close ends in onDisconnect. After a failure
 * OkHttp reports onError instead of a close.
 */
package com.meldelia.websocket

import android.util.Log
import com.meldelia.interfaces.ChatListener
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject

/**
 * [AdvocateWebSocket] listens to the chat socket ([com.meldelia.web.WebServices.WEBSOCKET_URL]) and hands its
 * events to the [ChatListener]; a text that is no JSON message is reported with [socketType]
 */
class AdvocateWebSocket(private val socketType: Int, private val chatListener: ChatListener) : WebSocketListener() {

    private val tag = AdvocateWebSocket::class.java.simpleName

    override fun onOpen(webSocket: WebSocket, response: Response) {
        chatListener.onConnect()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // The parsed object is discarded; parsing only tests the text, so a JSON array or a
            // bare value is also reported as a chat error.
            JSONObject(text)
        } catch (e: JSONException) {
            Log.e(tag, "Not a JSON message: $text")
            chatListener.onChatError(text, socketType)
            return
        }
        chatListener.onMessage(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        chatListener.onMessage(bytes)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the peer's close so that onClosed follows; 1005 means no status was received and
        // may not be sent in a close frame, so 1000 goes back instead.
        webSocket.close(if (code == 1005) 1000 else code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        chatListener.onDisconnect(code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        chatListener.onError(t)
    }
}
