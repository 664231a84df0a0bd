/*
 * Wraps a list of NoteResult entries with message and success strings.
 */
package com.meldelia.model

data class NoteModel(
    val message: String,
    val result: List<NoteResult>,
    val success: String
)
