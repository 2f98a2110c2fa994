/*
 * Supplies one shared refresh icon composable.
 */
package com.briteto.babylog.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description gives accessibility services nothing to read, so the enclosing
 * control supplies any label.
 */
internal val NavigationRefreshIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, null) }
