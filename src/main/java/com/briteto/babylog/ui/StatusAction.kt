/*
 * Holds one tappable action's label, click callback, optional tag and enabled flag.
 */
package com.briteto.babylog.ui

data class StatusAction(
    val label: String,
    val onClick: () -> Unit,
    val tag: String? = null,
    val enabled: Boolean = true
)
