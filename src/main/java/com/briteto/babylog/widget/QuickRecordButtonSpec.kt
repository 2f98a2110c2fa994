/*
 * Describes one widget button; tagSuffix defaults to the tap action's wire value.
 */
package com.briteto.babylog.widget

internal data class QuickRecordButtonSpec(
    val label: String,
    val action: WidgetTapAction,
    val primary: Boolean = true,
    val tagSuffix: String = action.wire
)
