/*
 * Draws the overflow-menu icon for a vaccine plan, whose accessibility label combines the plan's
 * name with a more-actions phrase.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun VaccinePlanMenuIcon(plan: VaccinePlan) {
    Icon(Icons.Rounded.MoreVert, contentDescription = "${plan.name}，更多操作")
}
