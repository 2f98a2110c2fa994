/*
 * Draws the on-device workspace as a column: an optional back bar, a page picked by the selected
 * tab, and a bottom navigation bar, with record editors, the baby editor and confirm dialogs
 * layered on top. Screen state (tab, open editor, pending delete, erase and export confirms) is
 * held in saveable Compose state inside LocalApp, while data, busy, error and saved counters come
 * from the LocalViewModel state flow. Add and edit actions pass through collectGuarded, so they
 * run only when collection is allowed and otherwise call the blocked callback. A change in the
 * model's saved counter, or withdrawn permission, closes the open editors. The day timeline,
 * summary tiles and record cards read the records for one chosen local date, and the profile and
 * about pages show the baby's age, consent, export and erase entries.
 */
package com.briteto.babylog.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.domain.RecordKind
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.briteto.babylog.domain.Record
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.briteto.babylog.domain.DailyRecords
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import com.briteto.babylog.domain.DaySummary
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.text.style.TextOverflow
import java.time.Duration
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.remember
import com.briteto.babylog.domain.Baby
import java.time.Period
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.State

/**
 * Position in this list is the tab index used by LocalApp's when(tab): 0 is the timeline, 1 the
 * baby page, 2 the about page.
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
    // Lifecycle-aware collection, so each new LocalState emitted while the screen is at least
    // started recomposes this function.
    val state by model.state.collectAsStateWithLifecycle()
    // Tab index 0 to 2; rememberSaveable keeps it across configuration changes and saved-state
    // restoration.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Kind of the open record editor, stored as the RecordKind name so it can be saved; null means
    // no record editor is open.
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the record being edited; null together with a non-null editor means a new record of
    // that kind.
    var editorId by rememberSaveable { mutableStateOf<String?>(null) }
    var editingBaby by rememberSaveable { mutableStateOf(false) }
    // Id of the record waiting for delete confirmation; the dialog shows only while a record with
    // this id is in state.records.
    var deleteId by rememberSaveable { mutableStateOf<String?>(null) }
    var erase by rememberSaveable { mutableStateOf(false) }
    var exportWarning by rememberSaveable { mutableStateOf(false) }
    // Starts at the model's current saved count, so the first composition does not read an
    // existing count as a fresh save.
    var lastSaved by rememberSaveable { mutableIntStateOf(state.saved) }

    // A completed save closes every open editor and confirmation.
    androidx.compose.runtime.LaunchedEffect(state.saved) {
        // The effect also runs on first composition, so only a real change closes things. Example:
        // saved is 3 at start, lastSaved is 3; a save raises it to 4, 4 != 3, everything closes
        // and lastSaved becomes 4. The export warning is not reset here.
        if (state.saved != lastSaved) {
            editor = null
            editorId = null
            editingBaby = false
            deleteId = null
            erase = false
            lastSaved = state.saved
        }
    }
    // When permission is withdrawn, only the baby and record editors close; delete and erase
    // confirmations stay, as they do not add data.
    androidx.compose.runtime.LaunchedEffect(canCollect) {
        if (!canCollect) {
            editingBaby = false
            editor = null
            editorId = null
        }
    }

    // The page box takes the remaining weight, so the navigation bar stays at the bottom whatever
    // the page height.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The back bar appears only when the caller supplies onBack.
        onBack?.let { LocalTopBar(onBack = it) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // Loading wins over the fatal state and over the tab choice.
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // A fatal read error hides the timeline and baby pages but leaves tab 2 reachable,
                // so export and erase stay available; a null error falls back to a fixed message.
                state.fatal && tab != 2 -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    StatusBanner(state.error ?: "本机数据暂时无法读取", tone = BannerTone.ERROR)
                }
                else -> when (tab) {
                    // With no baby the timeline tab shows the create prompt; its title shows only
                    // when there is no back bar (onBack is null).
                    0 -> if (state.baby == null) EmptyBaby(Modifier.fillMaxSize(), showTitle = onBack == null) {
                        // clearError runs before the editor opens, so an error from an earlier
                        // action does not appear inside the new editor.
                        collectGuarded(canCollect, onBlocked) {
                            model.clearError()
                            editingBaby = true
                        }
                    } else Home(
                        state = state,
                        modifier = Modifier.fillMaxSize(),
                        expanded = onBack == null,
                        onAction = {
                            collectGuarded(canCollect, onBlocked) {
                                model.clearError()
                                // A quick action opens a blank editor of that kind: the kind name
                                // is stored and the record id cleared.
                                editor = it.name
                                editorId = null
                            }
                        },
                        onRecordClick = {
                            collectGuarded(canCollect, onBlocked) {
                                model.clearError()
                                // Tapping a card opens the editor for that record, with its kind
                                // and id; long press is not guarded and opens the delete
                                // confirmation even without collection permission.
                                editor = it.kind.name
                                editorId = it.id
                            }
                        },
                        onRecordLongPress = {
                            model.clearError()
                            deleteId = it.id
                        }
                    )
                    // BabyPage shows the same create prompt itself when there is no baby.
                    1 -> BabyPage(state, Modifier.fillMaxSize()) {
                        collectGuarded(canCollect, onBlocked) {
                            model.clearError()
                            editingBaby = true
                        }
                    }
                    // hasBaby is false while the store is fatal, which hides the erase row.
                    2 -> AboutPage(
                        modifier = Modifier.fillMaxSize(),
                        hasBaby = state.baby != null && !state.fatal,
                        consentGiven = canCollect,
                        onRequestConsent = onBlocked,
                        onPrivacy = onRestricted,
                        onExport = { exportWarning = true },
                        onErase = {
                            model.clearError()
                            erase = true
                        },
                        hasUnreadableRecords = state.fatal
                    )
                }
            }
        }
        // The bar is drawn in every state, including loading and fatal, so the user can always
        // switch tabs.
        BabyLogNavigationBar(
            destinations = localDestinations,
            selectedIndex = tab,
            onSelected = { tab = it }
        )
    }

    // canCollect is checked here as well as in the effect, so the editor disappears in the same
    // composition where permission is lost, before the effect clears the flag.
    if (editingBaby && canCollect) BabyEditor(
        state = state,
        onDismiss = { if (!state.busy) editingBaby = false },
        onSave = { name, birthday -> collectGuarded(canCollect, onBlocked) { model.saveBaby(name, birthday) } }
    )
    // Record editors need a baby; without one, nothing is drawn even if editor is set.
    state.baby?.let { baby ->
        val target = editor
        // The edited record is looked up from the current list each composition, so the editor
        // always gets the latest copy.
        val record = state.records.firstOrNull { it.id == editorId }
        // Shows for a new record, or for an edit whose record is still in the list; if that record
        // leaves the list, the editor stops showing while its flags stay set.
        if (target != null && canCollect && (editorId == null || record != null)) {
            // Keying on the record id, or on the kind for a new record, gives each target a fresh
            // RecordEditor with its own remembered state. Example: switching from record a to
            // record b changes the key and discards a's form state.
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
    // Once the deleted record leaves state.records, the lookup fails and the dialog disappears
    // even if deleteId is still set.
    state.records.firstOrNull { it.id == deleteId }?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) deleteId = null },
            title = { Text("删除记录？") },
            text = {
                Column {
                    Text("删除后无法恢复，其他记录不会受影响。")
                    // Errors from the delete attempt show inside the dialog, since the error was
                    // cleared when it opened.
                    state.error?.let { ErrorText(it) }
                }
            },
            confirmButton = { TextButton(onClick = { model.delete(record) }, modifier = Modifier.testTag("confirm-delete"), enabled = !state.busy) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleteId = null }, enabled = !state.busy) { Text("取消") } }
        )
    }
    // Both buttons and outside dismissal are blocked while busy, so the erase cannot be abandoned
    // halfway from the UI.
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
    // Unlike the other dialogs this one has no busy check; confirming closes it before onExport
    // runs.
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

/**
 * The helpers from here on each read or write one Compose state holder; writing value or intValue
 * notifies readers of that state and recomposes them.
 */
private fun selectedTabIndex(state: MutableIntState): Int = state.intValue

private fun editorKind(state: MutableState<String>): String = state.value

private fun editorRecordId(state: MutableState<String?>): String? = state.value

private fun babyEditorOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setBabyEditorOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun deleteRecordId(state: MutableState<String?>): String? = state.value

private fun eraseConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEraseConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun exportConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setExportConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setEditorKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditorRecordId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setDeleteRecordId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun lastSavedCount(state: MutableIntState): Int = state.intValue

// Runs onTrue when the flag is set, otherwise onFalse.
private fun collectGuarded(flag: Boolean, onFalse: () -> Unit, onTrue: () -> Unit) {
    // LocalApp passes onBlocked as onFalse, so a blocked add or edit attempt calls it instead of
    // opening anything.
    if (flag) {
        onTrue()
        return
    }
    onFalse()
}

/**
 * Opens the baby editor flag and clears any earlier model error.
 */
private fun openNewBabyEditor(model: LocalViewModel, state: MutableState<Boolean>) {
    setBabyEditorOpen(state, true)
    model.clearError()
}

// Opens a new record form of the given kind.
private fun openNewRecordEditor(
    kind: RecordKind,
    model: LocalViewModel,
    kindState: MutableState<String>,
    idState: MutableState<String?>,
) {
    // The kind is stored as its name, matching how LocalApp keeps the editor kind; a null id marks
    // a new record.
    setEditorKind(kindState, kind.name)
    setEditorRecordId(idState, null)
    model.clearError()
}

// Opens the record form for editing an existing record.
private fun openRecordEditor(
    record: Record,
    model: LocalViewModel,
    kindState: MutableState<String>,
    idState: MutableState<String?>,
) {
    // Existing record: kind and id both come from the record, so the form opens on that record's
    // data.
    setEditorKind(kindState, record.kind.name)
    setEditorRecordId(idState, record.id)
    model.clearError()
}

/**
 * Marks the record for delete confirmation and clears any stale error.
 */
private fun openDeleteConfirm(model: LocalViewModel, state: MutableState<String?>, record: Record) {
    setDeleteRecordId(state, record.id)
    model.clearError()
}

/**
 * Same steps as openNewBabyEditor: set the open flag, then clear the error.
 */
private fun openBabyEditor(model: LocalViewModel, state: MutableState<Boolean>) {
    setBabyEditorOpen(state, true)
    model.clearError()
}

/**
 * Raises the erase confirmation and clears any stale error.
 */
private fun openEraseConfirm(model: LocalViewModel, state: MutableState<Boolean>) {
    setEraseConfirmOpen(state, true)
    model.clearError()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalTopBar(onBack: () -> Unit) {
    // WindowInsets(0) drops the bar's own inset padding, and the container uses the page
    // background so the bar blends with the content.
    TopAppBar(
        title = { Text("本机记录") },
        navigationIcon = {
            IconButton(onBack, Modifier.testTag("local-back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        windowInsets = WindowInsets(0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
    // A thin divider separates the bar from the page below.
    HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
}

@Composable
private fun EmptyBaby(modifier: Modifier, showTitle: Boolean, onCreate: () -> Unit) {
    // The column scrolls so the prompt and notice still fit on short screens or with large fonts.
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BabyLogSpacing.page)
    ) {
        // Hidden when a back bar already provides a title.
        if (showTitle) {
            PageTitle(
                "宝记",
                subtitle = "本地记录 · 好好记下每一天",
                padding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
            )
        }
        EmptyState("从宝宝的第一条记录开始", subtitle = "记录奶量、睡眠和尿布，回看每一天的小变化。", category = CareCategory.FEED) {
            PrimaryActionButton("创建宝宝档案", onCreate, Modifier.testTag("create-baby"))
        }
        LocalNotice()
    }
}

/**
 * Plain banner stating that data stays on this device and is lost on uninstall or data clearing.
 */
@Composable private fun LocalNotice() = StatusBanner("本机记录工作区仅在这台设备保存数据，不上传，也不与云端或 iOS 同步。卸载或清除应用数据会丢失本机记录。请仅由监护人或经授权的照护人记录。")

@Composable
private fun Home(
    state: LocalState,
    modifier: Modifier,
    expanded: Boolean,
    onAction: (RecordKind) -> Unit,
    onRecordClick: (Record) -> Unit,
    onRecordLongPress: (Record) -> Unit,
) {
    // ISO date of the selected day; null means today
    var selectedDateName by rememberSaveable { mutableStateOf<String?>(null) }
    // Storing null for today, not today's date, lets the view follow state.today when the model's
    // day changes; a stored ISO string is parsed back into a date.
    val selectedDate = selectedDateName?.let(LocalDate::parse) ?: state.today
    // Instants are mapped to days in the device's current zone, so a zone change moves records
    // between days.
    val zone = ZoneId.systemDefault()
    // The visible records and the summary are both computed for the same date and zone, so the
    // list and the totals agree.
    val todayRecords = DailyRecords.visible(state.records, selectedDate, zone)
    val summary = DailyRecords.summary(state.records, selectedDate, zone)
    // At a font scale of 1.3 or more the summary is treated as large-font. Example: 1.3 gives
    // true, 1.15 gives false.
    val isLargeFont = LocalDensity.current.fontScale >= 1.3f
    LazyColumn(
        modifier = modifier.testTag("timeline"),
        contentPadding = PaddingValues(start = BabyLogSpacing.page, end = BabyLogSpacing.page, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        // Each Home*Item helper returns a lambda, which is invoked with this item scope.
        item { HomePageTitleItem(state, expanded)(this) }
        // The switcher reports null for today and a date otherwise; the date is stored as its ISO
        // string so it survives restoration.
        item { DaySwitcher(selectedDate, state.today) { selectedDateName = it?.toString() } }
        item { HomeLocalSummaryItem(summary, selectedDate, state, isLargeFont)(this) }
        item { HomeQuickActionsItem(state, onAction)(this) }
        item {
            Text("时间线", style = MaterialTheme.typography.labelMedium, color = BabyLogTheme.colors.tertiaryText)
        }
        // The placeholder appears only when the chosen day has no visible records.
        if (todayRecords.isEmpty()) item {
            Text(
                "还没有记录。从这里开始。",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = BabyLogTheme.colors.secondaryText,
            )
        }
        // Items are keyed by record id, so cards keep their identity across updates; LazyColumn
        // requires these ids to be unique within the list.
        items(todayRecords, key = Record::id) { record ->
            RecordCard(record, state.busy, onRecordClick, onRecordLongPress)
        }
        // The footer is shown even when the day is empty.
        item {
            Text(
                "以上为当天全部记录",
                modifier = Modifier.fillMaxWidth().testTag("timeline-footer"),
                textAlign = TextAlign.Center,
                color = BabyLogTheme.colors.tertiaryText,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
internal fun DaySwitcher(
    day: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate?) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Going back has no lower bound.
        IconButton(onClick = { onSelect(day.minusDays(1)) }, modifier = Modifier.testTag("previous-day")) {
            Icon(Icons.Outlined.ChevronLeft, "前一天")
        }
        // Selecting null jumps back to today
        TextButton(onClick = { onSelect(null) }, modifier = Modifier.weight(1f)) {
            // Today's label omits the year and adds a today prefix; any other day shows year,
            // month and day.
            Text(
                if (day == today) "今天 · ${day.monthValue}月${day.dayOfMonth}日"
                else "${day.year}年${day.monthValue}月${day.dayOfMonth}日",
                modifier = Modifier.testTag("selected-date"),
                color = BabyLogTheme.colors.brandAccent,
            )
        }
        // Forward is enabled only for days before today. Example: at yesterday, pressing moves to
        // today's date, and the label then shows today because day equals today.
        IconButton(onClick = { onSelect(day.plusDays(1)) }, enabled = day < today) {
            Icon(Icons.Outlined.ChevronRight, "后一天")
        }
    }
}

/**
 * Reports the day before date to onChanged.
 */
private fun daySwitcherPrevious(
    onChanged: (LocalDate) -> Unit,
    date: LocalDate
) {
    onChanged(date.minusDays(1))
}

/**
 * Reports the day after date to onChanged, with no upper bound check.
 */
private fun daySwitcherNext(
    onChanged: (LocalDate) -> Unit,
    date: LocalDate
) {
    onChanged(date.plusDays(1))
}

// Shows the day's feed, sleep and diaper totals, stacked when compact, side by side otherwise.
@Composable
internal fun LocalSummary(summary: DaySummary, isToday: Boolean, compact: Boolean) {
    // Tiles are lambdas taking a Modifier, so the same three can be stacked or placed in a row.
    // Sleep minutes are split by 60: 135 shows as 2 hours and 15 minutes.
    val stats = listOf<@Composable (Modifier) -> Unit>(
        { tileModifier -> StatTile("奶量", summary.milkMl.toString(), CareCategory.FEED, tileModifier, "毫升", "${summary.feedCount} 次") },
        { tileModifier -> StatTile("睡眠", "${summary.sleepMinutes / 60}时${summary.sleepMinutes % 60}分", CareCategory.SLEEP, tileModifier, null, "重叠时段不重复计入") },
        { tileModifier -> StatTile("尿布", "${summary.diaperCount}", CareCategory.DIAPER, tileModifier, "次") }
    )
    Column(verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
        Text(if (isToday) "今天，已经记下" else "这一天，已经记下", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelLarge)
        if (compact) {
            stats.forEach { stat -> stat(Modifier.fillMaxWidth()) }
        } else {
            // IntrinsicSize.Min with fillMaxHeight makes the three tiles as tall as the tallest
            // one.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm), verticalAlignment = Alignment.Top) {
                stats.forEach { stat -> stat(Modifier.weight(1f).fillMaxHeight()) }
            }
        }
        Text("仅统计已记录内容，空白不代表宝宝没有活动。", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The when is exhaustive, so a new RecordKind will not compile until it is mapped here.
 */
internal fun RecordKind.category(): CareCategory = when (this) { RecordKind.FEED -> CareCategory.FEED; RecordKind.SLEEP -> CareCategory.SLEEP; RecordKind.DIAPER -> CareCategory.DIAPER }

// Draws one saved record as a card with its time range, title, note and edit and delete actions.
@Composable
internal fun RecordCard(
    record: Record,
    busy: Boolean,
    onEdit: (Record) -> Unit,
    onDelete: (Record) -> Unit
) {
    // Times are shown in the device's current zone, the same zone used to pick the day's records.
    val zone = ZoneId.systemDefault()
    val start = record.start.atZone(zone)
    val end = record.end?.atZone(zone)
    // The date is added only when the record ends on a different local day. Example: 22:30 on 1
    // January to 06:10 on 2 January shows both dates; 09:00 to 09:20 on the same day shows times
    // only.
    val pattern =
        if (end != null && start.toLocalDate() != end.toLocalDate()) "M月d日 HH:mm" else "HH:mm"
    val formatted = DateTimeFormatter.ofPattern(pattern)
    // With no end time, only the start time is shown.
    val time = end?.let { "${start.format(formatted)} — ${it.format(formatted)}" }
        ?: start.format(formatted)
    val category = record.kind.category()
    BabyLogCard(
        Modifier.testTag("record-${record.id}"),
        BabyLogTheme.colors.tone(category).tint,
        padding = PaddingValues(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CareIconBadge(category = category, size = 36.dp)
            Column(Modifier.weight(1f)) {
                val title =
                    when (record.kind) {
                        // A missing milk kind falls back to a fixed bottle label, followed by the
                        // millilitre amount.
                        RecordKind.FEED -> "${record.milkKind?.title ?: "奶瓶喂养"} ${record.milkMl} 毫升"
                        // toMinutes truncates, so 95 minutes 40 seconds shows as 95 minutes.
                        RecordKind.SLEEP -> "睡眠 ${Duration.between(record.start, record.end).toMinutes()} 分钟"
                        RecordKind.DIAPER -> record.diaperKind?.title ?: "尿布"
                    }
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(time, style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
                // The note line is drawn only for a non-empty note.
                if (record.note.isNotEmpty()) {
                    Text(
                        record.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = BabyLogTheme.colors.secondaryText
                    )
                }
            }
            // Edit and delete are disabled while the model is busy, so no second action starts
            // during a save.
            TextButton(
                onClick = { onEdit(record) },
                enabled = !busy,
                modifier = Modifier.testTag("edit-${record.id}")
            ) { Text("编辑", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            IconButton(
                onClick = { onDelete(record) },
                enabled = !busy,
                modifier = Modifier.testTag("delete-${record.id}")
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除${record.kind.title}记录", tint = BabyLogTheme.colors.danger)
            }
        }
    }
}

// The baby archive page: shows the baby's name, birth date and age.
@Composable
private fun BabyPage(
    state: LocalState,
    modifier: Modifier,
    onBaby: () -> Unit,
) {
    // With no baby this returns the create prompt, without its title, instead of the profile.
    val baby = state.baby ?: return EmptyBaby(modifier, false, onBaby)
    // Keyed on the birth date and the model's current day, so the age text is recomputed when
    // either changes.
    val age = remember(baby.birthDate, state.today) { localAgeText(baby.birthDate, state.today) }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = BabyLogSpacing.page),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg),
    ) {
        PageTitle(
            "宝宝档案",
            padding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
        )
        SettingsGroup {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InitialAvatar(name = baby.name, size = 52.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(baby.name, style = MaterialTheme.typography.titleMedium)
                    // The age is appended only when localAgeText returns text, so a birth date in
                    // the future shows the date alone.
                    Text(
                        "出生日期：${baby.birthDate}${age?.let { " · $it" }.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = BabyLogTheme.colors.secondaryText,
                    )
                }
            }
        }
        SecondaryActionButton(
            "编辑宝宝档案",
            onBaby,
            Modifier.testTag("edit-baby"),
            enabled = !state.busy,
        )
        LocalNotice()
    }
}

// Age as years and months, months and days, or days; null when today is before the birth date.
fun localAgeText(birth: LocalDate, today: LocalDate): String? {
    // Future birth dates return null. Example: born 2023-01-15, today 2024-03-20 gives 1 year 2
    // months 5 days, shown as years and months; born 2024-02-10, today 2024-03-05 gives 24 days;
    // the same day gives 0 days.
    if (today < birth) return null
    val period = Period.between(birth, today)
    return when {
        period.years > 0 -> "${period.years}岁${if (period.months > 0) "${period.months}个月" else ""}"
        period.months > 0 -> "${period.months}个月${if (period.days > 0) "${period.days}天" else ""}"
        else -> "${period.days}天"
    }
}

// About page: a scrolling column with the status banners and the settings groups.
@Composable
private fun AboutPage(
    modifier: Modifier,
    hasBaby: Boolean,
    consentGiven: Boolean,
    onRequestConsent: () -> Unit,
    onPrivacy: () -> Unit,
    onExport: () -> Unit,
    onErase: () -> Unit,
    hasUnreadableRecords: Boolean = false,
) {
    val colors = BabyLogTheme.colors
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BabyLogSpacing.page)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg),
    ) {
        PageTitle(
            title = "关于宝记",
            subtitle = "宝记 Android · 本机记录工作区 · 版本 0.7.1",
            padding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
        )
        // Shown while the store is fatal, pointing the user to export before anything else.
        if (hasUnreadableRecords) {
            StatusBanner(
                message = "部分本机资料暂时无法显示。可先导出原始资料备份，请勿卸载应用。",
                tone = BannerTone.ERROR,
            )
        }
        // Without consent, existing data can still be viewed, exported or erased; the button calls
        // onRequestConsent, which LocalApp wires to onBlocked.
        if (!consentGiven) {
            StatusBanner("当前可查看、导出或清除已有本机资料；添加或修改前请先确认本机资料说明。")
            PrimaryActionButton(
                text = "查看并选择本机记录",
                onClick = onRequestConsent,
                modifier = Modifier.testTag("local-request-consent"),
            )
        }
        // The export row draws a divider only when the erase row follows it, which happens only
        // when there is a readable baby.
        SettingsGroup(
            title = "资料",
            content = {
                SettingsRow("隐私与儿童资料说明", icon = Icons.Rounded.Shield, modifier = Modifier.testTag("local-privacy"), onClick = onPrivacy)
                SettingsRow(
                    "导出全部本机资料",
                    icon = Icons.Rounded.Download,
                    modifier = Modifier.testTag("export-local"),
                    showDivider = hasBaby,
                    onClick = onExport,
                )
                if (hasBaby) {
                    // Alert styling marks the erase row as destructive; it routes to LocalApp's
                    // erase confirmation.
                    SettingsRow("清除本机记录", showDivider = false, alert = true, modifier = Modifier.testTag("erase-all"), onClick = onErase)
                }
            },
        )
        SettingsGroup(
            title = "本机记录与隐私选择",
            content = {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("本机工作区的照护记录保存在这台设备，不会自动上传，也不与云端或 iOS 同步。卸载或清除应用数据会丢失本机记录。请仅由监护人或经授权的照护人记录。", style = MaterialTheme.typography.bodyMedium)
                    Text("本机记录保存宝宝昵称、出生日期，以及你手动填写的记录和备注。独立的云端入口在另行同意并登录后连接宝记正式服务，旧记录不会自动上传。使用情况统计与 Sentry 错误和性能诊断分别默认关闭，可单独选择是否启用。应用未接入 AI、语音、照片、支付或广告服务，不启用系统云备份和设备迁移备份。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                    Text("记录供家长回顾使用，不构成医疗建议。若担心宝宝的健康状况，请咨询医务人员。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
        SettingsGroup(title = "联系我们", content = { ContactUsRows() })
        Text("内部验证版本 · 暂未对外发布", color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
    }
}

// The About page's contact row: feedback by e-mail, as on the signed-in Me page.
@Composable
private fun ContactUsRows() {
    // The composition's context starts the intent, so the email app opens from the current
    // activity.
    val context = LocalContext.current
    SettingsRow("反馈与建议", showDivider = false, onClick = {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps; with none, the tap does nothing.
        runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app.example"))) }
    })
}

// Small helpers that read and write values in the Compose state used by LocalApp and Home.
private fun localAppStateValue(state: State<LocalState>): LocalState = state.value
/**
 * Writes an Int into a MutableIntState.
 */
private fun assignLocalAppInt(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Writes a String into a MutableState holder.
 */
private fun assignLocalAppText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Same as assignLocalAppText but public, for Home text state.
 */
fun assignHomeText(state: MutableState<String>, value: String) { state.value = value }
