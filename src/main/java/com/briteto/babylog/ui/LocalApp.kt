package com.briteto.babylog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.domain.RecordKind

/**
 * List order sets the tab index: 0 records, 1 baby, 2 about.
 */
private val localDestinations = listOf(
    NavDestination("记录", Icons.AutoMirrored.Rounded.EventNote, "tab-0"),
    NavDestination("宝宝", Icons.Rounded.ChildCare, "tab-1"),
    NavDestination("关于", Icons.Rounded.Info, "tab-2")
)

// Root screen of the local mode: the current page, the editors, the confirm dialogs and the bottom navigation.
@Composable
fun LocalApp(
    model: LocalViewModel,
    canCollect: Boolean = true,
    onBlocked: () -> Unit = {},
    onRestricted: () -> Unit = {},
    onExport: () -> Unit = {},
    onBack: (() -> Unit)? = null
) {
    val state by model.state.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    var editorId by rememberSaveable { mutableStateOf<String?>(null) }
    var editingBaby by rememberSaveable { mutableStateOf(false) }
    var deleteId by rememberSaveable { mutableStateOf<String?>(null) }
    var erase by rememberSaveable { mutableStateOf(false) }
    var exportWarning by rememberSaveable { mutableStateOf(false) }
    // Seeded from the current save counter, and kept across recreation, so a save that already
    // happened never closes editors on first composition or after a restore.
    var lastSaved by rememberSaveable { mutableIntStateOf(state.saved) }

    // A completed save closes every open editor and confirmation.
    androidx.compose.runtime.LaunchedEffect(state.saved) {
        // The effect also runs on first composition; the comparison keeps freshly restored editors
        // and dialogs open.
        if (state.saved != lastSaved) {
            editor = null
            editorId = null
            editingBaby = false
            deleteId = null
            erase = false
            lastSaved = state.saved
        }
    }
    // Losing permission to collect closes only the data-entry editors; the delete, erase and
    // export confirmations stay as they are.
    androidx.compose.runtime.LaunchedEffect(canCollect) {
        if (!canCollect) {
            editingBaby = false
            editor = null
            editorId = null
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        onBack?.let { LocalTopBar(onBack = it) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The About page stays reachable when local data can't be read, so its actions
                // remain usable; the other tabs show the error instead.
                state.fatal && tab != 2 -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    StatusBanner(state.error ?: "本机数据暂时无法读取", tone = BannerTone.ERROR)
                }
                else -> when (tab) {
                    0 -> if (state.baby == null) EmptyBaby(Modifier.fillMaxSize(), showBack = onBack == null) {
                        collectGuarded(canCollect, onBlocked) {
                            model.clearError()
                            editingBaby = true
                        }
                    } else Home(
                        state = state,
                        modifier = Modifier.fillMaxSize(),
                        showBack = onBack == null,
                        onKind = {
                            collectGuarded(canCollect, onBlocked) {
                                model.clearError()
                                // The kind is held as its enum name because a String survives
                                // rememberSaveable; it is turned back with valueOf when the editor
                                // opens.
                                editor = it.name
                                editorId = null
                            }
                        },
                        onRecord = {
                            collectGuarded(canCollect, onBlocked) {
                                model.clearError()
                                editor = it.kind.name
                                editorId = it.id
                            }
                        },
                        onDelete = {
                            model.clearError()
                            deleteId = it.id
                        }
                    )
                    1 -> BabyPage(state, Modifier.fillMaxSize()) {
                        collectGuarded(canCollect, onBlocked) {
                            model.clearError()
                            editingBaby = true
                        }
                    }
                    2 -> AboutPage(
                        modifier = Modifier.fillMaxSize(),
                        hasBaby = state.baby != null && !state.fatal,
                        canCollect = canCollect,
                        onBlocked = onBlocked,
                        onRestricted = onRestricted,
                        onShowExport = { exportWarning = true },
                        onRequestErase = {
                            model.clearError()
                            erase = true
                        },
                        fatal = state.fatal
                    )
                }
            }
        }
        BabyLogNavigationBar(
            destinations = localDestinations,
            selectedIndex = tab,
            onSelected = { tab = it }
        )
    }

    // The canCollect check applies even when a restored editingBaby is still true.
    if (editingBaby && canCollect) BabyEditor(
        state = state,
        onDismiss = { if (!state.busy) editingBaby = false },
        onSave = { name, birthday -> collectGuarded(canCollect, onBlocked) { model.saveBaby(name, birthday) } }
    )
    state.baby?.let { baby ->
        val target = editor
        val record = state.records.firstOrNull { it.id == editorId }
        // A null editorId means a new record of kind target; an id whose record is not in the list
        // shows no editor at all.
        if (target != null && canCollect && (editorId == null || record != null)) {
            // Keying on the record id, or on the kind for new records, resets the editor's
            // internal state when switching between them.
            key(editorId ?: target) {
                RecordEditor(
                    kind = RecordKind.valueOf(target),
                    record = record,
                    baby = baby,
                    state = state,
                    onDismiss = { if (!state.busy) { editor = null; editorId = null } },
                    onSave = { payload, edited -> collectGuarded(canCollect, onBlocked) { model.save(payload, edited) } }
                )
            }
        }
    }
    // The dialog shows only while the record is still in the list, whatever deleteId holds.
    state.records.firstOrNull { it.id == deleteId }?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) deleteId = null },
            title = { Text("删除记录？") },
            text = {
                Column {
                    Text("删除后无法恢复，其他记录不会受影响。")
                    // Errors appear inside the dialog; clearError runs before it opens, so only
                    // errors from this delete show here.
                    state.error?.let { ErrorText(it) }
                }
            },
            confirmButton = { TextButton(onClick = { model.delete(record) }, modifier = Modifier.testTag("confirm-delete"), enabled = !state.busy) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleteId = null }, enabled = !state.busy) { Text("取消") } }
        )
    }
    if (erase) AlertDialog(
        onDismissRequest = { if (!state.busy) erase = false },
        title = { Text("删除本机全部数据？") },
        text = {
            Column {
                Text("将删除本机的宝宝档案和全部记录，无法恢复。不会影响 iOS 或其他设备的数据。")
                state.error?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = model::eraseAll,
                modifier = Modifier.testTag("confirm-erase"),
                enabled = !state.busy
            ) { Text("删除全部") }
        },
        dismissButton = { TextButton(onClick = { erase = false }, enabled = !state.busy) { Text("取消") } }
    )
    // Unlike the other dialogs, this one is not blocked while busy, since confirming only hands
    // off to onExport.
    if (exportWarning) AlertDialog(
        onDismissRequest = { exportWarning = false },
        title = { Text("导出数据？") },
        text = { Text("导出的 JSON 不会被 BabyLog 重新导入，请仅在可信任设备间传递，并注意清理分享目标中的缓存。") },
        confirmButton = {
            TextButton(
                onClick = {
                    exportWarning = false
                    onExport()
                }
            ) { Text("导出") }
        },
        dismissButton = { TextButton(onClick = { exportWarning = false }) { Text("取消") } }
    )
}
