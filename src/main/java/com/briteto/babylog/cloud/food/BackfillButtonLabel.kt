/*
 * Supplies the backfill save button's row content, showing a saving label while busy and the save
 * label otherwise.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BackfillButtonLabel(
    private val busy: Boolean,
) {
    /** Content of the backfill save button. */
    val content: @Composable RowScope.() -> Unit = {
        Text(if (busy) "保存中…" else "保存历史补全")
    }
}
