/*
 * Builds the body of a record editing sheet for two families of records: dated ones (vaccine,
 * milestone, measurement) and timestamped health ones (temperature, custom, symptom). Each sheet
 * starts with a summary card whose caption joins its non-null parts with " · ". A date or time
 * section follows, then the sections picked by `when (type)`, then a collapsible note. Inputs read
 * current values from the `fields` map and write edits back through `fields.change` together with
 * the form JSON state, and most edits also clear the local error. The private helpers return
 * `ColumnScope` lambdas that are handed to `FormSection` as its body.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CollapsibleNote
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.RecordSummaryCard
import java.time.LocalDate
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.healthJaundiceAreas
import com.briteto.babylog.cloud.model.healthJaundiceMethods
import com.briteto.babylog.cloud.model.healthSymptomOptions
import com.briteto.babylog.cloud.model.healthTemperatureMethods
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.friendlyRecordTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
internal fun ColumnScope.RecordSheetContent(
    category: CareCategory,
    babyDisplayName: String?,
    title: String,
    known: Boolean,
    type: String,
    dateState: MutableState<String>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
    formJsonState: MutableState<String>,
    fields: Map<String, String>,
    catalogOpenState: MutableState<Boolean>,
    manufacturerSuggestions: List<String>,
    notesState: MutableState<String>,
) {
    // Falls back to the raw stored text when the date cannot be parsed.
    val parsedDate = if (known) {
        // `LocalDate.parse` accepts only ISO-8601 local dates. `runCatching` also covers any
        // failure inside `ParentDateText.fullDate`.
        runCatching { ParentDateText.fullDate(LocalDate.parse(dateState.value)) }.getOrDefault(dateState.value)
    } else {
        "日期未记录"
    }
    // `takeIf` turns a blank baby name into null, so `listOfNotNull` drops it and the caption
    // never starts with a separator. Title and date are always present, so an empty name gives
    // "title · date".
    RecordSummaryCard(category, listOfNotNull(babyDisplayName?.takeIf { it.isNotBlank() }, title, parsedDate).joinToString(" · "))
    FormSection("日期", null) {
        // The date section receives the form JSON and fields as well as the date state, so it can
        // read or update form data alongside the date.
        DateKnownSection(type, known, dateState, localErrorState, busy, formJsonState, fields)
    }
    // `VaccineFormSection` and `MilestoneFormSection` return `ColumnScope` lambdas, which are
    // invoked with the `FormSection` receiver via `(this)`. Any other type gets no type-specific
    // section, only the date and the note.
    when (type) {
        "vaccine" -> FormSection("接种信息", null) { VaccineFormSection(busy, catalogOpenState, fields, formJsonState, localErrorState, manufacturerSuggestions)(this) }
        "milestone" -> FormSection("成长瞬间", null) { MilestoneFormSection(busy, catalogOpenState, formJsonState, fields, localErrorState, category)(this) }
        "measurement" -> {
            // Measurement records get two sections: one for the measured values and one for where
            // they came from.
            FormSection("测量值（至少一项）", null) { FieldInputsSection(formJsonState, fields, localErrorState, busy) }
            FormSection("测量来源", null) { SourceChoicesSection(formJsonState, fields, category, busy) }
        }
    }
    // The current note text is passed for the collapsed display, and the editor is the expandable
    // content.
    CollapsibleNote(notesState.value) { CollapsibleNoteContent(notesState, localErrorState, busy) }
}

@Composable
internal fun ColumnScope.RecordSheetContent(
    category: CareCategory,
    babyDisplayName: String?,
    title: String,
    type: String,
    zone: ZoneId,
    base: JsonObject,
    original: CloudEvent?,
    supported: Boolean,
    fields: Map<String, String>,
    timestamp: MutableState<String>,
    localError: MutableState<String?>,
    busy: Boolean,
    formJson: MutableState<String>,
    babyBirthDate: String?,
    areas: Set<String>,
    areasJson: MutableState<String>,
    notes: MutableState<String>,
) {
    // The caption order is name, title, symptom label, then time. The label is found by matching
    // the stored `symptom_type` id against the first element of each option pair. An unknown id
    // yields null and is left out.
    val caption = listOfNotNull(
        babyDisplayName?.takeIf(String::isNotBlank),
        title,
        if (type == "symptom") healthSymptomOptions.firstOrNull { it.first == fields.enteredValue("symptom_type") }?.second else null,
        friendlyRecordTime(timestamp.value, healthEditTime, LocalDate.now(zone)),
    ).joinToString(" · ")
    RecordSummaryCard(category, caption)
    FormSection(title = "时间", body = { RecordTimeField(timestamp, localError, busy)(this) })
    // Only temperature, custom and symptom records get type sections. Any other type shows just
    // the time, the note and possibly the banner.
    when (type) {
        "temperature" -> FormSection(title = "实测体温", body = {
            TemperatureFields(formJson, fields, localError, busy, category, original, zone, timestamp, babyBirthDate)(this)
        })

        "custom" -> FormSection(title = "自定义事件", body = { TitleAndValueFields(formJson, fields, localError, busy)(this) })
        "symptom" -> {
            FormSection(
                title = "症状类型",
                body = symptomTypeContent(original, fields, formJson, localError, category, busy),
            )
            // Both conditions must hold. A `celsius` key that is absent gives null and one stored
            // as JSON null gives `JsonNull`, and either case hides this section. So the fever
            // measurement fields appear only when the base record already carries a temperature.
            if (fields.enteredValue("symptom_type") == "fever" && base["celsius"] != null && base["celsius"] != JsonNull) {
                FormSection(
                    title = "原记录中的测量值",
                    body = feverContent(formJson, fields, localError, busy, category),
                )
            }
            // Jaundice adds sections for observed areas, recording method, bilirubin and doctor
            // notes, plus fixed guidance text.
            if (fields.enteredValue("symptom_type") == "jaundice") {
                FormSection(
                    title = "观察部位（选填）", body = areasContent(areas, busy, areasJson),
                )
                FormSection(title = "记录方式", body = {
                    val value = fields.enteredValue("measurement_method")
                    HealthChoices(
                        items = healthJaundiceMethods, selected = value,
                        onSelect = { fields.change(formJson, "measurement_method", it) },
                        category = category, enabled = !busy,
                    )
                    if (original != null && healthJaundiceMethods.none { it.first == fields.enteredValue("measurement_method") }) {
                        // This appears for an existing record whose stored method matches no id in
                        // `healthJaundiceMethods`. The stored value is kept until another choice
                        // is selected.
                        Text("原记录的方式保持原样，可在确认后选择。", style = MaterialTheme.typography.bodySmall)
                    }
                })
                // The value and the unit are stored under separate keys. The unit choice ids are
                // "mg/dL" and "umol/L", while the second is displayed as "µmol/L".
                FormSection(title = "胆红素（选填）", body = {
                    val value = fields.enteredValue("bilirubin_value")
                    HealthField(
                        value,
                        {
                            // Editing the number clears the local error. Changing the unit below
                            // does not clear it.
                            fields.change(formJson, "bilirubin_value", it)
                            localError.value = null
                        },
                        "数值",
                        "record-jaundice-bilirubin",
                        busy,
                        true,
                    )
                    val unitId = fields.enteredValue("bilirubin_unit")
                    HealthChoices(
                        items = listOf("mg/dL" to "mg/dL", "umol/L" to "µmol/L"),
                        selected = unitId,
                        onSelect = { fields.change(formJson, "bilirubin_unit", it) },
                        category = category,
                        enabled = !busy,
                    )
                    if (
                        original != null &&
                        fields.enteredValue("bilirubin_unit") !in setOf("mg/dL", "umol/L")
                    ) {
                        // The unit check below compares stored ids, not labels. An existing record
                        // with any other unit keeps it, and this hint asks the user to confirm the
                        // unit before changing the number.
                        Text(
                            "原记录的单位保持原样；修改数值前请确认单位。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("可只保留观察；不据此判断风险或治疗阈值。", style = MaterialTheme.typography.bodySmall)
                })
                FormSection(title = "医生备注（选填）", body = { DoctorNotesField(formJson, fields, busy)(this) })
                // This note is shown only when editing an existing record.
                if (original != null) {
                    Text(
                        "原记录中的检查时间、复查安排、照光等其他信息会继续保留。",
                        color = BabyLogTheme.colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "记录仅供复查和就诊沟通参考。如宝宝明显变黄、吃奶差、嗜睡、尿布明显减少或精神状态异常，请及时联系医生。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    CollapsibleNote(value = notes.value, edit = { NoteField(notes, localError, busy)(this) })
    // The banner is added after all sections whenever `supported` is false. The form above is
    // still rendered.
    if (!supported) StatusBanner("这条记录包含暂不支持编辑的内容，可保留原记录查看。")
}

/**
 * The lambda is returned rather than composed here; `FormSection` runs it as its body. Picking a
 * type rewrites `symptom_type`, which on the next composition decides whether the fever or
 * jaundice sections appear.
 */
private fun symptomTypeContent(
    original: CloudEvent?,
    fields: Map<String, String>,
    formJson: MutableState<String>,
    localError: MutableState<String?>,
    category: CareCategory,
    busy: Boolean,
): @Composable ColumnScope.() -> Unit = {
    HealthChoices(healthSymptomOptions, fields.enteredValue("symptom_type"), {
        fields.change(formJson, "symptom_type", it)
        localError.value = null
    }, category, !busy)
    // Shown only for an existing record whose stored type matches no option.
    if (original != null && healthSymptomOptions.none { it.first == fields.enteredValue("symptom_type") }) {
        Text("原记录的类型保持原样，可在确认后选择。", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Both the temperature value and the measuring method are edited here, and each edit clears the
 * local error.
 */
private fun feverContent(
    formJson: MutableState<String>,
    fields: Map<String, String>,
    localError: MutableState<String?>,
    busy: Boolean,
    category: CareCategory,
): @Composable ColumnScope.() -> Unit = {
    HealthField(fields.enteredValue("celsius"), {
        fields.change(formJson, "celsius", it)
        localError.value = null
    }, "体温（°C）", "record-fever-value", busy, true)
    HealthChoices(healthTemperatureMethods, fields.enteredValue("measure_method"), {
        fields.change(formJson, "measure_method", it)
        localError.value = null
    }, category, !busy)
}

/**
 * The new list is computed from the `areas` set passed in, not by re-parsing `areasJson`. For
 * example, with areas {"b"}, clicking "a" writes ["a","b"] as a JSON string, and clicking "b"
 * writes [].
 */
private fun areasContent(
    areas: Set<String>,
    busy: Boolean,
    areasJson: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    // Each chip adds or removes its area; the stored list stays sorted.
    healthJaundiceAreas.forEach { (value, label) ->
        val selected = value in areas
        // Chips are disabled while `busy` is true, like every other input in the sheet.
        FilterChip(
            selected = selected,
            onClick = {
                areasJson.value = JsonArray((if (selected) areas - value else areas + value).sorted().map { JsonPrimitive(it) }).toString()
            },
            label = { Text(label) },
            enabled = !busy,
        )
    }
}
