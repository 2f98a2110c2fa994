/*
 * Shows the dialog's label beside an icon button that switches between dial and keyboard entry,
 * carrying the current value across each switch. Switching to the keyboard writes the date plus
 * the dial time into typed, using formatter's pattern. Switching back parses the trimmed text and,
 * on success, updates date and dialSeed. If parsing fails, the mode still flips, and date and dial
 * keep their previous values.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

@Composable
internal fun TimeEditDialogLabelRow(
    label: String,
    formatter: DateTimeFormatter,
    clock: TimePickerState,
    keyboard: MutableState<Boolean>,
    typed: MutableState<String>,
    date: MutableState<LocalDate>,
    dialSeed: MutableState<Triple<Int, Int, Int>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        IconButton(
            onClick = remember(formatter, clock) {
                {
                    if (keyboard.value) {
                        // runCatching turns a parse exception into null, so malformed text never
                        // throws out of the click handler.
                        val parsed = runCatching {
                            LocalDateTime.parse(typed.value.trim(), formatter)
                        }.getOrNull()
                        if (parsed != null) {
                            date.value = parsed.toLocalDate()
                            // Bumping the third value makes the dial pick up the parsed time
                            dialSeed.value = Triple(parsed.hour, parsed.minute, dialSeed.value.third + 1)
                        }
                    } else {
                        typed.value = LocalDateTime
                            .of(date.value, LocalTime.of(clock.hour, clock.minute))
                            .format(formatter)
                    }
                    // The toggle runs after the sync, so the branch above always acts on the mode
                    // being left.
                    keyboard.value = !keyboard.value
                }
            },
            modifier = Modifier.testTag("time-keyboard"),
        ) {
            // The icon and its description name the mode the button switches to, not the current
            // one.
            Icon(
                imageVector = if (keyboard.value) Icons.Rounded.Schedule else Icons.Rounded.Keyboard,
                contentDescription = if (keyboard.value) "用表盘选择" else "用键盘输入",
            )
        }
    }
}
