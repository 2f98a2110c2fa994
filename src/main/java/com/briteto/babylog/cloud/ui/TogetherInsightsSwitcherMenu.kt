/*
 * Builds the rows of a baby switcher from a list the caller has already ordered and named, so this
 * code does no sorting or lookup of its own beyond the name map. The open flag is a MutableState
 * handed in by the caller, and the change of source goes to TogetherInsightsController together
 * with the stored zone.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherInsightsController
import com.briteto.babylog.ui.BabyLogColors

import java.time.ZoneId

/**
 * Dropdown content of the baby switcher: one item per baby, the active one marked with a check.
 * Picking an item closes the menu and switches the insights source to that baby.
 */
internal class TogetherInsightsSwitcherMenu(
    private val orderedBabies: List<CloudBaby>,
    private val activeSourceId: String,
    private val displayNames: Map<String, String>,
    private val switcherExpanded: MutableState<Boolean>,
    private val insightsController: TogetherInsightsController,
    private val zone: ZoneId,
    private val colors: BabyLogColors,
) {
    /**
     * As an operator, an instance is called like a function from inside the dropdown's content,
     * and one row is emitted for each baby in list order.
     */
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        orderedBabies.forEach { baby ->
            val selected = baby.id == activeSourceId
            // getValue throws if displayNames has no entry for this id, so the caller must supply
            // a name for every baby in orderedBabies.
            val bName = displayNames.getValue(baby.id)
            // The test tag carries the baby id, so tests can find each row by id.
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (selected) {
                            Icon(
                                Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = colors.brandAccent,
                            )
                        } else {
                            // A blank space the same size as the check icon keeps unselected names
                            // lined up with the selected one.
                            Spacer(Modifier.size(18.dp))
                        }
                        // Long names stay on one line and are cut with an ellipsis.
                        Text(
                            text = bName,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (selected) colors.brandAccent else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                onClick = {
                    switcherExpanded.value = false
                    insightsController.selectSourceBaby(baby.id, zone)
                },
                modifier = Modifier.testTag("together-insights-option-${baby.id}"),
            )
        }
    }
}
