/*
 * Renders the editable fields of a baby-care record form and turns their text into a validated
 * Record when the user saves. RecordEditorContent reads and writes caller-owned MutableState
 * holders for the start time, end time, amount, milk kind, diaper kind and note, and every text
 * edit clears errorState. The fields shown depend on kind: SLEEP adds an end time, FEED adds milk
 * chips and an amount, and DIAPER adds diaper chips. On save, times are parsed through
 * RecordRules, a Record is built, then the note length and RecordRules.error are checked in that
 * order. The onSave callback runs only when errorState ends up null.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.briteto.babylog.domain.Baby
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.domain.RecordRules

import java.time.Instant
import java.time.ZoneId

/**
 * Keeps the form's state holders and callbacks, and invoke emits the fields. original is the
 * record being edited, or null when creating; it supplies the fallback times for parsing and the
 * createdAt value, and it sets onSave's second argument. milkState and diaperState must hold the
 * name of an enum entry, because save passes them to valueOf.
 */
private class RecordEditorContent(
    private val state: LocalState,
    private val startState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val kind: RecordKind,
    private val endState: MutableState<String>,
    private val amountState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val canSave: Boolean,
    private val original: Record?,
    private val zone: ZoneId,
    private val recordId: String,
    private val baby: Baby,
    private val milkState: MutableState<String>,
    private val diaperState: MutableState<String>,
    private val noteLimit: Int,
    private val onSave: (Record, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading .value during composition makes this composable recompose whenever the start
        // text changes.
        val startText = startState.value
        // All inputs are disabled while state.busy is true, so nothing can be edited during a
        // pending operation.
        val enabled = !state.busy
        // Keyed on the two holders, the same lambda is reused across recompositions. Clearing
        // errorState on each keystroke removes a stale validation message as soon as the user
        // edits.
        val onValueChange = remember(startState, errorState) {
            val onValueChange: (String) -> Unit = { value ->
                startState.value = value; errorState.value = null
            }
            onValueChange
        }
        OutlinedTextField(
            value = startText,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("record-start"),
            enabled = enabled,
            singleLine = true,
            label = { val it = kind
                kindLabel(it)
            },
            supportingText = { Text("按年-月-日 时:分填写，例如 2026-01-15 08:30", color = BabyLogTheme.colors.tertiaryText) },
        )
        // Only SLEEP records show an end field. For other kinds, endState is ignored and the
        // record's end is null.
        if (kind == RecordKind.SLEEP) {
            val endText = endState.value
            val onValueChange = remember(endState, errorState) {
                val onValueChange: (String) -> Unit = { value: String ->
                    endState.value = value; errorState.value = null
                }
                onValueChange
            }
            OutlinedTextField(
                value = endText,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("record-end"),
                enabled = enabled,
                singleLine = true,
                label = { Text("结束时间，未选择时按 2 小时") },
                supportingText = { Text("示例 2026-01-15 10:00", color = BabyLogTheme.colors.tertiaryText) },
            )
        }
        if (kind == RecordKind.FEED) {
            Text("奶类", style = MaterialTheme.typography.labelLarge, color = BabyLogTheme.colors.secondaryText)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This local kind shadows the class property inside the FlowRow. Here it is the
                // full list of MilkKind entries.
                val kind = MilkKind.entries
                val selectorState = milkState
                // The selection is stored as the enum name, which is the form MilkKind.valueOf
                // expects at save time.
                val onSelect = remember(selectorState) {
                    val onSelect: (MilkKind) -> Unit = { it: MilkKind ->
                        selectorState.value = it.name
                    }
                    onSelect
                }
                milkKindChips(
                    kind = kind,
                    selected = selectorState,
                    enabled = !state.busy,
                    onSelect = onSelect
                )
            }
            // The amount stays raw text while editing. It is converted only on save, where empty
            // or non-numeric text becomes a null milkMl.
            val amount = amountState.value
            val onChange = remember(amountState, errorState) {
                val onChange: (String) -> Unit = { value ->
                    amountState.value = value; errorState.value = null
                }
                onChange
            }
            OutlinedTextField(
                value = amount,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("record-amount"),
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { kindQuantityLabel(RecordKind.FEED) },
                supportingText = { Text("可不填写", color = BabyLogTheme.colors.tertiaryText) },
            )
        }
        if (kind == RecordKind.DIAPER) {
            Text("尿布类型", style = MaterialTheme.typography.labelLarge, color = BabyLogTheme.colors.secondaryText)
            Column {
                // Each DiaperKind gets one chip. The remember key includes diaperKind, so each
                // chip keeps its own click lambda.
                DiaperKind.entries.forEach { diaperKind ->
                    val selectorState = diaperState
                    val onSelect = remember(selectorState, diaperKind) {
                        { selectorState.value = diaperKind.name }
                    }
                    FilterChip(
                        selected = selectorState.value == diaperKind.name,
                        onClick = onSelect,
                        label = { diaperChipLabel(
                            diaper = diaperKind
                        ) },
                        modifier = Modifier.testTag("diaper-${diaperKind.name}"),
                        enabled = !state.busy
                    )
                }
            }
        }
        val note = noteState.value
        val onNoteChange = remember(noteState, errorState) {
            val onNoteChange: (String) -> Unit = { value ->
                noteState.value = value; errorState.value = null
            }
            onNoteChange
        }
        OutlinedTextField(
            value = note,
            onValueChange = onNoteChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("record-note"),
            enabled = enabled,
            minLines = 2,
            maxLines = 4,
            label = { Text("备注，可不填") },
            supportingText = { noteLengthHint(limit = noteLimit) },
        )
        (errorState.value ?: state.error)?.let { ErrorText(it) }
        val maxNote = noteLimit
        // Keyed on every value the save lambda captures, including the onSave callback. If any key
        // changes, the lambda is rebuilt so it does not act on stale captures.
        val onSave = remember(
            startState,
            original,
            zone,
            kind,
            endState,
            errorState,
            recordId,
            baby,
            amountState,
            milkState,
            diaperState,
            noteState,
            maxNote,
            onSave
        ) {
            val onSave = save@{
                // A null result from parseEditedTime means the text was rejected. The original
                // start is passed as context for editing.
                val start = RecordRules.parseEditedTime(
                    text = startState.value,
                    original = original?.start,
                    zone = zone
                )
                // Only SLEEP parses an end time; every other kind saves end as null.
                val end = if (kind == RecordKind.SLEEP) {
                    RecordRules.parseEditedTime(
                        text = endState.value,
                        original = original?.end,
                        zone = zone
                    )
                } else {
                    null
                }
                // Because && binds tighter than ||, this reads as start == null || (SLEEP && end
                // == null). For example, a FEED record with a valid start and a null end passes.
                if (start == null || kind == RecordKind.SLEEP && end == null) {
                    errorState.value =
                        "请按年-月-日 时:分填写有效时间，例如 2026-01-15 08:30"
                    return@save
                }
                // One instant serves as updatedAt, as createdAt for new records, and as the
                // reference time for RecordRules.error, so all three agree.
                val now = Instant.now()
                // For FEED, "120" gives milkMl 120 and "abc" gives null. For any other kind,
                // takeIf yields null even when the text is numeric. valueOf throws if the stored
                // name matches no entry. When editing, createdAt is kept from original.
                val binding = Record(
                    id = recordId,
                    babyId = baby.id,
                    kind = kind,
                    start = start,
                    end = end,
                    milkMl = amountState.value.toIntOrNull().takeIf { kind == RecordKind.FEED },
                    milkKind = if (kind == RecordKind.FEED) MilkKind.valueOf(milkState.value) else null,
                    diaperKind = if (kind == RecordKind.DIAPER) DiaperKind.valueOf(diaperState.value) else null,
                    note = noteState.value.trim(),
                    createdAt = original?.createdAt ?: now,
                    updatedAt = now,
                )
                // The note limit counts code points rather than UTF-16 units.
                val noteText: String = binding.note
                // For example, with a limit of 10, ten emoji pass this check even though their
                // String length is 20. The length check runs first, so an over-long note hides any
                // error that RecordRules.error would report.
                errorState.value = if (noteText.codePointCount(0, noteText.length) > maxNote) {
                    "备注请控制在${maxNote}字以内"
                } else {
                    RecordRules.error(
                        record = binding,
                        baby = baby,
                        now = now,
                        zone = zone
                    )
                }
                // The second argument is true when editing an existing record and false when
                // creating one.
                if (errorState.value == null) onSave(binding, original != null)
            }
            onSave
        }
        // The buttons receive the remembered save lambda. canSave comes from the caller and is not
        // recomputed here.
        FormActions(state.busy, onDismiss, canSave, onSave)
    }
}

@Composable
private fun kindLabel(kind: RecordKind) = Text(if (kind == RecordKind.SLEEP) "开始时间" else "记录时间")

@Composable
private fun milkKindChips(
    kind: List<MilkKind>,
    selected: MutableState<String>,
    enabled: Boolean,
    onSelect: (MilkKind) -> Unit,
) = kind.forEach { milkKind ->
    FilterChip(
        selected = selected.value == milkKind.name,
        onClick = { onSelect(milkKind) },
        label = { Text(milkKind.title) },
        modifier = Modifier.testTag("milk-${milkKind.name}"),
        enabled = enabled,
    )
}

@Composable
private fun kindQuantityLabel(kind: RecordKind) = Text(if (kind == RecordKind.FEED) "奶量（毫升）" else kind.title)

@Composable
private fun diaperChipLabel(diaper: DiaperKind) = Text(diaper.title)

@Composable
private fun noteLengthHint(limit: Int) = Text("最多${limit}字", color = BabyLogTheme.colors.tertiaryText)
