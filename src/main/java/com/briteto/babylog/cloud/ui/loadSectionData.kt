/*
 * Starts data loading for the selected section, but loads nothing while the state requires
 * verification or the section is unrecognised.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.model.CloudState

internal fun loadSectionData(
    state: CloudState,
    controller: FreeGrowthController,
    foodController: FoodController,
    section: MutableState<String>,
    growthPage: MutableState<String>,
) {
    // On the growth section, the two history pages load only the history page; any other growth
    // page loads history and then plans, the reverse of the plans section.
    if (!state.requiresVerification) when (section.value) {
        "plans" -> { controller.loadPlans(); controller.loadHistory() }
        "growth" -> if (growthPage.value in setOf("history", "milestone-history")) controller.loadHistoryPage() else { controller.loadHistory(); controller.loadPlans() }
        "food" -> foodController.load()
    }
}
