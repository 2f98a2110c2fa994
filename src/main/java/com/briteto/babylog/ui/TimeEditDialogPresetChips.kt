/*
 * Offers quick chips for today, yesterday and the day before, plus one chip for earlier dates that
 * opens the date picker.
 */
package com.briteto.babylog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

@Composable
internal fun TimeEditDialogPresetChips(
    today: LocalDate,
    date: MutableState<LocalDate>,
    pickingDate: MutableState<Boolean>,
) {
    listOf(0L to "今天", 1L to "昨天", 2L to "前天").forEach { (offset, label) ->
        val targetDate = today.minusDays(offset)
        PresetChip(
            label,
            true,
            selected = date.value == targetDate,
            onClick = remember(today, offset) {
                { date.value = today.minusDays(offset) }
            },
        )
    }
    // This is true only for dates strictly before the day before yesterday, which then appear on
    // the last chip. A future date selects no chip.
    val earlier = date.value < today.minusDays(2)
    PresetChip(
        if (earlier) ParentDateText.shortDate(date.value) else "其他日期",
        true,
        selected = earlier,
        onClick = remember { { pickingDate.value = true } },
    )
}
