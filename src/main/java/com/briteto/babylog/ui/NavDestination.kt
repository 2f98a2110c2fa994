/*
 * Pairs a navigation entry's label and icon with a tag string.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDestination(val label: String, val icon: ImageVector, val tag: String)
