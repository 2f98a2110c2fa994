/*
 * Row-scoped composable that shows the given name as plain text.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.NamedTextLabel(name: String) {
    Text(name)
}
