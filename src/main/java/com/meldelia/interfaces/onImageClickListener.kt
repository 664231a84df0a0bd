package com.meldelia.interfaces

/**
 * Click on an image of the chat
 */
interface onImageClickListener {
    fun onImageClick(imageUrl: String, type: String)
}
