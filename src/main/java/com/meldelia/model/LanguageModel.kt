/*
 * Wraps a list of SuResLanguage entries as a single immutable value.
 */
package com.meldelia.model

data class LanguageModel(
    val su_res_language: List<SuResLanguage>
)
