/*
 * Supplies one shared back-arrow icon composable for navigation buttons.
 */
package com.briteto.babylog.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Auto-mirrored, so the arrow flips in right-to-left layouts.
 */
internal val NavigationBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
