/*
 * Shows a reference header and row for the first vaccine plan. The title is the plan's name plus
 * its dose number when present. The subtitle joins a short date with whether the plan is an
 * appointment or a window. Tapping sets the shared section to "plans".
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.growth.GrowthDestinationRow
import com.briteto.babylog.cloud.growth.VaccinePlansUiState
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SectionHeader

@Composable
internal fun VaccinePlanRow(
    plans: VaccinePlansUiState,
    section: MutableState<String>,
) {
    // An empty plan list renders nothing, not even the header.
    plans.plans.firstOrNull()?.let { plan ->
        SectionHeader("本阶段参考")
        GrowthDestinationRow(
            title = plan.name + plan.doseNumber?.let { " 第${it}剂" }.orEmpty(),
            subtitle = "${ParentDateText.shortDate(plan.date())} · ${
                if (plan.planType == "appointment") "已预约" else "接种窗口"
            }",
            category = CareCategory.VACCINE,
            onClick = { section.value = "plans" },
        )
    }
}
