/*
 * Renders the birth-measurement block of the baseline form: a header whose subtitle shows the
 * baby's parsed birth date, then three numeric fields for weight, length and head circumference.
 * Each field reads its text from a caller-owned MutableState and writes edits straight back into
 * it, so the caller keeps the values. The one editable flag applies to all three fields alike.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SectionHeader

/** 出生时测量表单块：体重、身长、头围三项。 */
internal class BabyBaselineBirthMeasureFields(
    private val baby: CloudBaby,
    private val birthWeight: MutableState<String>,
    private val editable: Boolean,
    private val birthHeight: MutableState<String>,
    private val birthHead: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only references are copied here, so the three MutableState objects stay shared with the
        // caller.
        val baby = baby
        val birthWeight = birthWeight
        val editable = editable
        val birthHeight = birthHeight
        val birthHead = birthHead
            // The birth date string is parsed with parseCloudBirthDate, then formatted by
            // ParentDateText.fullDate.
            SectionHeader(
                "出生时测量",
                subtitle = "${ParentDateText.fullDate(parseCloudBirthDate(baby.birthDate))} · 知道哪项填哪项",
            )
            // Any string the field passes to the lambda replaces the state value, and that value
            // is shown on the next recomposition.
            BaselineNumberField(birthWeight.value, { birthWeight.value = it }, "出生体重（kg）", editable, "baseline-birth-weight")
            BaselineNumberField(birthHeight.value, { birthHeight.value = it }, "出生身长（cm）", editable, "baseline-birth-height")
            BaselineNumberField(birthHead.value, { birthHead.value = it }, "出生头围（cm）", editable, "baseline-birth-head")
    }
}
