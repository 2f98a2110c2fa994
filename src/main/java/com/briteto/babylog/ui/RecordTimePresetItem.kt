/*
 * Draws one time preset chip for each list index, pairing a minute offset with its label. Tapping
 * the chip runs a RecordTimePresetClick, which writes the time that many minutes before now
 * through onValueChange.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class RecordTimePresetItem(
    private val items: List<Pair<Number, String>>,
    private val enabled: Boolean,
    private val tag: String,
    private val onValueChange: (String) -> Unit,
    private val now: () -> Instant,
    private val zone: ZoneId,
    private val formatter: DateTimeFormatter,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The offset is truncated to whole minutes, so 30.0 gives the tag "<tag>-preset-30".
        val (offset, text) = items[index]; val minutes = offset.toLong(); val label = text
        PresetChip(
            label = label,
            enabled = enabled,
            modifier = Modifier.testTag("$tag-preset-$minutes"),
            onClick = remember(onValueChange, now, minutes, zone, formatter) {
                RecordTimePresetClick(onValueChange, now, minutes, zone, formatter)
            },
        )
    }
}
