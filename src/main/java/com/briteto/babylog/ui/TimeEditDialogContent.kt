package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briteto.babylog.R
import java.time.LocalDate

/**
 * The caller owns all state here; this composable only reads and writes the holders it is given.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun TimeEditDialogContent(
    message: String?,
    tag: String,
    clock: TimePickerState,
    error: String?,
    keyboard: MutableState<Boolean>,
    typed: MutableState<String>,
    today: LocalDate,
    date: MutableState<LocalDate>,
    pickingDate: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (message != null) Text(message, style = MaterialTheme.typography.bodySmall)

        // Keyboard mode types the time as text; otherwise the clock dial is shown.
        if (keyboard.value) {
            // Delegating to the holder makes each keystroke write straight back to the caller's
            // state.
            var typedValue by typed
            OutlinedTextField(
                value = typedValue,
                onValueChange = { typedValue = it },
                label = { Text(stringResource(R.string.time_dialog_manual_label)) },
                supportingText = { Text(stringResource(R.string.time_dialog_manual_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(tag),
            )
        } else {
            // Quick day chips plus an entry into the full date picker.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                var datePin by date
                var picking by pickingDate
                // Chips offer only past days: with today on the 10th, retro 1 gives the 9th and
                // retro 2 the 8th.
                for (retro in 1..2) {
                    val chipDate = today.minusDays(retro.toLong())
                    // A date chosen elsewhere that is neither of these leaves both chips
                    // unselected.
                    val chipSelected = datePin == chipDate
                    FilterChip(
                        selected = chipSelected,
                        onClick = { datePin = chipDate },
                        label = {
                            Text(
                                stringResource(
                                    if (chipDate == today.minusDays(1)) R.string.time_dialog_yesterday
                                    else R.string.time_dialog_day_before,
                                ),
                            )
                        },
                    )
                }
                // Only sets pickingDate to true; nothing in this composable clears it.
                AssistChip(
                    onClick = { picking = true },
                    label = { Text(stringResource(R.string.time_dialog_pick_date)) },
                )
            }
            TimePicker(clock)
        }
        // Shown in either mode; the tag is derived from the field's tag, so "time" gives
        // "time-error".
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("$tag-error"),
            )
        }
    }
}
