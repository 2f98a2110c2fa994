/*
 * Compose sheet for editing one baby's shared record modules: which record types are enabled and
 * the diaper scope. The draft (`enabled`, `diaperScope`) is compared against a reconciled baseline
 * copied from the loaded settings, and the difference drives `dirty` and the close confirmation.
 * Saving stores a `ModuleSettingsSubmission` snapshot, then calls `onSave`. Once `busy` clears,
 * the effect either drops that snapshot on error or adopts the reloaded settings as the new
 * baseline. Any other change to the shared types, scope or revision since the baseline shows a
 * warning and locks editing.
 */
package com.briteto.babylog.cloud.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.records.RecordSheet
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.SaveBar
import com.briteto.babylog.ui.StatusBanner

@Composable
internal fun RecordModuleSettingsEditor(
    settings: RecordModuleSettings,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (Set<String>, String) -> Unit
) {
    // All state is keyed on the baby id, so opening the sheet for another baby discards its draft,
    // baseline and pending submission.
    val key = settings.baby.id
    // Kept as a list; every comparison converts it to a set, so order alone never makes the draft
    // dirty.
    var enabled by rememberSaveable(key) { mutableStateOf(settings.enabled.toList()) }
    var diaperScope by rememberSaveable(key) { mutableStateOf(settings.diaperScope) }
    var discardPrompt by rememberSaveable(key) { mutableStateOf(false) }
    // The reconciled values are the loaded settings the draft started from or last adopted after a
    // confirmed save; `sharedChanged` and `dirty` are measured against them.
    var reconciledEnabled by rememberSaveable(key) {
        mutableStateOf(settings.enabled.toList())
    }
    var reconciledRawTypes by rememberSaveable(key) {
        mutableStateOf(settings.rawTypes.toString())
    }
    var reconciledRevision by rememberSaveable(key) {
        mutableStateOf(settings.revision)
    }
    var reconciledDiaperScope by rememberSaveable(key) {
        mutableStateOf(settings.diaperScope)
    }
    // Uses plain `remember`, so a pending submission is not restored after the saved state is
    // recreated; while it is non-null, `canEdit` stays false.
    var submitted by remember(key) { mutableStateOf<ModuleSettingsSubmission?>(null) }
    // The type collections are compared through their `toString` forms, both here and in the
    // submission snapshot.
    val currentTypes = settings.rawTypes.toString()
    val currentUnknownTypes = settings.unknownTypes.toString()
    val submittedValue = submitted
    // The own save is confirmed when the loaded settings equal the submission
    // and the shared revision advanced by exactly one.
    val submissionMatchesLoadedSettings =
        submittedValue != null &&
            error == null &&
            settings.enabled == submittedValue.enabled &&
            settings.diaperScope == submittedValue.diaperScope &&
            currentUnknownTypes == submittedValue.unknownTypes &&
            reconciledRevision.let { revision ->
                revision != null &&
                    revision < Long.MAX_VALUE &&
                    settings.revision == revision + 1
            }
    val confirmedOwnSave = !busy && submissionMatchesLoadedSettings
    // Example: with no submission pending, a reload with revision 8 against baseline 7 sets this
    // and locks the switches, even if nothing else differs.
    val sharedChanged =
        (currentTypes != reconciledRawTypes ||
            settings.diaperScope != reconciledDiaperScope ||
            settings.revision != reconciledRevision) &&
            !submissionMatchesLoadedSettings
    // Example: baseline [feed, sleep] with draft [sleep, feed] is not dirty.
    val dirty =
        enabled.toSet() != reconciledEnabled.toSet() ||
            diaperScope != reconciledDiaperScope
    val canEdit = settings.canManage && settings.canSaveShared && !busy &&
        !sharedChanged && submitted == null

    // Only the server save response for this exact pending submission may replace local state.
    LaunchedEffect(
        currentTypes,
        settings.diaperScope,
        settings.revision,
        busy,
        error,
        submitted
    ) {
        // Acts only after the save finishes with a submission still pending.
        if (!busy && submitted != null) {
            // On error only the submission is cleared, so the draft and baseline stay and the user
            // can save again.
            if (error != null) {
                submitted = null
                return@LaunchedEffect
            }
            // If the reload matches neither path, the submission stays set and editing remains
            // locked.
            if (confirmedOwnSave) {
                reconciledEnabled = settings.enabled.toList()
                reconciledRawTypes = currentTypes
                reconciledDiaperScope = settings.diaperScope
                reconciledRevision = settings.revision
                enabled = settings.enabled.toList()
                diaperScope = settings.diaperScope
                submitted = null
            }
        }
    }

    // `confirmClose` follows `dirty`, so closing with changes goes through `onDiscardRequest` to
    // the prompt below.
    RecordSheet(
        title = "记录项目",
        category = CareCategory.OTHER,
        busy = busy,
        confirmClose = dirty,
        onDismiss = onDismiss,
        onDiscardRequest = { discardPrompt = true },
        error = error,
        saveBar = {
            if (settings.canManage) {
                SaveBar(
                    label = if (busy) "保存中…" else "保存",
                    enabled = canEdit && dirty && enabled.isNotEmpty(),
                    onSave = {
                        if (canEdit && dirty && enabled.isNotEmpty()) {
                            // Recorded before `onSave` so the effect has the exact values,
                            // including the unknown types at submit time, to match against the
                            // reload.
                            submitted = ModuleSettingsSubmission(
                                enabled.toSet(),
                                diaperScope,
                                currentUnknownTypes
                            )
                            onSave(enabled.toSet(), diaperScope)
                        }
                    }
                )
            }
        }
    ) {
        Text(
            "家庭成员共同使用这些设置。关闭项目只隐藏入口、筛选与提醒，已有记录会保留。",
            style = MaterialTheme.typography.bodyMedium
        )
        // Without a revision, no save can ever be confirmed; the banner is shown only to members
        // who could otherwise edit.
        if (settings.revision == null && settings.canManage) {
            StatusBanner(
                message = "暂时无法修改共享设置，请稍后再试。",
                modifier = Modifier.testTag("record-settings-unavailable"),
                tone = BannerTone.WARNING
            )
        }
        if (!settings.canManage) {
            Text(
                "只有拥有者或管理员可以修改记录项目。",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (sharedChanged) {
            StatusBanner(
                message = "共享记录项目已经变化。请先关闭此页并重新打开核对，再决定如何保存；本次草稿不会覆盖新的设置。",
                modifier = Modifier.testTag("record-modules-shared-changed"),
                tone = BannerTone.WARNING
            )
        }
        // One switch row per entry of `recordModuleLabels`, keyed by type; disabling a module only
        // removes it from the draft set.
        recordModuleLabels.forEach { (type, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("tracking-module-$type"),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    label,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 16.dp)
                )
                Switch(
                    checked = type in enabled,
                    onCheckedChange = { active ->
                        enabled =
                            if (active) enabled + type
                            else enabled - type
                    },
                    enabled = canEdit
                )
            }
        }
        // The scope picker is hidden when diaper is off, but the chosen scope is still sent on
        // save.
        if ("diaper" in enabled) {
            FormSection(title = "尿布记录范围") {
                ChoiceTiles(
                    options = listOf("all" to "尿尿和便便", "poop_only" to "只记录便便"),
                    selected = diaperScope,
                    onSelect = { diaperScope = it },
                    category = CareCategory.DIAPER,
                    enabled = canEdit
                )
                Text(
                    "只记录便便时，尿尿相关统计和趋势将不在记录范围内。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // An empty selection also disables `SaveBar`, so at least one module is always submitted.
        if (enabled.isEmpty()) {
            Text(
                "请至少保留一个记录项目。",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
    // Confirming calls `onDismiss` without saving, and the draft is lost with the sheet.
    if (discardPrompt) {
        AlertDialog(
            onDismissRequest = { discardPrompt = false },
            title = { Text("放弃未保存的修改？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        discardPrompt = false
                        onDismiss()
                    }
                ) { Text("放弃修改") }
            },
            dismissButton = {
                TextButton(onClick = { discardPrompt = false }) { Text("继续编辑") }
            }
        )
    }
}
