/*
 * Button label that reads "保存中…" while saving is true and "确定" otherwise.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TimeEditSaveLabel(private val saving: Boolean) { @Composable operator fun invoke(scope: RowScope) { Text(if (saving) "保存中…" else "确定") } }
