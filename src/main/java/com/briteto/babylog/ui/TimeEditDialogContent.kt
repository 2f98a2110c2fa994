/*
 * Edits a single date-time inside an alert dialog. TimeEditDialog owns the shared state (entry
 * mode, typed text, chosen day, dial seed and date-picker flag) and hands the same holders to the
 * title row, the body and the confirm button, so a change made in one is seen by the others. The
 * body shows either a text field or day chips above a 24-hour dial. The day chips can open a
 * separate date picker dialog, which writes its choice back into the shared day.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briteto.babylog.R
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Edits one date and time, by dial with day chips or typed as text. [onSave] gets the text in
 * [formatter]'s form; the caller parses it and reports through [errorMessage] and [isSaving].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeEditDialog(
    title: String,
    initialValue: String,
    formatter: DateTimeFormatter,
    fieldKey: String,
    zone: ZoneId,
    nowProvider: () -> Instant,
    onDismiss: () -> Unit,
    supportingText: String?,
    errorMessage: String?,
    isSaving: Boolean,
    onSave: (String) -> Unit,
) {
    // Remembered without keys, so "today" stays fixed for the dialog's life, even if it is left
    // open past midnight.
    val today = remember { nowProvider().atZone(zone).toLocalDate() }
    // If initialValue does not parse with formatter, for example an empty or malformed string,
    // runCatching swallows the exception and the current local time in zone is used instead.
    val initial = remember {
        runCatching { LocalDateTime.parse(initialValue, formatter) }.getOrNull() ?: nowProvider().atZone(zone).toLocalDateTime()
    }
    // False at first, so the dialog opens on the dial, not the text field.
    val keyboard = remember { mutableStateOf(false) }
    // Starts as the raw initialValue text, even when that text failed to parse.
    val typed = remember { mutableStateOf(initialValue) }
    val date = remember { mutableStateOf(initial.toLocalDate()) }
    val pickingDate = remember { mutableStateOf(false) }
    // Hour and minute start from the parsed or fallback value. Replacing this triple re-keys the
    // picker state below.
    val dialSeed = remember { mutableStateOf(Triple(initial.hour, initial.minute, 0)) }
    // A new seed rebuilds the dial at the time parsed from typed text.
    val clock = key(dialSeed.value) { rememberTimePickerState(dialSeed.value.first, dialSeed.value.second, is24Hour = true) }
    // Outside taps and back presses are ignored while a save is in progress. The cancel button is
    // disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { TimeEditDialogLabelRow(title, formatter, clock, keyboard, typed, date, dialSeed) },
        text = { TimeEditDialogContent(supportingText, fieldKey, clock, errorMessage, keyboard, typed, today, date, pickingDate) },
        confirmButton = { TimeEditDialogConfirmButton(isSaving, onSave, clock, formatter, keyboard, typed, date) },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("取消") } },
    )
    // The picker state is remembered inside this branch, so it is dropped on close, and each
    // opening starts again from the current date.value.
    if (pickingDate.value) {
        // The picker works in UTC midnights, so the chosen day is read back in UTC.
        val picker = rememberDatePickerState(date.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Confirming with no selection leaves the day unchanged but still closes the picker.
        DatePickerDialog(
            onDismissRequest = { pickingDate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { date.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    pickingDate.value = false
                }) { Text("确定") }
            },
        ) { DatePicker(picker) }
    }
}

/**
 * Body of the dialog, driven entirely by the state holders passed in from TimeEditDialog.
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
        // Optional supporting text, shown above whichever input is active.
        if (message != null) Text(message, style = MaterialTheme.typography.bodySmall)

        // Keyboard mode types the time as text; otherwise the clock dial is shown.
        if (keyboard.value) {
            var typedValue by typed
            // Every keystroke is written into the shared typed state that the confirm button
            // reads. No parsing happens here.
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
                // Chips exist only for one and two days before today. Today itself has no chip.
                for (retro in 1..2) {
                    val chipDate = today.minusDays(retro.toLong())
                    // A chip is highlighted only on an exact match. A day chosen in the date
                    // picker leaves both chips unselected.
                    val chipSelected = datePin == chipDate
                    // Label choice: retro 1 gives chipDate equal to today minus one day, so it
                    // shows the yesterday string. Retro 2 falls to the day-before string.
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
                // Only sets the flag. TimeEditDialog reacts by composing the date picker dialog.
                AssistChip(
                    onClick = { picking = true },
                    label = { Text(stringResource(R.string.time_dialog_pick_date)) },
                )
            }
            // The dial writes its hour and minute into clock, the same state the confirm button
            // receives.
            TimePicker(clock)
        }
        // The error is shown in both modes, with a tag derived from the field tag, for example
        // "amount" becomes "amount-error".
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("$tag-error"),
            )
        }
    }
}
