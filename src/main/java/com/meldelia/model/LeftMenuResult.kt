/*
 * Describes one menu entry: label, icon, colours as strings, an ordering position, and integer
 * visibility and dashboard-display values.
 */
package com.meldelia.model

data class LeftMenuResult(
    val bg_color: String,
    val icon: String,
    val key: String,
    val label: String,
    val position: Int,
    val show_on_dashboard: Int,
    val text_color: String,
    val visibility: Int
)
