/*
 * Inside a row, shows a retry label when frozen and a save label otherwise.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SaveOrRetryLabel(
    frozen: Boolean,
) {
    Text(if (frozen) "重试余下项目" else "保存已填写资料")
}
