/*
 * Defines a shared row-scoped composable slot that draws nothing.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val NavigationRowContent: @Composable RowScope.() -> Unit = {
}
