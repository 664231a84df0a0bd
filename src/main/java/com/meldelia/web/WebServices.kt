package com.meldelia.web

import java.net.URI

/**
 * [WebServices] holds the server addresses. The server base is the system property `meldelia.server`
 * (default http://localhost:8089/), the SMS verification base the system property `meldelia.sms`.
 */
object WebServices {

    private val SERVER: String = System.getProperty("meldelia.server", "http://localhost:8089/")!!
        .let { if (it.endsWith("/")) it else "$it/" }

    // Base of the app's web services
    val BASE_URL = SERVER + "api/"

    // Base of the chat module and its service address (used with ?action=...)
    val BASE_URL_CHAT = SERVER + "chat/"
    val CHAT_URL = BASE_URL_CHAT + "chat"

    // Chat socket on the same host and port
    val WEBSOCKET_URL = URI(SERVER).let { (if (it.scheme.equals("https", ignoreCase = true)) "wss://" else "ws://") + it.host + (if (it.port != -1) ":" + it.port else "") + "/socket" }

    // Pages shown in the web views
    val PRIVACY_POLICY = SERVER + "privacy-policy"
    val LOAD_TIER_PAGE = SERVER + "tier-page"

    // Base of the SMS verification service (start? / check?)
    val SMS_BASE_URL: String = System.getProperty("meldelia.sms", SERVER + "sms/")!!
        .let { if (it.endsWith("/")) it else "$it/" }
}
