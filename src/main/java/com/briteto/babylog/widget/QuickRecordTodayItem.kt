/*
 * Holds one today entry as an id, a label and a display value.
 */
package com.briteto.babylog.widget

internal data class QuickRecordTodayItem(
    val id: String,
    val label: String,
    val value: String
)
