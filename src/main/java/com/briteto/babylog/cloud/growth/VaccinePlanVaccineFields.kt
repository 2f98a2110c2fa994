/*
 * Renders the vaccine part of a plan form: a button to open the catalog, a vaccine name field and
 * an optional dose field, all writing into caller-owned MutableState. The button only sets
 * catalogOpen to true. catalog holds the id of a chosen preset, and editing the name keeps that id
 * only while GrowthVaccineCatalog.exactMatch maps the new text to that same preset. Each edit
 * clears localError.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog

internal class VaccinePlanVaccineFields(
    private val busy: Boolean,
    private val catalogOpen: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val catalog: MutableState<String>,
    private val localError: MutableState<String?>,
    private val dose: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        OutlinedButton(
            onClick = { catalogOpen.value = true },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("vaccine-plan-catalog"),
        ) {
            Text("从 WHO / 国家免疫规划推荐", textAlign = TextAlign.Start)
        }
        PlanTextField(
            value = name.value,
            label = "疫苗名称",
            testTag = "vaccine-plan-name",
            busy = busy,
            onChange = { next ->
                name.value = next
                val preset = GrowthVaccineCatalog.exactMatch(next)
                // Drop the catalog selection once the typed name no longer matches its preset.
                if (preset?.id != catalog.value) {
                    // If catalog holds id A and the edited name matches no preset, null differs
                    // from A and catalog is cleared. If the name matches a different preset B, B's
                    // id is not taken up here; catalog is still set to "".
                    catalog.value = ""
                }
                localError.value = null
            },
        )
        // The dose is stored exactly as typed; it is not parsed or checked here.
        PlanTextField(
            value = dose.value,
            label = "第几剂（选填）",
            testTag = "vaccine-plan-dose",
            busy = busy,
            onChange = {
                dose.value = it
                localError.value = null
            },
        )
    }
}
