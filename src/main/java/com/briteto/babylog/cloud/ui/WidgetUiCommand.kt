/*
 * Bundles a widget tap action with its request id, user, optional baby and raw ongoing-sleep text.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.widget.WidgetTapAction

data class WidgetUiCommand(
    val requestId: Long,
    val userId: String,
    val babyId: String?,
    val action: WidgetTapAction,
    val ongoingSleepRaw: String? = null,
)
