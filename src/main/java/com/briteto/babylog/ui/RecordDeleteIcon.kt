/*
 * Delete icon for a record, tinted with the theme's secondary text color.
 */
package com.briteto.babylog.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.briteto.babylog.domain.Record

private class RecordDeleteIcon(private val record: Record) {
    /**
     * The accessibility description includes the record kind's title.
     */
    @Composable
    operator fun invoke() = Icon(
        Icons.Rounded.DeleteOutline,
        "删除${record.kind.title}记录",
        tint = BabyLogTheme.colors.secondaryText
    )
}
