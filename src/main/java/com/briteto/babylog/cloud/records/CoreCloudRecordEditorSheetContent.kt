/*
 * Renders the body of a sheet that creates or edits a feeding, sleep or diaper record. One class
 * bundles the inputs: fixed context values plus MutableState holders the caller owns. Its
 * ColumnScope invoke extension reads these values and hands them to child composables, so edits
 * flow back through the shared states and not through return values. The input callbacks written
 * in this file clear localError whenever they change a field, so an old message goes away once the
 * user edits. A separate composable starts a new nursing timer through onTimerChange.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CollapsibleNote
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.Haptics
import com.briteto.babylog.ui.RecordSummaryCard
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.ToggleRow
import com.briteto.babylog.ui.friendlyRecordTime
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import androidx.compose.runtime.MutableState

/**
 * Plain fields are snapshots taken for one composition, while the MutableState fields are shared
 * with the caller, which reads them back. wakeUp puts a sleep record into ending mode, where the
 * wake-up time comes first.
 */
internal class CoreCloudRecordEditorSheetContent(
  val wakeUp: Boolean,
  val category: CareCategory,
  val babyDisplayName: String?,
  val type: String,
  val method: MilkMethod?,
  val zone: ZoneId,
  val activeTimer: NursingTimerState?,
  val original: CloudEvent?,
  val initialData: JsonObject?,
  val busy: Boolean,
  val onTimerChange: (NursingTimerState?) -> Unit,
  val localError: MutableState<String?>,
  val initial: Instant,
  val recent: List<CloudEvent>,
  val babyId: String,
  val babyBirthDate: LocalDate,
  val presetHistoryComplete: Boolean,
  val showMinutes: Boolean,
  val showAmount: Boolean,
  val alsoOther: MutableState<Boolean>,
  val ongoing: MutableState<Boolean>,
  val diaper: MutableState<String>,
  val data: JsonObject,
  val end: MutableState<String>,
  val timestamp: MutableState<String>,
  val methodKey: MutableState<String?>,
  val haptics: Haptics,
  val initialPresetMethod: MilkMethod?,
  val inherited: MilkMethod?,
  val onAdjustNursingStart: (NursingTimerState, Instant, (String) -> Unit) -> Unit,
  val canSave: Boolean,
  val originalStart: Instant?,
  val minutes: MutableState<String>,
  val feedType: String,
  val amount: MutableState<String>,
  val startExpanded: MutableState<Boolean>,
  val tags: MutableState<JsonObject>,
  val notes: MutableState<String>,
) {
    /**
     * Because this is an operator extension on ColumnScope, a caller inside a Column can invoke an
     * instance like a function. Children are emitted in order: summary card, start-time section,
     * type-specific fields, notes.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                // In wake-up mode the preview follows the end time because that is the field being
                // edited; otherwise it follows the start timestamp. Both are raw text.
                val previewTime = when {
                    wakeUp -> end.value
                    else -> timestamp.value
                }
                // The parts are joined with " · " and null parts are dropped. A blank baby name is
                // left out, and the method title appears only for feedings. Any type other than
                // feeding or sleep gets the diaper label. For example, a named baby's bottle
                // feeding gives four parts: name, type, method title, time.
                RecordSummaryCard(
                    category,
                    listOfNotNull(
                        babyDisplayName?.takeIf { it.isNotBlank() },
                        when (type) {
                            "feeding" -> "喂奶"
                            "sleep" -> "睡眠"
                            else -> "换尿布"
                        },
                        method?.title?.takeIf { type == "feeding" },
                        friendlyRecordTime(previewTime, recordEditTimeFormatter, LocalDate.now(zone)),
                    ).joinToString(" · "),
                )
                // The start-time section is hidden while a nursing timer runs, because the timer
                // holds the start, and in wake-up mode, where the start time sits behind a toggle
                // further down.
                if (activeTimer == null && !wakeUp) {
                    FormSection(if (type == "sleep") "入睡" else "时间") {
                        CoreCloudRecordEditorTimeContent(type, timestamp, localError, busy, zone)
                    }
                }
                // An unrecognised type adds no fields here and shows only the summary, time and
                // notes.
                when (type) {
                    "feeding" -> {
                        FormSection("喂奶方式") {
                            CoreCloudRecordEditorMethodContent(methodKey, localError, haptics, busy, activeTimer, initialPresetMethod, inherited)
                        }
                        // While a timer is active, the timer section replaces the manual start
                        // button, the presets, the duration and amount fields and the companion
                        // toggle.
                        if (activeTimer != null) {
                            FormSection("亲喂计时") {
                                CoreCloudRecordEditorNursingContent(
                                    onAdjustNursingStart = onAdjustNursingStart,
                                    activeTimer = activeTimer,
                                    busy = busy,
                                    onTimerChange = onTimerChange,
                                    localErrorState = localError,
                                    canSave = canSave,
                                )
                            }
                        } else {
                            // The timer is offered only for a new direct feeding, one with no
                            // existing event and no prefilled data.
                            if (method == MilkMethod.DIRECT && original == null && initialData == null) {
                                StartNursingTimerButton(onTimerChange, localError, busy)
                            }
                            // Presets are computed relative to the entered time. If the text does
                            // not parse, the code falls back to initial, so a half-typed time
                            // never throws during composition.
                            val entryTime = runCatching {
                                parseRecordLocalTime(timestamp.value, originalStart ?: initial, zone)
                            }.getOrDefault(initial)
                            // excludingId keeps the record being edited out of its own preset
                            // history. The bottle presets below take the same arguments.
                            val durationQuickOptions = FeedingQuickPresets.duration(
                                events = recent,
                                babyId = babyId,
                                birthDate = babyBirthDate,
                                reference = entryTime,
                                zone = zone,
                                excludingId = original?.id,
                                historyComplete = presetHistoryComplete,
                            )
                            val bottleQuickOptions = FeedingQuickPresets.bottle(
                                events = recent,
                                babyId = babyId,
                                birthDate = babyBirthDate,
                                reference = entryTime,
                                zone = zone,
                                excludingId = original?.id,
                                historyComplete = presetHistoryComplete,
                            )
                            if (showMinutes) {
                                FormSection("亲喂时长") {
                                    CoreCloudRecordEditorDurationContent(minutes, localError, durationQuickOptions, busy)
                                }
                            }
                            // The label differs between formula and the other methods, but both
                            // use the same amount state and bottle presets.
                            if (showAmount) {
                                FormSection(if (method == MilkMethod.FORMULA) "奶量" else "瓶喂量") {
                                    AmountSection(original, babyId, recent, feedType, amount, localError, bottleQuickOptions, busy, originalStart, initial, zone, timestamp)
                                }
                            }
                            // The companion toggle appears only for bottle and direct feedings,
                            // with a different label for each. Flipping it also clears localError.
                            if (method == MilkMethod.BOTTLE || method == MilkMethod.DIRECT) {
                                ToggleRow(if (method == MilkMethod.DIRECT) "同时补记瓶喂母乳" else "同时补记亲喂时长", alsoOther.value, { alsoOther.value = it; localError.value = null }, enabled = !busy)
                            }
                        }
                    }
                    "sleep" -> {
                        // This toggle shows the inverse of ongoing: switching it on marks the
                        // sleep as finished. It is hidden in wake-up mode.
                        if (!wakeUp) {
                            ToggleRow("宝宝已经醒了", !ongoing.value, {
                                ongoing.value = !it
                                localError.value = null
                            }, enabled = !busy)
                        }
                        // An end time and net duration can be entered only when the sleep is not
                        // ongoing. Otherwise only the explanatory text is shown.
                        if (!ongoing.value) {
                            FormSection("醒来") {
                                // TimeRowContent returns a function, which is applied here to the
                                // section's receiver scope.
                                TimeRowContent(end, localError, recordEditTimeFormatter, busy)(this)
                            }
                            // In wake-up mode, editing the start time is opt-in. startExpanded
                            // lives in caller state, so the choice survives recomposition.
                            if (wakeUp) {
                                SettingsGroup {
                                    ToggleRow("调整入睡时间", startExpanded.value, { startExpanded.value = it }, enabled = !busy)
                                }
                                if (startExpanded.value) {
                                    FormSection("入睡") {
                                        CoreCloudRecordEditorTimeContent(type, timestamp, localError, busy, zone)
                                    }
                                }
                            }
                            // Net sleep uses the same minutes state as the nursing duration field.
                            // The hint tells the user that leaving it empty means the duration
                            // comes from the start and end times.
                            FormSection("净睡眠（选填）") {
                                OutlinedTextField(minutes.value, {
                                    minutes.value = it
                                    localError.value = null
                                }, Modifier.fillMaxWidth(), label = { Text("净睡眠（分钟，选填）") }, supportingText = { Text("不填则由入睡和醒来时间自动计算") }, enabled = !busy)
                            }
                        } else {
                            Text("保存入睡后，可以在这条记录里结束睡眠。进行中的睡眠不计入已完成时长。", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    "diaper" -> DiaperFields(diaper.value, { diaper.value = it; localError.value = null }, data, tags.value, { tags.value = it }, busy)
                    else -> {}
                }
                // The note stays collapsed behind its current text until it is opened. The note
                // content is given the busy flag and the error state like the other fields.
                CollapsibleNote(notes.value) {
                    CoreCloudRecordEditorNoteContent(busy, notes, localError)
                }
    }
}

/** Starts the nursing timer now. */
@Composable
internal fun StartNursingTimerButton(onTimerChange: (NursingTimerState?) -> Unit, localError: MutableState<String?>, busy: Boolean) {
    // The button is disabled while busy, so a timer cannot be started during a pending save.
    OutlinedButton(
        onClick = {
            val now = Instant.now()
            try {
                // startedAt and runningSince share one instant, so the timer starts running with
                // zero elapsed time.
                onTimerChange(NursingTimerState(startedAt = now, runningSince = now))
            } catch (e: Exception) {
                // Only exceptions thrown synchronously by onTimerChange are caught here. The
                // exception message, or a fallback, is shown through localError.
                localError.value = e.message ?: "计时未保存，请重试"
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("record-start-nursing-timer"),
        enabled = !busy,
        content = { Text("开始亲喂计时") },
    )
}
