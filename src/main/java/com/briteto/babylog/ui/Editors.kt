/*
 * Shows the modal forms for creating or editing the baby profile and individual care records.
 * BabyEditor and RecordEditor keep every field as saveable text. They validate through RecordRules
 * only when save is tapped, and they pass parsed values to the caller's onSave callback.
 * FormDialog frames each form and blocks every way of dismissing it while state.busy is true.
 * FormActions also disables both buttons during that time. Validation messages appear through
 * ErrorText, and each keystroke in a text field clears the message.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.briteto.babylog.domain.Baby
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.domain.RecordRules

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Marks the message as a polite live region, so accessibility services announce a new error
 * without interrupting current speech; the "form-error" tag lets tests find it.
 */
@Composable
fun ErrorText(message: String) {
    Text(
        message,
        modifier = Modifier.testTag("form-error").semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun FormDialog(
    title: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // While busy, back press, outside taps and onDismissRequest are all ignored, so a save in
    // progress cannot be abandoned. The platform default width is turned off so that the Surface's
    // fillMaxWidth with 16dp padding sets the width instead.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 680.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) { Text(title, style = MaterialTheme.typography.headlineSmall); content() }
        }
    }
}

/**
 * Save is enabled only when not busy and saveEnabled holds, and its label switches to the saving
 * text while busy. Cancel is likewise disabled while busy.
 */
@Composable
internal fun FormActions(busy: Boolean, onCancel: () -> Unit, saveEnabled: Boolean = true, onSave: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryActionButton("取消", onCancel, Modifier.weight(1f), enabled = !busy)
        PrimaryActionButton(
            if (busy) "保存中…" else "保存",
            onSave,
            Modifier.weight(1f).testTag("save-form"),
            enabled = !busy && saveEnabled,
        )
    }
}

/**
 * Fields are seeded from state.baby, or empty when it is null, and the same null check picks the
 * create or edit title. Initial values are read only on first composition, so later changes to
 * state.baby do not overwrite typed text.
 */
@Composable
fun BabyEditor(
    state: LocalState,
    onDismiss: () -> Unit,
    onSave: (String, LocalDate) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(state.baby?.name.orEmpty()) }
    var birthday by rememberSaveable { mutableStateOf(state.baby?.birthDate?.toString().orEmpty()) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    FormDialog(if (state.baby == null) "创建宝宝档案" else "编辑宝宝档案", state.busy, onDismiss) {
        OutlinedTextField(
            name,
            {
                // Editing clears the local error so a stale message disappears; state.error can
                // still show, because the local error is preferred only when it is set.
                name = it
                error = null
            },
            modifier = Modifier.fillMaxWidth().testTag("baby-name"),
            singleLine = true,
            enabled = !state.busy,
            label = { Text("宝宝昵称") },
        )
        OutlinedTextField(
            birthday,
            {
                birthday = it
                error = null
            },
            modifier = Modifier.fillMaxWidth().testTag("baby-birthday"),
            singleLine = true,
            enabled = !state.busy,
            label = { Text("出生日期") },
            placeholder = { Text("yyyy-MM-dd") },
            supportingText = { Text("格式：yyyy-MM-dd") },
        )
        Text(
            "仅保存一个宝宝的本机档案，不创建网络账号。",
            color = BabyLogTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
        )
        (error ?: state.error)?.let { ErrorText(it) }
        FormActions(state.busy, onDismiss) {
            // onSave runs only when babyError returns null and the date parsed. A birthday that
            // fails to parse therefore never reaches the callback, even if babyError were to
            // accept it.
            val parsedBirthday = RecordRules.parseDate(birthday)
            error = RecordRules.babyError(name, parsedBirthday, LocalDate.now())
            if (error == null && parsedBirthday != null) {
                onSave(name, parsedBirthday)
            }
        }
    }
}

/**
 * One editor serves every record kind, and kind decides which fields appear. The Boolean passed to
 * onSave is true when editing, because record was given.
 */
@Composable
fun RecordEditor(
    kind: RecordKind,
    record: Record?,
    baby: Baby,
    state: LocalState,
    onDismiss: () -> Unit,
    onSave: (Record, Boolean) -> Unit,
    preferredMl: Int = 500,
    showNote: Boolean = true,
) {
    val zone = ZoneId.systemDefault()
    // Remembered once per composition, so defaults stay fixed while the dialog is open. For
    // example, at 10:37:42 a new sleep record starts at 09:37 and ends at 10:37, and other kinds
    // start at 10:37.
    val truncatedNow = remember { Instant.now().truncatedTo(ChronoUnit.MINUTES) }
    // Retain stable identity across process recreation, especially for unsaved new records.
    val draftId = rememberSaveable { record?.id ?: UUID.randomUUID().toString() }
    var start by rememberSaveable {
        mutableStateOf(
            (record?.start ?: if (kind == RecordKind.SLEEP) truncatedNow.minus(1, ChronoUnit.HOURS) else truncatedNow)
                .atZone(zone).format(RecordRules.dateTimeFormat)
        )
    }
    var end by rememberSaveable {
        mutableStateOf((record?.end ?: truncatedNow).atZone(zone).format(RecordRules.dateTimeFormat))
    }
    var milk by rememberSaveable { mutableStateOf(record?.milkMl?.toString().orEmpty()) }
    // Enum values are held as their name strings and turned back into enums at save. These strings
    // only ever come from an existing record, the literal defaults, or the chip callbacks'
    // it.name.
    var milkKind by rememberSaveable { mutableStateOf(record?.milkKind?.name ?: "FORMULA") }
    var diaperKind by rememberSaveable { mutableStateOf(record?.diaperKind?.name ?: "WET") }
    var note by rememberSaveable { mutableStateOf(record?.note.orEmpty()) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    FormDialog("${if (record == null) "记录" else "编辑"}${kind.title}", state.busy, onDismiss) {
        Text("宝宝：${baby.name}", style = MaterialTheme.typography.titleMedium)
        error?.let { ErrorText(it) }
        // Diaper records show no time field, because a new one's start is taken from the moment
        // save is tapped and an edited one keeps its own start.
        if (kind == RecordKind.DIAPER) FilterChipRow(DiaperKind.entries, diaperKind, { diaperKind = it.name }, Modifier.testTag("diaper-type"), enabled = !state.busy) { Text(it.title) }
        else OutlinedTextField(start, { start = it; error = null }, Modifier.fillMaxWidth().testTag("record-start"), singleLine = true, enabled = !state.busy, label = {
            Text(
                if (kind == RecordKind.SLEEP) "入睡时间 yyyy-MM-dd HH:mm"
                else "记录时间 yyyy-MM-dd HH:mm",
            )
        })
        if (kind == RecordKind.SLEEP) OutlinedTextField(end, { end = it; error = null }, Modifier.fillMaxWidth().testTag("record-end"), singleLine = true, enabled = !state.busy, label = { Text("醒来时间 yyyy-MM-dd HH:mm") })
        if (kind == RecordKind.FEED) {
            // Only digits are kept, so toIntOrNull yields null only for empty text or a value too
            // large for Int, and recordError then receives null.
            OutlinedTextField(milk, { milk = it.filter(Char::isDigit); error = null }, Modifier.fillMaxWidth().testTag("record-milk"), singleLine = true, enabled = !state.busy, label = { Text("总奶量 1-1500ml") }, supportingText = { Text("保存时固定换算为27cal/oz。") })
            FilterChipRow(listOf(MilkKind.BREAST_MILK, MilkKind.FORMULA), milkKind, { milkKind = it.name }) { Text(it.title) }
        }
        // When showNote is false, note keeps its initial value, which is still trimmed and saved.
        if (showNote) OutlinedTextField(note, { note = it; error = null }, Modifier.fillMaxWidth().testTag("record-note"), minLines = 2, enabled = !state.busy, label = { Text("备注（可选）") }, supportingText = { Text("避免写入可识别身份的信息；前后空白会被去除。") })
        FormActions(state.busy, onDismiss) {
            // Taken at tap time and truncated to the minute. It becomes a new diaper record's start and is
            // the reference "now" passed to recordError.
            val savedAt = Instant.now().truncatedTo(ChronoUnit.MINUTES)
            // An unchanged time keeps the record's own instant; an edited one is read in zone.
            val parsedStart = if (kind == RecordKind.DIAPER) (record?.start ?: savedAt) else RecordRules.parseEditedTime(start, record?.start, zone)
            val parsedEnd = if (kind == RecordKind.SLEEP) RecordRules.parseEditedTime(end, record?.end, zone) else null
            // milkMl is read from the milk text for every kind. For non-feeding kinds that
            // field is hidden, so the value is the existing record's amount or null.
            val saved = parsedStart?.let {
                Record(
                    id = draftId,
                    babyId = baby.id,
                    kind = kind,
                    start = it,
                    end = if (kind == RecordKind.SLEEP) parsedEnd else null,
                    milkMl = milk.toIntOrNull(),
                    milkKind = if (kind == RecordKind.FEED) {
                        // Resolved only for feeding records; diaper kind is resolved the same way
                        // only for diaper records.
                        MilkKind.entries.first { it.name == milkKind }
                    } else null,
                    diaperKind = if (kind == RecordKind.DIAPER) DiaperKind.entries.first { it.name == diaperKind } else null,
                    note = note.trim(),
                    createdAt = record?.createdAt ?: savedAt,
                    updatedAt = savedAt,
                )
            }
            val validationError = if (saved == null || kind == RecordKind.SLEEP && parsedEnd == null) {
                "请按年-月-日 时:分填写有效时间，例如 2026-01-15 08:30"
            } else {
                RecordRules.error(saved, baby, savedAt, zone)
            }
            if (validationError != null || saved == null) {
                error = validationError
            } else {
                error = null
                // Reusing draftId means a new record saved again after a failed attempt or a
                // process restart keeps the same id.
                onSave(saved, record != null)
            }
        }
    }
}
