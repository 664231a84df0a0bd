/*
 * Holds a link together with its id and title, all as strings.
 */
package com.meldelia.model

data class LinkItem(
    val link: String,
    val id: String,
    val title: String
)
