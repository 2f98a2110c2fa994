/*
 * Renders the time dialog's confirm button, which passes onConfirm a single date-time string. In
 * keyboard mode the string comes from the typed text; otherwise it is built from the chosen date
 * and the dial's hour and minute. While saving is true, the button is disabled and shows a small
 * spinner beside a busy label.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

@Composable
internal fun TimeEditDialogConfirmButton(
    saving: Boolean,
    onConfirm: (String) -> Unit,
    clock: TimePickerState,
    formatter: DateTimeFormatter,
    keyboard: MutableState<Boolean>,
    typed: MutableState<String>,
    date: MutableState<LocalDate>,
) {
    TextButton(
        onClick = remember(onConfirm, clock, formatter) {
            {
                onConfirm(
                    if (keyboard.value) {
                        // The typed text is only trimmed and is passed on unparsed, so no format
                        // check happens here.
                        typed.value.trim()
                    } else {
                        // Seconds are always zero because only the hour and minute come from the
                        // dial.
                        LocalDateTime.of(date.value, LocalTime.of(clock.hour, clock.minute))
                            .format(formatter)
                    },
                )
            }
        },
        enabled = !saving,
        modifier = Modifier.testTag("time-confirm"),
    ) {
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.5.dp,
                color = LocalContentColor.current,
            )
            Spacer(Modifier.width(8.dp))
            Text("校正中...")
        } else {
            Text("校正")
        }
    }
}
