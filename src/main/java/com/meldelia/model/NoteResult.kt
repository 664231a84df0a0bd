/*
 * Holds four read-only string fields describing a single note entry.
 */
package com.meldelia.model

data class NoteResult(
    val added_on: String,
    val added_by: String,
    val note_desc: String,
    val role_name: String,
)
