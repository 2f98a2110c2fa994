/*
 * Gives composables one Haptics per hosting view, rebuilt only when the current view changes.
 */
@file:JvmName("HapticsKt")

package com.briteto.babylog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}
