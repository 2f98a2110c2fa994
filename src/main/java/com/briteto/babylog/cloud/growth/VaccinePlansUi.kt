/*
 * Renders the vaccine-plan screens in Compose: a panel that lists active plans, a subpage that
 * wraps it with an add sheet, and an editor sheet for creating or changing one plan. VaccinePage
 * passes its plan data and callbacks straight into VaccinePlansPanel. Its add sheet calls onCreate
 * with "appointment" or "window", or calls onAddRecord. The panel never changes plans itself;
 * edits, deletions and record requests go upward through callbacks. VaccinePlanEditor keeps each
 * field as saveable string or boolean state, builds a VaccinePlanDraft on save and hands it to
 * onSave. PlanDateField, PlanTextField and PlanCatalogDialog write into that state.
 */
package com.briteto.babylog.cloud.growth

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.cloud.model.GrowthVaccinePreset
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.RecordSheet
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareIconBadge
import com.briteto.babylog.ui.CategoryKicker
import com.briteto.babylog.ui.IsoDateDisplay
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SaveBar
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.StatusPill
import com.briteto.babylog.ui.SubpageScaffold
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/** Vaccine-plan panel: the next plan, all active plans and a delete confirmation. */
@Composable
fun VaccinePlansPanel(
    plans: List<VaccinePlan>,
    loading: Boolean,
    error: String?,
    canManage: Boolean,
    canRecord: Boolean,
    onRefresh: () -> Unit,
    onCreate: (String) -> Unit,
    onEdit: (VaccinePlan) -> Unit,
    onDelete: (VaccinePlan) -> Unit,
    onRecord: (VaccinePlan) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the plan that is waiting for delete confirmation. A non-null value shows the
    // AlertDialog at the end of this function, so onDelete runs only from that dialog's confirm
    // button.
    var confirmDelete by remember { mutableStateOf<VaccinePlan?>(null) }
    // Read on every recomposition in the system default zone. Both the next card's status text and
    // the per-plan overdue check compare against this value.
    val today = LocalDate.now()
    Column(
        modifier.fillMaxWidth().testTag("vaccine-plans"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        if (error != null) StatusBanner(error, tone = BannerTone.ERROR, actionLabel = "重试", onAction = onRefresh, actionEnabled = !loading)
        // Deleted plans are dropped once here, so the next card, the empty hint and the list below
        // all work on the same set.
        val activePlans = plans.filterNot { it.deleted }
        // The earliest plannedAt wins even if it is already past, so an overdue plan can be shown
        // as the next step. With no active plans this is null and the card is skipped.
        val next = activePlans.minByOrNull { it.plannedAt }
        // The card is clickable only when the user can manage and the plan is editable; otherwise
        // onClick is null. The chevron at the end of the row follows the same condition.
        if (next != null) BabyLogCard(onClick = if (canManage && next.editable) { { onEdit(next) } } else null, surface = BabyLogTheme.colors.tone(CareCategory.VACCINE).soft) {
            CategoryKicker("下一步", CareCategory.VACCINE)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CareIconBadge(CareCategory.VACCINE, size = 40.dp, icon = Icons.Rounded.CalendarMonth)
                // The dose suffix is added only when doseNumber is non-null. For example, dose 2
                // appends a suffix containing 2, and a null dose appends nothing.
                Column(Modifier.weight(1f)) { Text(next.name + (next.doseNumber?.let { " 第${it}剂" }.orEmpty()), style = MaterialTheme.typography.titleMedium); Text("${ParentDateText.fullDate(next.date())} · ${next.status(today)}", style = MaterialTheme.typography.bodySmall) }
                if (canManage && next.editable) Text("›")
            }
        }
        SectionHeader("我的安排")
        // The hint appears only after loading has finished with no active plans, so it is not
        // shown while data may still arrive.
        if (activePlans.isEmpty() && !loading) {
            Text("还没有接种安排。可按门诊确认的信息记录日期。", style = MaterialTheme.typography.bodyMedium)
        }
        // Plans are sorted by plannedAt and then by id, so plans with equal times keep a fixed
        // order. An "appointment" is overdue when its date is before today. Any other type is
        // overdue only when it has a windowEnd before today. A window with an end yesterday is
        // overdue, an appointment dated today is not, and a window with no end is never overdue.
        activePlans.sortedWith(compareBy<VaccinePlan> { it.plannedAt }.thenBy { it.id }).forEach { plan ->
            val overdue = if (plan.planType == "appointment") plan.date() < today
            else plan.windowEnd()?.let { it < today } == true
            BabyLogCard(Modifier.fillMaxWidth().testTag("vaccine-plan-${plan.id}")) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The remember is keyed by plan.id, so each card's menu-open flag stays tied
                    // to its own plan when the list reorders.
                    var menuOpen by remember(plan.id) { mutableStateOf(false) }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CareIconBadge(CareCategory.VACCINE, size = 40.dp, icon = Icons.Rounded.CalendarMonth)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(plan.name + (plan.doseNumber?.let { " · 第${it}剂" }.orEmpty()), style = MaterialTheme.typography.titleMedium)
                            // The label and the colour are chosen in the same order: the overdue
                            // state first, then appointment, then window.
                            StatusPill(if (overdue) "时间已过" else if (plan.planType == "appointment") "已预约" else "接种窗口", textColor = if (overdue) BabyLogTheme.colors.warning else if (plan.planType == "appointment") BabyLogTheme.colors.information else BabyLogTheme.colors.tone(CareCategory.VACCINE).strong)
                        }
                        if (canManage) {
                            Box {
                                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(48.dp).testTag("vaccine-plan-menu-${plan.id}")) { Icon(Icons.Rounded.MoreVert, contentDescription = plan.name) }
                                DropdownMenu(menuOpen, { menuOpen = false }) {
                                    DropdownMenuItem(text = { Text("编辑") }, onClick = { menuOpen = false; onEdit(plan) }, enabled = !loading)
                                    // Delete only stores the plan in confirmDelete; the actual
                                    // onDelete call waits for the dialog below.
                                    DropdownMenuItem(text = { Text("删除") }, onClick = { menuOpen = false; confirmDelete = plan }, enabled = !loading)
                                }
                            }
                        }
                    }
                    // An appointment shows one day with its weekday. A window shows its start date
                    // followed either by the end date or, when windowEnd is null, by a note that
                    // no end was recorded.
                    Text(if (plan.planType == "appointment") ParentDateText.dayWithWeekday(plan.date()) else "${ParentDateText.shortDate(plan.date())}${plan.windowEnd()?.let { " 至 ${ParentDateText.fullDate(it)}" } ?: "起（结束日期未记录）"}", style = MaterialTheme.typography.bodyMedium)
                    // Notes that are null, empty or whitespace-only produce no text at all.
                    plan.notes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText) }
                    // The record button is disabled while loading or when the plan is not
                    // editable. It is only present when canRecord is true.
                    if (canRecord) FilledTonalButton(
                        onClick = { onRecord(plan) }, enabled = !loading && plan.editable,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("vaccine-plan-record-${plan.id}"),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(containerColor = BabyLogTheme.colors.tone(CareCategory.VACCINE).soft, contentColor = BabyLogTheme.colors.tone(CareCategory.VACCINE).strong),
                    ) { RecordLabel() }
                }
            }
        }
        Text("安排不代表已接种，具体程序以门诊为准。", style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
    }
    // The delegated state is copied into a local val so the null check can smart-cast it. The
    // confirm lambda also keeps this plan after confirmDelete is cleared.
    val target = confirmDelete
    if (target != null) AlertDialog(
        onDismissRequest = { confirmDelete = null },
        confirmButton = { TextButton(onClick = { confirmDelete = null; onDelete(target) }, enabled = !loading) { DeleteConfirmLabel() } },
        dismissButton = { TextButton(onClick = { confirmDelete = null }) { CancelLabel() } },
        title = { DeletePlanTitle() }, text = { DeletePlanText() },
    )
}

/** Vaccine subpage with the plan list, the add sheet and the refresh menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaccinePage(
    plans: List<VaccinePlan>,
    records: List<CloudEvent>,
    loading: Boolean,
    error: String?,
    canManage: Boolean,
    canRecord: Boolean,
    onRefresh: () -> Unit,
    onCreate: (String) -> Unit,
    onEdit: (VaccinePlan) -> Unit,
    onDelete: (VaccinePlan) -> Unit,
    onRecord: (VaccinePlan) -> Unit,
    onAddRecord: () -> Unit,
    onEditRecord: (CloudEvent) -> Unit,
    onBack: () -> Unit,
    sectionLoading: Boolean = false,
    pageError: String? = null,
) {
    // Saved across recreation. Any value other than 0 makes the refresh menu use sectionLoading
    // instead of loading.
    val selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var addSheetOpen by remember { mutableStateOf(false) }
    // Tabs other than the first use the section's own loading flag.
    val refreshBusy = if (selectedTab != 0) sectionLoading else loading
    // The add button appears when the user can either record or manage. The refresh menu is
    // disabled while the chosen busy flag is true.
    SubpageScaffold("疫苗", onBack, actions = {
        if (canRecord || canManage) IconButton(onClick = { addSheetOpen = true }, modifier = Modifier.size(48.dp).testTag("vaccine-add")) { VaccineAddIcon() }
        PageRefreshMenu("疫苗", onRefresh, "vaccine-plans-refresh", !refreshBusy)
    }) {
        // The panel receives the page's plan data and callbacks unchanged, so all plan actions
        // reach the caller the same way they would from the panel alone.
        VaccinePlansPanel(plans, loading, error, canManage, canRecord, onRefresh, onCreate, onEdit, onDelete, onRecord)
    }
    // Each sheet button closes the sheet before calling back. The two plan buttons need canManage
    // and the record button needs canRecord, so the sheet can show only some of them.
    if (addSheetOpen) ModalBottomSheet(onDismissRequest = { addSheetOpen = false }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canManage) {
                TextButton(onClick = { addSheetOpen = false; onCreate("appointment") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("vaccine-plan-add-appointment")) { AddAppointmentLabel() }
                TextButton(onClick = { addSheetOpen = false; onCreate("window") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("vaccine-plan-add-window")) { AddWindowLabel() }
            }
            if (canRecord) TextButton(onClick = { addSheetOpen = false; onAddRecord() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("growth-add-vaccine")) { AddVaccineLabel() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Plan editor with unsaved-change detection and a discard confirmation. */
@Composable
fun VaccinePlanEditor(
    plan: VaccinePlan?,
    busy: Boolean,
    error: String?,
    canSave: Boolean,
    onDismiss: () -> Unit,
    onSave: (VaccinePlanDraft) -> Unit,
    defaultType: String = "appointment",
    hasWindow: Boolean? = null,
    showWindowEnd: Boolean = true,
    onDelete: () -> Unit = {},
    permissionGranted: Boolean = true,
    onRequestNotificationPermission: () -> Unit = {},
) {
    // Only the zone id string is saved, and it is resolved again with ZoneId.of on each
    // composition. This keeps the draft in the zone where editing began, even after recreation.
    val zoneId = rememberSaveable { ZoneId.systemDefault().id }
    val zone = ZoneId.of(zoneId)
    // A new plan gets a random UUID once. Because it is saved, repeated saves from the same editor
    // session carry the same entityId.
    val entityId = rememberSaveable { plan?.id ?: UUID.randomUUID().toString() }
    val name = rememberSaveable { mutableStateOf(plan?.name.orEmpty()) }
    val dose = rememberSaveable { mutableStateOf(plan?.doseNumber?.toString().orEmpty()) }
    val type = rememberSaveable { mutableStateOf(plan?.planType ?: defaultType) }
    // An explicit hasWindow wins. Otherwise the flag is true only for a new plan whose default
    // type is "appointment"; editing an existing plan with hasWindow null gives false.
    val window = rememberSaveable { mutableStateOf(hasWindow ?: (plan == null && defaultType == "appointment")) }
    // Dates are kept as ISO strings from LocalDate.toString, such as a yyyy-MM-dd value, and are
    // parsed only in persist.
    val planned = rememberSaveable { mutableStateOf((plan?.date(zone) ?: LocalDate.now(zone)).toString()) }
    val hasEnd = rememberSaveable { mutableStateOf(plan?.windowEnd(zone) != null) }
    // With no stored end, the end field starts at the plan date or today. Turning hasEnd on
    // therefore begins from the start date rather than from an empty field.
    val windowEnd = rememberSaveable { mutableStateOf(plan?.windowEnd(zone)?.toString() ?: (plan?.date(zone) ?: LocalDate.now(zone)).toString()) }
    val notes = rememberSaveable { mutableStateOf(plan?.notes.orEmpty()) }
    // The catalog id is read from the raw record's catalog_vaccine_id field. It stays empty when
    // that field is absent.
    val catalogId = rememberSaveable { mutableStateOf(plan?.raw?.text("catalog_vaccine_id").orEmpty()) }
    val catalog = rememberSaveable { mutableStateOf(false) }
    val localError = rememberSaveable { mutableStateOf<String?>(null) }
    val discard = rememberSaveable { mutableStateOf(false) }
    // Every editable field is joined with a NUL separator, so ("ab","c") and ("a","bc") give
    // different summaries.
    fun summary() = listOf(name.value, dose.value, type.value, planned.value, hasEnd.value.toString(), windowEnd.value, notes.value, catalogId.value, window.value.toString()).joinToString("\u0000")
    val initial = rememberSaveable { summary() }
    // The initial summary is taken once, so reverting every change makes the form clean again.
    // This flag drives confirmClose on the sheet.
    val dirty = summary() != initial
    fun persist() {
        try {
            // A blank dose becomes null. Any other value must parse as an integer above zero: "0",
            // "-3" and "abc" all throw, and the catch below turns that into localError instead of
            // calling onSave.
            val trimmedDose = dose.value.trim().ifEmpty { null }?.let { value -> value.toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("剂次请填写大于0的整数") }
            // The planned date must parse as an ISO local date; any other text throws with a date
            // message.
            val date = runCatching { LocalDate.parse(planned.value) }.getOrElse { throw IllegalArgumentException("请填写有效的计划日期") }
            // The end date is parsed only for the "window" type with hasEnd set. Otherwise it is
            // null, whatever text windowEnd still holds.
            val end = (if (type.value == "window" && hasEnd.value) runCatching { LocalDate.parse(windowEnd.value) }.getOrElse { throw IllegalArgumentException("请填写有效的窗口结束日期") } else null)
            // Unchanged notes pass on the plan's original value untouched, which may be null or
            // untrimmed. Changed notes are trimmed, and blank becomes null. For example, original
            // null with an empty field matches and stays null.
            val item = VaccinePlanDraft(
                entityId, name.value, trimmedDose, date, type.value, end,
                if (notes.value == plan?.notes.orEmpty()) plan?.notes else notes.value.trim().ifEmpty { null },
                catalogId.value.ifEmpty { null }, zoneId, window.value,
            )
            // patch runs before onSave. If it throws IllegalArgumentException, the message lands
            // in localError and onSave is not called.
            item.patch(plan, zone)
            onSave(item)
        } catch (e: IllegalArgumentException) {
            // An exception without a message still shows a generic prompt.
            localError.value = e.message ?: "请检查填写内容"
        }
    }
    // localError takes precedence over the caller's error. With unsaved changes the sheet asks
    // before closing, and the discard request only raises the local dialog flag.
    RecordSheet(
        title = if (plan == null) "添加接种安排" else "编辑接种安排",
        category = CareCategory.VACCINE, busy = busy, confirmClose = dirty, onDismiss = onDismiss, onDiscardRequest = { discard.value = true },
        error = localError.value ?: error,
        saveBar = { SaveBar(if (busy) "保存中…" else "保存", { persist() }, enabled = canSave && !busy) },
    ) {
        // The content receives the state holders themselves, so edits inside it write straight
        // into this function's saveable state and feed the dirty check.
        VaccinePlanEditorContent(type, window, localError, busy, catalog, name, catalogId, dose, planned, windowEnd, hasEnd, notes, permissionGranted, onRequestNotificationPermission)
    }
    // Choosing a preset overwrites both the name and catalogId, closes the dialog and clears any
    // local error. The dose and dates are left as they are.
    if (catalog.value) PlanCatalogDialog({ catalog.value = false }, { selected ->
        name.value = selected.name
        catalogId.value = selected.id
        catalog.value = false
        localError.value = null
    })
    // Only the confirm button calls onDismiss. Dismissing the dialog or choosing to keep editing
    // just clears the flag.
    if (discard.value) AlertDialog(
        onDismissRequest = { discard.value = false },
        confirmButton = { TextButton(onClick = { discard.value = false; onDismiss() }) { DiscardLabel() } },
        dismissButton = { TextButton(onClick = { discard.value = false }) { KeepEditingLabel() } },
        title = { DiscardTitle() }, text = { DiscardText() },
    )
}

@Composable
internal fun PlanDateField(value: String, onChange: (String) -> Unit, testTag: String, busy: Boolean) {
    // The platform DatePickerDialog needs an Android Context, so it is read here during
    // composition.
    val context = LocalContext.current
    Column {
        // Typed text and picked dates both go through the same onChange as ISO strings.
        PlanTextField(value, onChange, "日期（年-月-日）", testTag, busy, showIsoPreview = true)
        // The picker opens on the typed date if it parses, else on today. DatePickerDialog counts
        // months from 0, so March goes in as 2, comes back as 2 and is turned back into 3 by the
        // +1.
        TextButton(onClick = {
            val selected = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
            DatePickerDialog(context, { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) }, selected.year, selected.monthValue - 1, selected.dayOfMonth).show()
        }, modifier = Modifier.testTag("$testTag-picker"), enabled = !busy) { PickDateLabel() }
    }
}

@Composable
internal fun PlanTextField(value: String, onChange: (String) -> Unit, label: String, testTag: String, busy: Boolean, numeric: Boolean = false, multiline: Boolean = false, showIsoPreview: Boolean = false) {
    // numeric only switches the keyboard type and does not filter what is typed. Multiline fields
    // grow to at most 4 lines, and all others stay on one line.
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth().testTag(testTag), enabled = !busy, label = { Text(label) }, visualTransformation = if (showIsoPreview) IsoDateDisplay else VisualTransformation.None, keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text), singleLine = !multiline, maxLines = if (multiline) 4 else 1)
}

@Composable
private fun PlanCatalogDialog(onDismiss: () -> Unit, onSelect: (GrowthVaccinePreset) -> Unit) {
    // The query is saved, so the filtered list survives recreation while the dialog is open.
    val search = rememberSaveable { mutableStateOf("") }
    // The catalog is searched again with the current query on every recomposition.
    val rows = GrowthVaccineCatalog.search(search.value)
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { CloseLabel() } }, title = { CatalogTitle() }, text = { Column {
        OutlinedTextField(search.value, { search.value = it }, modifier = Modifier.fillMaxWidth().testTag("vaccine-plan-catalog-search"), label = { SearchLabel() }, singleLine = true)
        if (rows.isEmpty()) Text("没有匹配项，可返回后自行填写。")
        // Rows are keyed by preset id, and the list is capped at 360dp in height so the dialog
        // stays bounded.
        LazyColumn(Modifier.heightIn(max = 360.dp)) { items(rows, key = { it.id }) { preset ->
            TextButton({ onSelect(preset) }, Modifier.fillMaxWidth()) { Text(preset.name) }
        } }
    } })
}

@Composable private fun PickDateLabel() { Text("选择") }

/**
 * The icon's content description also serves as the add button's accessibility label, since the
 * IconButton has no text.
 */
@Composable private fun VaccineAddIcon() { Icon(Icons.Rounded.Add, "安排或记录", tint = BabyLogTheme.colors.tone(CareCategory.VACCINE).strong) }
@Composable private fun AddAppointmentLabel() = Text("预约接种")
@Composable private fun AddWindowLabel() = Text("指定接种月龄")
@Composable private fun AddVaccineLabel() = Text("记录已注射疫苗")
@Composable private fun RecordLabel() = Text("记录")
/**
 * Both destructive confirm labels, delete and discard, use the danger colour, while cancel and
 * keep-editing use the default.
 */
@Composable private fun DeleteConfirmLabel() = Text("删除", color = BabyLogTheme.colors.danger)
@Composable private fun CancelLabel() = Text("取消")
@Composable private fun DeletePlanTitle() = Text("删除接种安排")
@Composable private fun DeletePlanText() = Text("删除后不会生成疫苗记录。")
@Composable private fun DiscardLabel() = Text("放弃", color = BabyLogTheme.colors.danger)
@Composable private fun KeepEditingLabel() = Text("继续编辑")
@Composable private fun DiscardTitle() = Text("放弃未保存的修改？")
@Composable private fun DiscardText() = Text("离开后本次草稿不会保留。")
@Composable private fun CloseLabel() = Text("关闭")
@Composable private fun CatalogTitle() = Text("从疫苗目录填入")
@Composable private fun SearchLabel() = Text("搜索疫苗")
