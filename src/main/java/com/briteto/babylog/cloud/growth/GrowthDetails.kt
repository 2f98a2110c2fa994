/*
 * Renders the growth screens for one baby: a dialog explaining age and its reference basis, a
 * before/after card for profile edits, a dialog for one measurement, and a paged history list.
 * GrowthHistoryBrowser turns the events into points with GrowthPresentation.build and derives
 * quality notes from those points. It also holds the selected measurement in state. Tapping a row
 * that has a measurement sets that selection and opens GrowthPointDetails. Edit, delete and close
 * in that dialog clear the selection first, then pass the event to the caller's callback. Age
 * lines come from GrowthAgeExplanation.lines, using today in the age dialog and the measurement
 * date in the point dialog.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.growthDisplayDetail
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.SubpageScaffold

import java.time.LocalDate

/**
 * Shows the age explanation in a dialog; the "编辑资料" button appears only when onEditProfile is
 * non-null, and both dismissal and "知道了" call onClose.
 */
@Composable
fun GrowthAgeDetails(baby: CloudBaby, onClose: () -> Unit, onEditProfile: (() -> Unit)? = null) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("知道了") } },
        dismissButton = { onEditProfile?.let { TextButton(onClick = it) { Text("编辑资料") } } },
        title = { Text("年龄与参考依据") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LocalDate.now() is read on every recomposition, so the ages shown follow the
                // current day rather than any measurement date.
                GrowthAgeExplanation.lines(baby, LocalDate.now()).forEach { Text(it) }
            }
        },
    )
}

/** Reviews the before/after impact of profile changes; shows nothing when no relevant field changed. */
@Composable
fun GrowthProfileImpactReview(original: CloudBaby, updated: CloudBaby, date: LocalDate = LocalDate.now()) {
    // Both profiles are resolved against the same date, so any difference between before and after
    // comes only from the profile edit.
    val before = GrowthAge.resolve(original, date)
    val after = GrowthAge.resolve(updated, date)
    // These raw keys are the birth-source fields; they are compared as raw map values, not as
    // parsed values.
    val sourceKeys = listOf("is_preterm", "gestational_age_weeks", "gestational_age_days", "due_date", "corrected_age_enabled")
    // The card appears if any of these differ: birth date, the resolved age, gender text, or any
    // birth-source key.
    val changed = original.birthDate != updated.birthDate || before != after ||
        original.raw.text("gender") != updated.raw.text("gender") ||
        sourceKeys.any { original.raw[it] != updated.raw[it] }
    // Returning early means nothing is emitted at all, not an empty card.
    if (!changed) return
    BabyLogCard(Modifier.testTag("growth-profile-impact")) {
        SectionHeader("成长参考将更新")
        // The source summary lines appear only when a birth-source key changed; a change to only
        // birth date or gender skips them.
        if (sourceKeys.any { original.raw[it] != updated.raw[it] }) {
            Text("原资料：${sourceText(original)}", style = MaterialTheme.typography.bodySmall)
            Text("保存后：${sourceText(updated)}", style = MaterialTheme.typography.bodySmall)
            Text("只保留明确选择的出生资料来源；切换为非早产会清除已填写孕周与预产期资料。", style = MaterialTheme.typography.bodySmall)
        }
        // A null actual age shows as "待确认" and a null reference age as "暂不适用", on either side of
        // the arrow.
        Text("实际年龄：${before.actualDays?.let { "${it}天" } ?: "待确认"} → ${after.actualDays?.let { "${it}天" } ?: "待确认"}")
        Text("参考年龄：${before.referenceDays?.let { "${it}天" } ?: "暂不适用"} → ${after.referenceDays?.let { "${it}天" } ?: "暂不适用"}")
        Text("出生日期、性别和早产资料会影响历史测量的参考年龄与近似百分位；测量原值和记录日期保持原样。", style = MaterialTheme.typography.bodySmall)
        // Only the updated profile's conflict flag is checked.
        if (after.sourceConflict) Text("两项出生资料不一致，请先确认要保留的来源。", color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Joins the non-null parts with " · ". For example, weeks "34", no days, no due date and
 * corrected_age_enabled "true" give "出生孕周34周（天数未填写） · 校正开启". Correction reads as off only when the
 * text is exactly "false", so a missing key shows "校正开启". Days appear only alongside weeks.
 */
private fun sourceText(baby: CloudBaby): String {
    val weeks = baby.raw.text("gestational_age_weeks")
    val days = baby.raw.text("gestational_age_days")
    // runCatching turns a due date that fails to parse into null, so that part is left out
    // silently.
    val due = baby.raw.text("due_date")?.let { runCatching { parseCloudBirthDate(it) }.getOrNull() }
    return listOfNotNull(
        weeks?.let { "出生孕周${it}周${days?.let { d -> "${d}天" } ?: "（天数未填写）"}" },
        due?.let { "已填写预产期$it" },
        if (baby.raw.text("corrected_age_enabled") == "false") "校正关闭" else "校正开启",
    ).joinToString(" · ")
}

/**
 * Lists every metric that has a value on this point, adds a percentile when a reference exists for
 * the baby's gender, and offers edit and delete only when allowed.
 */
@Composable
fun GrowthPointDetails(
    point: GrowthMeasurement,
    baby: CloudBaby,
    quality: List<String>,
    canEdit: Boolean,
    canDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("知道了") } },
        title = { Text("${ParentDateText.fullDate(point.date)}的测量") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A missing source falls back to "测量来源未填写".
                Text(point.source ?: "测量来源未填写")
                // Weight-for-length is only meaningful when a length was measured.
                GrowthMetric.entries
                    .filter { metric -> metric != GrowthMetric.WEIGHT_LENGTH || point.value(GrowthMetric.LENGTH) != null }
                    .forEach { metric ->
                        point.value(metric)?.let { value ->
                            val percentile = point.reference(metric, baby.raw.text("gender"))
                                ?.let { GrowthReferenceMath.percentile(value, it) }
                            // The percentile is appended after " · " only when one was computed;
                            // otherwise the line ends at the unit.
                            Text("${metric.title}：${GrowthPresentation.number(value)} ${metric.unit}${percentile?.let { " · $it" }.orEmpty()}")
                        }
                    }
                quality.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Age lines are computed for the measurement date, not today, so they describe the
                // baby's age when it was measured.
                GrowthAgeExplanation.lines(baby, point.date).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (canEdit) TextButton(onClick = onEdit, Modifier.testTag("growth-point-edit")) { Text("编辑测量") }
                if (canDelete) TextButton(onClick = onDelete, Modifier.testTag("growth-point-delete")) { Text("删除测量") }
            }
        },
    )
}

/**
 * Shows a paged list of growth events. kind changes only the title and the empty-state text; the
 * refresh label stays "测量点".
 */
@Composable
fun GrowthHistoryBrowser(
    baby: CloudBaby,
    events: List<CloudEvent>,
    loading: Boolean,
    hasOlder: Boolean,
    hasNewer: Boolean,
    error: String?,
    onOlder: () -> Unit,
    onNewer: () -> Unit,
    onRefresh: () -> Unit,
    canEdit: (CloudEvent) -> Boolean,
    canDelete: (CloudEvent) -> Boolean,
    onEdit: (CloudEvent) -> Unit,
    onDelete: (CloudEvent) -> Unit,
    onBack: () -> Unit,
    onAdd: (() -> Unit)? = null,
    kind: String = "measurement",
) {
    // Points are rebuilt only when baby or events change, and quality notes only when points
    // change.
    val points = remember(baby, events) { GrowthPresentation.build(baby, events) }
    val quality = remember(points) { GrowthMeasurementQuality.notes(points) }
    // Because the selection is keyed on baby and points, a reload or a change of baby resets it to
    // null, which closes an open detail dialog.
    var selected by remember(baby, points) { mutableStateOf<GrowthMeasurement?>(null) }
    SubpageScaffold(
        title = if (kind == "milestone") "里程碑记录" else "测量点",
        onBack = onBack,
        actions = {
            onAdd?.let { TextButton(onClick = it, Modifier.testTag("growth-add-measurement")) { Text("记录") } }
            PageRefreshMenu("测量点", onRefresh, "growth-history-refresh", !loading)
        },
    ) {
        CloudErrorBanner(error)
        // The empty state depends on events, not points, so events with no parsed measurement
        // still show as rows.
        if (events.isEmpty()) {
            BabyLogEmptyState(
                if (kind == "milestone") "还没有重大里程碑记录" else "还没有有效测量点",
                if (kind == "milestone") "首次睁眼、独坐等重要时刻会逐时间展示。" else "K线由测量值生成；点此补充体重、身长或头围。",
                "growth-history-empty",
            )
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column {
                    // Each row searches the measurements for its event id. A row is clickable only
                    // when a match exists, and every row except the last gets a divider.
                    events.forEachIndexed { index, event ->
                        GrowthHistoryRow(event, points.measurements.firstOrNull { it.event.id == event.id }, baby.raw.text("gender"), points.measurements.any { it.event.id == event.id }, index < events.lastIndex, onClick = {
                            points.measurements.firstOrNull { it.event.id == event.id }?.let { selected = it }
                        })
                    }
                    OlderNewerControls(
                        hasNewer = hasNewer,
                        onNewer = onNewer,
                        hasOlder = hasOlder,
                        onOlder = onOlder,
                        prefix = "growth-history",
                        busy = loading,
                        edge = BabyLogTheme.colors.hairline,
                    )
                }
            }
        }
    }
    // The dialog sits outside the scaffold. Notes are looked up by event id, with an empty list
    // when none exist.
    selected?.let { point ->
        GrowthPointDetails(point, baby, quality[point.event.id] ?: emptyList(), canEdit(point.event), canDelete(point.event), onEdit = { selected = null; onEdit(point.event) }, onDelete = { selected = null; onDelete(point.event) }, onClose = { selected = null })
    }
}

/**
 * Draws one history row: date, a summary line, and at most one percentile line.
 */
@Composable
internal fun GrowthHistoryRow(
    event: CloudEvent,
    point: GrowthMeasurement?,
    gender: String?,
    clickable: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // A measurement row lists weight, length and head values. With no point, it uses
    // growthDisplayDetail, or "" if that is null. A milestone row uses milestoneTitle, and every
    // other type uses vaccineTitle.
    val valueText = if (event.type == "measurement") point?.let {
        listOf(GrowthMetric.WEIGHT, GrowthMetric.LENGTH, GrowthMetric.HEAD)
            .mapNotNull { metric -> it.value(metric)?.let { value -> "${metric.title} ${GrowthPresentation.number(value)} ${metric.unit}" } }
            .joinToString(" · ")
    } ?: growthDisplayDetail(event).orEmpty()
    else if (event.type == "milestone") GrowthPresentation.milestoneTitle(event) else GrowthPresentation.vaccineTitle(event)
    // The first metric with a value, in the order weight, length, head, is the one whose
    // percentile is shown. For example, a point with only length and head picks LENGTH.
    val percentileMetric = point?.let { listOf(GrowthMetric.WEIGHT, GrowthMetric.LENGTH, GrowthMetric.HEAD).firstOrNull { metric -> point.value(metric) != null } }
    val percentile = if (point != null && percentileMetric != null) {
        // The value here is non-null, because percentileMetric was chosen for having one.
        point.reference(percentileMetric, gender)
            ?.let { GrowthReferenceMath.percentile(point.value(percentileMetric)!!, it) }
    } else null
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(if (clickable) Modifier.clickable(onClickLabel = "查看记录详情", role = Role.Button, onClick = onClick) else Modifier)
            .padding(16.dp)
            // Read the row's texts as one element for accessibility.
            .semantics(mergeDescendants = true) {},
    ) {
        Text(GrowthPresentation.dateText(event), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        Text(valueText, style = MaterialTheme.typography.bodyLarge)
        // percentileMetric is non-null whenever percentile is, since percentile is computed only
        // in that case.
        percentile?.let { Text("${percentileMetric!!.title} · $it", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
    }
    // The divider sits outside the clickable column, so it is not part of the tap target.
    if (showDivider) HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        color = BabyLogTheme.colors.hairline,
    )
}
