/*
 * Holds a nine-string record whose link alone stays mutable after construction.
 */
package com.meldelia.model

data class MonRatlinkData(
    val categorie: String,
    val cid: String,
    val id: String,
    val is_deleted: String,
    var link: String,
    val logo: String,
    val logo_id: String,
    val rlogo: String,
    val title: String
)
