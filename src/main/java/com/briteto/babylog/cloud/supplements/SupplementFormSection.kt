/*
 * Renders a supplement plan's schedule inputs in a column: a frequency choice, then weekday chips
 * for "weekly" or an effective-date button for "everyOtherDay". Every value lives in a
 * MutableState owned by the caller, so edits here write straight back to the caller's state.
 * Weekdays are ints with 0 for Sunday, and the anchor is a date string that EffectiveDateLabel
 * parses.
 */
package com.briteto.babylog.cloud.supplements

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles

/**
 * While busy is true every control below is disabled.
 */
internal class SupplementFormSection(
    private val frequency: MutableState<String>,
    private val busy: Boolean,
    private val context: Context,
    private val anchor: MutableState<String>,
    private val weekdays: MutableState<List<Int>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceTiles(
            options = listOf("daily" to "每天", "everyOtherDay" to "隔天", "weekly" to "每周"),
            selected = frequency.value,
            onSelect = { frequency.value = it },
            category = CareCategory.MEDICATION,
            enabled = !busy,
        )
        // With fontScale at 1.3 or more the days split into rows [1,2,3], [4,5,6], [0]; otherwise
        // into [1,2,3,4], [5,6,0].
        if (frequency.value == "weekly") {
            // Fewer chips per row when the system font is enlarged
            val weekdayColumns = if (LocalDensity.current.fontScale >= 1.3f) 3 else 4
            // Monday first, Sunday (0) last
            listOf(1, 2, 3, 4, 5, 6, 0).chunked(weekdayColumns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tapping a chip removes its day if present and adds it otherwise, so these
                    // chips never add a duplicate.
                    row.forEach { day ->
                        FilterChip(
                            selected = day in weekdays.value,
                            onClick = { weekdays.value = if (day in weekdays.value) weekdays.value - day else weekdays.value + day },
                            label = { WeekdayLabel(day) },
                            enabled = !busy,
                            modifier = Modifier.testTag("supplement-weekday-$day"),
                        )
                    }
                }
            }
            // The error shows only while weekly is chosen and no day is selected.
            if (weekdays.value.isEmpty()) {
                Text("请至少选择一天。", color = MaterialTheme.colorScheme.error)
            }
        }
        if (frequency.value == "everyOtherDay") {
            OutlinedButton(
                onClick = { pickDate(context, anchor.value) { anchor.value = it } },
                enabled = !busy,
                modifier = Modifier.testTag("supplement-plan-anchor"),
            ) {
                // The anchor must already hold a yyyy-MM-dd string here, or parsing in the label
                // throws.
                EffectiveDateLabel(anchor)
            }
        }
    }
}

/** 0 is Sunday, as in the plan's weekdays. */
@Composable
private fun WeekdayLabel(day: Int) = Text(listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[day])
