/*
 * Sets the activity's screen content: a full-size surface holding the workspace root, with system
 * bars styled from the theme.
 */
package com.briteto.babylog

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb

@Composable
fun MainActivity.MainActivityOnCreateContent(
    dark: Boolean,
    activity: MainActivity
) {
    val background = MaterialTheme.colorScheme.background.toArgb()
    // Keying the effect on both values reapplies the system bars whenever dark mode or the theme's
    // background colour changes.
    LaunchedEffect(dark, background) {
        activity.applySystemBars(dark, background)
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        activity.WorkspaceRoot()
    }
}
