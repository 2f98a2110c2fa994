/*
 * Compose screens for supplement care: a checklist of today's due plans, a list of current plans
 * with reminder switches and an end-plan confirmation, and an editor sheet that builds a
 * SupplementDraft. The caller supplies metadata, events, flags and callbacks. The panels only
 * derive what to show and report taps back through those callbacks, so any change appears only
 * after the caller passes new data in. The editor keeps every form field in saveable state,
 * validates when Save is pressed, works out the instant the change takes effect, and hands the
 * finished draft to onSave.
 */
package com.briteto.babylog.cloud.supplements

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.RecordSheet
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CircleRecordState
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.PrimaryActionButton
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

@Composable
fun SupplementTodayPanel(
    metadata: SupplementMetadata?,
    todayEvents: List<CloudEvent>,
    todayComplete: Boolean,
    loading: Boolean,
    error: String?,
    canRecord: Boolean,
    canDelete: (CloudEvent) -> Boolean,
    pendingIds: Set<String>,
    onRefresh: () -> Unit,
    onToggle: (SupplementPlan, CloudEvent?) -> Unit,
    onTemporary: () -> Unit,
    onManage: () -> Unit,
    onUndo: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
) {
    // The day comes from now in the given zone, so one instant can fall on different days: 23:30
    // UTC is already the next day in a UTC+8 zone.
    val today = now.atZone(zone).toLocalDate()
    // Missing metadata gives an empty list, so no plan is due and no empty-state text is shown
    // either.
    val due = metadata?.current.orEmpty().filter { it.due(today, zone) }
    // The baby id comes from the first plan, then from the first event, and only after both are
    // missing does it become empty.
    val babyId = metadata?.plans?.firstOrNull()?.babyId
        ?: todayEvents.firstOrNull()?.babyId.orEmpty()
    // Without metadata no events are filtered, and the checklist below is also null, so no rows or
    // extra events are drawn.
    val todayRegular = if (metadata == null) emptyList() else todaySupplementEvents(todayEvents, babyId, today, zone)
    // The projection yields orderedDue, takenEvents keyed by plan id and otherEvents, and the
    // blocks below read all three.
    val checklist = metadata?.let { SupplementChecklist.project(due, todayRegular, it, now) }
    Column(
        modifier = modifier.fillMaxWidth().testTag("supplement-today"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("今天的安排", subtitle = ParentDateText.dayWithWeekday(today))
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            StatusBanner(
                message = it,
                tone = BannerTone.ERROR,
            )
        }
        // While today's data is incomplete, this note is shown and every checklist row below is
        // also disabled by the todayComplete term.
        if (!todayComplete) {
            Text("今日记录仍在更新，更新完成后可核对清单。", style = MaterialTheme.typography.bodySmall)
        }
        // The empty-state text needs loaded metadata, no due plans, no loading and no error, so it
        // never appears beside a spinner or an error banner.
        if (metadata != null && due.isEmpty() && !loading && error == null) {
            Text("今天没有安排日常补剂。", style = MaterialTheme.typography.bodyMedium)
        }
        // A plan counts as taken when takenEvents holds an event under its id; otherwise the row
        // offers to record it.
        checklist?.orderedDue?.forEach { plan ->
            val taken = checklist.takenEvents[plan.id]
            BabyLogCard(modifier = Modifier.fillMaxWidth().testTag("supplement-today-${plan.id}")) {
                // A row is enabled only if the user can record, today's data is complete, the plan
                // has no pending toggle, and there is no event or the event can be deleted. For
                // example, a taken event that canDelete rejects locks the row.
                SupplementChecklistRow(
                    plan = plan,
                    event = taken,
                    enabled = canRecord && todayComplete && plan.id !in pendingIds && (taken == null || canDelete(taken)),
                    onToggle = { onToggle(plan, taken) },
                )
                // Explains the case above where the row is locked because an existing event cannot
                // be removed by this user.
                if (taken != null && !canDelete(taken)) Text("这条记录由其他照护者保存，当前角色不能取消。", style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
            }
        }
        // Events that match no due plan are listed by name and local time with seconds cut off, so
        // 08:05:42 shows as 08:05.
        checklist?.otherEvents?.takeIf { it.isNotEmpty() }?.let { extras ->
            Text("其他记录", style = MaterialTheme.typography.titleMedium)
            extras.forEach { event ->
                Text("${text(event.data, "name").orEmpty()} · ${event.timestamp.atZone(zone).toLocalTime().withSecond(0).withNano(0)}")
            }
        }
        // The add-record button shows only for users who can record, while the plan-management
        // button is always offered.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (canRecord) {
                PrimaryActionButton("添加记录", onClick = onTemporary, modifier = Modifier.testTag("supplement-temporary"))
            }
            TextButton(onClick = onManage, modifier = Modifier.testTag("supplement-manage")) { Text("日常计划") }
        }
        // Undo appears only when the caller passes a callback, so a null onUndo hides it.
        onUndo?.let { undo ->
            TextButton(onClick = undo, modifier = Modifier.testTag("supplement-undo")) { Text("撤销") }
        }
    }
}

/**
 * Compact mode shows only the dose line in smaller type. Full mode adds the frequency and a
 * recorded or not-recorded line, whose time is formatted in the device's default zone.
 */
@Composable
fun SupplementChecklistRow(
    plan: SupplementPlan,
    event: CloudEvent?,
    enabled: Boolean,
    onToggle: () -> Unit,
    compact: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle's label combines the plan name and dose, and its click simply forwards to
        // onToggle, which decides whether to record or cancel.
        CircleRecordState(
            recorded = event != null,
            label = "${plan.name}，${plan.doseLabel}",
            enabled = enabled,
            onClick = onToggle,
            modifier = Modifier.testTag("supplement-check-${plan.id}"),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The name colour switches from the medication tone to the brand accent once an event
            // exists.
            Text(
                plan.name,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyLarge,
                color = if (event == null) BabyLogTheme.colors.tone(CareCategory.MEDICATION).strong else BabyLogTheme.colors.brandAccent,
            )
            Text(
                if (compact) plan.doseLabel else "${plan.doseLabel} · ${plan.frequencyLabel}",
                style = MaterialTheme.typography.bodySmall,
                color = BabyLogTheme.colors.secondaryText,
            )
            if (!compact) {
                Text(
                    if (event == null) "尚未记录"
                    else "已记录 · ${
                        ParentDateText.time(event.timestamp.atZone(ZoneId.systemDefault()).toLocalTime())
                    }",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A small dot marks a plan still without an event and disappears once one is recorded.
        if (event == null) {
            Canvas(Modifier.size(6.dp)) { drawCircle(Color(0xFFC3638B)) }
        }
    }
}

/**
 * Lists current plans with edit and end actions for managers and a reminder row per plan. Ending
 * goes through a confirmation dialog held in local state.
 */
@Composable
fun SupplementPlansPanel(
    metadata: SupplementMetadata?,
    loading: Boolean,
    error: String?,
    reminder: (SupplementPlan) -> SupplementReminderSetting,
    onRefresh: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (SupplementPlan) -> Unit,
    onEnd: (SupplementPlan) -> Unit,
    modifier: Modifier = Modifier,
    onReminder: ((SupplementPlan, Boolean) -> Unit)? = null,
    reminderPermissionGranted: Boolean = true,
) {
    // Holds the plan waiting for end confirmation; the dialog at the bottom is shown exactly while
    // this is non-null.
    var ending by remember { mutableStateOf<SupplementPlan?>(null) }
    val current = metadata?.current.orEmpty()
    Column(
        modifier = modifier.fillMaxWidth().testTag("supplement-plans"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("日常计划", subtitle = "按家庭的照护安排记录")
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            StatusBanner(
                message = it,
                tone = BannerTone.ERROR,
            )
        }
        // The null-safe check treats missing metadata as not manageable, so the maintenance hint
        // shows until metadata arrives.
        if (metadata?.canManage == true) {
            PrimaryActionButton("添加日常计划", onClick = onCreate, enabled = !loading, modifier = Modifier.fillMaxWidth().testTag("supplement-plan-add"))
        } else {
            Text("日常计划由拥有者或管理员维护。", style = MaterialTheme.typography.bodySmall)
        }
        // Same empty-state rule as the today panel: only loaded, error-free metadata with no
        // current plans.
        if (metadata != null && metadata.current.isEmpty() && !loading && error == null) {
            Text("还没有日常计划。")
        }
        current.forEach { plan ->
            BabyLogCard(modifier = Modifier.fillMaxWidth().testTag("supplement-plan-${plan.id}")) {
                // Keyed by plan id, so a card shown for a different plan starts with its menu
                // closed.
                var menuOpen by remember(plan.id) { mutableStateOf(false) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(plan.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "${plan.doseLabel} · ${plan.frequencyLabel}",
                                style = MaterialTheme.typography.bodySmall,
                                color = BabyLogTheme.colors.secondaryText,
                            )
                        }
                        // The overflow menu exists only for users who can manage plans.
                        if (metadata?.canManage == true) Box {
                            IconButton(
                                onClick = { menuOpen = true },
                                modifier = Modifier.size(48.dp).testTag("supplement-plan-menu-${plan.id}"),
                            ) { Icon(Icons.Default.MoreVert, contentDescription = "${plan.name}的更多操作") }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Each menu item closes the menu before acting; ending only stores
                                // the plan, and onEnd waits for the dialog.
                                DropdownMenuItem(text = { Text("编辑") }, onClick = { menuOpen = false; onEdit(plan) }, enabled = !loading)
                                DropdownMenuItem(text = { Text("结束计划") }, onClick = { menuOpen = false; ending = plan }, enabled = !loading)
                            }
                        }
                    }
                    // Reminder state comes from the caller per plan rather than from the plan
                    // itself.
                    val info = reminder(plan)
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("提醒", style = MaterialTheme.typography.bodyMedium)
                            Text(
                                when {
                                    // This branch comes first so an enabled reminder without
                                    // notification permission shows the permission message instead
                                    // of its time.
                                    info.enabled && !reminderPermissionGranted -> "请在系统设置中允许通知"
                                    info.enabled -> ParentDateText.time(info.time)
                                    else -> "未开启"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = BabyLogTheme.colors.secondaryText,
                            )
                        }
                        // The switch reflects info.enabled and only reports the requested value.
                        // It flips only after the caller returns a new setting from reminder, and
                        // it stays disabled for non-managers, during loading, or with no
                        // onReminder.
                        Switch(
                            checked = info.enabled,
                            onCheckedChange = { onReminder?.invoke(plan, it) },
                            enabled = metadata?.canManage == true && !loading && onReminder != null,
                            modifier = Modifier
                                .testTag("supplement-reminder-${plan.id}")
                                .semantics { contentDescription = "${plan.name}的提醒" },
                        )
                    }
                }
            }
        }
    }
    // Confirming clears the dialog and then ends the captured plan, so later changes to ending
    // cannot redirect the call.
    ending?.let { selected ->
        AlertDialog(
            onDismissRequest = { ending = null },
            confirmButton = { TextButton({ ending = null; onEnd(selected) }) { Text("结束") } },
            dismissButton = { TextButton({ ending = null }) { Text("取消") } },
            title = { Text("结束日常补剂计划？") },
            text = { Text("旧记录会保留，后续安排不再包含该计划。") },
        )
    }
}

/**
 * Edits an existing plan or creates one when plan is null. Form fields live in rememberSaveable
 * and survive recreation, and save turns them into a SupplementDraft or shows a local error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupplementPlanEditor(
    plan: SupplementPlan?,
    initialReminder: SupplementReminderSetting,
    loading: Boolean,
    error: String?,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onSave: (SupplementDraft) -> Unit,
    canDelete: Boolean = true,
    onDelete: () -> Unit = {},
    now: Instant = Instant.now(),
) {
    val context = LocalContext.current
    // The zone id is saved, so a recreated editor keeps the zone it opened with even if the device
    // zone changed in between.
    val zone = ZoneId.of(rememberSaveable { ZoneId.systemDefault().id })
    val zoneId = zone.id
    // A new plan gets one random id that stays stable across recreation, so repeated saves of the
    // same form carry the same id.
    val originalId = rememberSaveable { plan?.id ?: UUID.randomUUID().toString() }
    var name by rememberSaveable { mutableStateOf(plan?.name.orEmpty()) }
    // Whole amounts drop their decimal part: 2.0 shows as "2", while 2.5 stays "2.5".
    var amount by rememberSaveable { mutableStateOf(plan?.amount?.let { value -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString() }.orEmpty()) }
    var unit by rememberSaveable { mutableStateOf(plan?.unit ?: "drop") }
    var frequency by rememberSaveable { mutableStateOf(plan?.frequencyType ?: "daily") }
    var selectedWeekdays by rememberSaveable { mutableStateOf(plan?.weekdays?.toList().orEmpty()) }
    // Dates and times are held as ISO strings and parsed where used.
    var anchorDate by rememberSaveable {
        mutableStateOf((plan?.anchor ?: now).atZone(zone).toLocalDate().toString())
    }
    // The opening moment is captured once as a string and parsed back. It serves both as the
    // default effective time and as the reference for detecting an untouched time.
    val originalAnchor = LocalDateTime.parse(rememberSaveable { now.atZone(zone).toLocalDateTime().toString() })
    var date by rememberSaveable { mutableStateOf(originalAnchor.toLocalDate().toString()) }
    var time by rememberSaveable { mutableStateOf(originalAnchor.toLocalTime().toString()) }
    // When set, the change takes effect from the start of the chosen day.
    var fromDayStart by rememberSaveable { mutableStateOf(false) }
    var reminderEnabled by rememberSaveable { mutableStateOf(initialReminder.enabled) }
    var reminderTime by rememberSaveable { mutableStateOf(initialReminder.time.toString()) }
    // Validation messages stay hidden until the first save attempt.
    var showErrors by rememberSaveable { mutableStateOf(false) }
    var localError by rememberSaveable { mutableStateOf<String?>(null) }
    var showDiscard by rememberSaveable { mutableStateOf(false) }
    val trimmedName = name.trim()
    val amountText = amount.trim()
    val parsedAmount = amountText.toDoubleOrNull()
    // Null when validSupplementName accepts the trimmed name.
    val nameError = "名称请填写1至64个字".takeIf { !validSupplementName(trimmedName) }
    // An empty amount is allowed and becomes a null amount; text that fails to parse gets the
    // first message, and a zero, negative or non-finite number such as -1.5 gets the second.
    val amountError = when {
        amountText.isEmpty() -> null
        parsedAmount == null -> "用量请填写数字，或留空"
        !parsedAmount.isFinite() || parsedAmount <= 0 -> "用量请填写大于0的数字，或留空"
        else -> null
    }
    val renderedNameError = nameError.takeIf { showErrors }
    val renderedAmountError = amountError.takeIf { showErrors }
    // Joined values of every editable field, compared to tell whether the form was edited.
    fun stateKey() = listOf(name, amount, unit, frequency, selectedWeekdays.sorted().joinToString(), anchorDate, date, time, fromDayStart.toString(), reminderEnabled.toString(), reminderTime).joinToString("\u0000")
    // Captured at first composition and saved, so dirty compares against the opening values.
    // Undoing an edit makes the form clean again. Weekdays are sorted first, so ticking Monday
    // then Wednesday matches Wednesday then Monday.
    val initialKey = rememberSaveable { stateKey() }
    val dirty = initialKey != stateKey()
    fun save() {
        // Errors become visible first, and the name message wins over the amount message when both
        // exist.
        showErrors = true
        localError = nameError ?: amountError
        if (localError != null) return
        try {
            // The save moment is read at press time, not from the now parameter used when the
            // editor opened.
            val saveNow = Instant.now()
            var local = LocalDate.parse(date).atTime(LocalTime.parse(time))
            val oldLocal = originalAnchor
            // New plans and untouched times take effect immediately.
            val effectiveNow = plan == null || (!fromDayStart && local == oldLocal)
            // Otherwise the chosen local time is used, moved to midnight when fromDayStart is set:
            // 14:30 with the chip on becomes 00:00 of that day.
            val effective = if (effectiveNow) saveNow else {
                if (fromDayStart) local = local.toLocalDate().atStartOfDay()
                // A local time in a DST gap has no valid offset and one in an overlap has two.
                // require rejects both with an IllegalArgumentException, which the catch below
                // turns into the shown error.
                val offsets = zone.rules.getValidOffsets(local)
                require(offsets.size == 1) { "这个时间因夏令时存在歧义，请调整生效时间" }
                local.toInstant(offsets.single())
            }
            val parsedAnchor = LocalDate.parse(anchorDate)
            val oldAnchor = plan?.anchor?.atZone(zone)?.toLocalDate()
            // Flags an anchor edit only when an existing plan stays every-other-day and the date
            // differs; switching from daily to every-other-day is never flagged.
            val anchorEdited = plan != null && plan.frequencyType == "everyOtherDay" && frequency == "everyOtherDay" && parsedAnchor != oldAnchor
            // Positional arguments must match SupplementDraft's parameter order; effectiveNow is
            // passed so the receiver knows the effective instant is the save moment.
            val draft = SupplementDraft(
                originalId,
                trimmedName,
                parsedAmount,
                unit,
                frequency,
                selectedWeekdays.toSet(),
                parsedAnchor,
                effective,
                zoneId,
                anchorEdited,
                SupplementReminderSetting(reminderEnabled, LocalTime.parse(reminderTime)),
                effectiveNow,
            )
            // snapshot runs before onSave inside the try. If it throws either caught exception,
            // onSave is skipped and the message is shown instead.
            draft.snapshot(plan, saveNow)
            onSave(draft)
        } catch (error: IllegalArgumentException) {
            localError = error.message ?: "请检查填写内容"
        } catch (error: DateTimeException) {
            localError = "请检查日期和时间"
        }
    }
    // A local validation error takes precedence over the caller's error. onRequestDismiss only
    // opens the discard dialog, while onDismiss closes the sheet.
    RecordSheet(
        title = if (plan == null) "添加日常计划" else "编辑日常计划",
        category = CareCategory.MEDICATION,
        busy = loading,
        confirmClose = dirty,
        error = localError ?: error,
        onDismiss = onDismiss,
        onDiscardRequest = { showDiscard = true },
        content = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                enabled = !loading,
                label = { Text("名称") },
                singleLine = true,
                isError = renderedNameError != null,
                supportingText = renderedNameError?.let { message -> { Text(message) } },
                modifier = Modifier.fillMaxWidth().testTag("supplement-plan-name"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Supporting text is always present, showing either the amount error or a hint
                // that the field may be left empty.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    enabled = !loading,
                    label = { Text("用量") },
                    singleLine = true,
                    isError = renderedAmountError != null,
                    supportingText = { Text(renderedAmountError ?: "可留空") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f).testTag("supplement-plan-amount"),
                )
                // The unit menu's open state uses plain remember and is not saved across
                // recreation.
                var expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { if (!loading) expanded = it }, modifier = Modifier.weight(1f)) {
                    // The trimmed unit is matched against the first component of SUPPLEMENT_UNITS.
                    // An unmatched unit shows the fallback label but keeps its stored value until
                    // another unit is picked.
                    OutlinedTextField(value = SUPPLEMENT_UNITS.firstOrNull { it.first == unit.trim() }?.second ?: "其他", onValueChange = {}, readOnly = true, enabled = !loading, label = { Text("单位") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }, modifier = Modifier.fillMaxWidth().testTag("supplement-plan-unit").menuAnchor())
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        SUPPLEMENT_UNITS.forEach { DropdownMenuItem(text = { Text(it.second) }, onClick = { unit = it.first; expanded = false }) }
                    }
                }
            }
            Text("生效时间", style = MaterialTheme.typography.labelLarge)
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                    // The date picker keeps the ISO string format and caps the date at today.
                    TextButton(onClick = { pickDate(context, date) { date = it } }, enabled = !loading) {
                        Text(LocalDate.parse(date).format(DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)))
                    }
                    TextButton(onClick = { pickTime(context, time) { time = it } }, enabled = !loading) { Text(ParentDateText.time(LocalTime.parse(time))) }
                }
            }
            if (plan != null) {
                // Only existing plans offer start-of-day timing; new plans always take effect at
                // the save moment.
                FilterChip(fromDayStart, { fromDayStart = !fromDayStart }, { Text("从当天开始生效") }, enabled = !loading)
            }
            Text("频率", style = MaterialTheme.typography.labelLarge)
            Column {
                // Changing frequency keeps selectedWeekdays as they are, and the draft still
                // carries them.
                FilterChip(frequency == "daily", { frequency = "daily" }, { Text("每日") }, enabled = !loading)
                FilterChip(frequency == "everyOtherDay", { frequency = "everyOtherDay" }, { Text("隔日") }, enabled = !loading)
                FilterChip(frequency == "daysOfWeek", { frequency = "daysOfWeek" }, { Text("每周指定星期") }, enabled = !loading)
            }
            if (frequency == "daysOfWeek") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Weekdays are stored as DayOfWeek values, Monday = 1 to Sunday = 7, and each
                    // chip toggles its value in or out of the list.
                    listOf("一" to DayOfWeek.MONDAY, "二" to DayOfWeek.TUESDAY, "三" to DayOfWeek.WEDNESDAY, "四" to DayOfWeek.THURSDAY, "五" to DayOfWeek.FRIDAY, "六" to DayOfWeek.SATURDAY, "日" to DayOfWeek.SUNDAY).forEach { (label, day) ->
                        FilterChip(day.value in selectedWeekdays, { selectedWeekdays = if (day.value in selectedWeekdays) selectedWeekdays - day.value else selectedWeekdays + day.value }, { Text(label) }, enabled = !loading)
                    }
                }
            }
            if (frequency == "everyOtherDay") {
                // A new plan has no anchor to show; an existing plan shows its anchor date with
                // the weekday.
                Text(if (plan == null) "第一次记录时自动开始" else "被安排日期：${LocalDate.parse(anchorDate).format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))}", style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("提醒")
                    Text(if (reminderEnabled) ParentDateText.time(LocalTime.parse(reminderTime)) else "未开启", style = MaterialTheme.typography.bodySmall)
                }
                // Changing the reminder time needs the reminder switched on, though the stored
                // time is kept while it is off.
                TextButton(onClick = { pickTime(context, reminderTime) { reminderTime = it } }, enabled = !loading && reminderEnabled) { Text("修改") }
                Switch(reminderEnabled, { reminderEnabled = it }, enabled = !loading, modifier = Modifier.semantics { contentDescription = "${name.ifBlank { "日常计划" }}的提醒" })
            }
            Text("提醒时间、生效的补剂计划和每名照护者本机的开关分别保存。", style = MaterialTheme.typography.bodySmall)
            if (plan != null && canDelete) {
                // Deletion is offered only for existing plans when canDelete allows it.
                TextButton(onClick = onDelete, enabled = !loading) { Text("删除日常计划") }
            }
        },
        saveBar = {
            if (!readOnly) {
                // A new plan can be saved at once; an existing plan only after a field differs
                // from its opening value. Validation happens inside save.
                PrimaryActionButton(
                    text = "保存",
                    onClick = ::save,
                    modifier = Modifier.testTag("supplement-plan-confirm"),
                    enabled = !loading && (plan == null || stateKey() != initialKey),
                )
            }
        },
    )
    // Discarding closes the sheet through onDismiss; continuing only hides this dialog.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = { TextButton({ showDiscard = false; onDismiss() }) { Text("放弃") } },
            dismissButton = { TextButton({ showDiscard = false }) { Text("继续填写") } },
            title = { Text("有未保存的内容") },
        )
    }
}

/**
 * The platform picker uses zero-based months, so it is given monthValue - 1 and its result is
 * shifted back by 1. maxDate set to the current time blocks future dates.
 */
internal fun pickDate(context: Context, value: String, onPicked: (String) -> Unit) {
    val current = LocalDate.parse(value)
    DatePickerDialog(context, { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day).toString()) }, current.year, current.monthValue - 1, current.dayOfMonth).apply {
        datePicker.maxDate = System.currentTimeMillis()
    }.show()
}

/**
 * Uses a 24-hour picker and keeps only hours and minutes, so 8:05 comes back as "08:05".
 */
internal fun pickTime(context: Context, value: String, onPicked: (String) -> Unit) {
    val current = LocalTime.parse(value)
    TimePickerDialog(context, { _, hour, minute -> onPicked(LocalTime.of(hour, minute).toString()) }, current.hour, current.minute, true).show()
}
