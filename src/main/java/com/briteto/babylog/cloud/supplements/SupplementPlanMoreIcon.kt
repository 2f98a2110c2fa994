/*
 * Draws the vertical overflow icon for one supplement plan. Its accessibility description is built
 * from the plan's name, so screen readers can tell each plan's button apart.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 「⋯」按鈕的圖示；contentDescription 含補充劑名。
 */
internal class SupplementPlanMoreIcon(private val plan: SupplementPlan) {
    @Composable
    fun Content() {
        Icon(Icons.Rounded.MoreVert, contentDescription = "${plan.name}，更多操作")
    }
}
