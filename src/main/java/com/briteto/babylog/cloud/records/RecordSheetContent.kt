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
        runCatching { ParentDateText.fullDate(LocalDate.parse(dateState.value)) }.getOrDefault(dateState.value)
    } else {
        "日期未记录"
    }
    // A blank or null baby name is dropped rather than leaving an empty segment, so the summary
    // reads as name, title and date joined by " · ", or just title and date.
    RecordSummaryCard(category, listOfNotNull(babyDisplayName?.takeIf { it.isNotBlank() }, title, parsedDate).joinToString(" · "))
    FormSection("日期", null) {
        DateFieldSection(type, known, dateState, localErrorState, busy, formJsonState, fields)
    }
    // Any other type gets only the date and note sections, since no branch adds fields for it;
    // measurements get two sections.
    when (type) {
        "vaccine" -> FormSection("接种信息", null) { VaccineInfoSection(busy, catalogOpenState, fields, formJsonState, localErrorState, manufacturerSuggestions) }
        "milestone" -> FormSection("成长瞬间", null) { MilestoneSection(busy, catalogOpenState, formJsonState, fields, localErrorState, category) }
        "measurement" -> {
            FormSection("测量值（至少一项）", null) { MeasurementValuesSection(formJsonState, fields, localErrorState, busy) }
            FormSection("测量来源", null) { MeasurementSourceSection(formJsonState, fields, category, busy) }
        }
    }
    CollapsibleNote(notesState.value) { CollapsibleNoteContent(notesState, localErrorState, busy) }
}
