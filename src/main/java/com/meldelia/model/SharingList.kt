/*
 * One share entry: link, permission and name strings plus an Int logo.
 */
package com.meldelia.model

data class SharingList(
    val sharingLink:String,
    val sharingPermission:String,
    val sharingName:String,
    val shareLogo:Int
)
