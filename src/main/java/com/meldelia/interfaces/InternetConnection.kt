package com.meldelia.interfaces

/**
 * Retry of the request [pos] once the internet connection is back
 */
interface InternetConnection {
    fun Retry(pos: Int)
}
