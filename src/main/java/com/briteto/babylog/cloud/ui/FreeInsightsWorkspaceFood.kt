/*
 * Renders the growth page's entry row for the food archive. It shows how many foods the archive
 * holds for this baby, and a tap switches the shared section state to "food". The click is
 * reported through the telemetry handle.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.food.foodArchive
import com.briteto.babylog.cloud.growth.GrowthDestinationRow
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.telemetry.ui.telemetryEntry
import com.briteto.babylog.ui.CareCategory

import java.time.Instant

@Composable
internal fun FoodArchiveRow(
    state: CloudState,
    baby: CloudBaby,
    foodEntry: TelemetryEntryHandle,
    section: MutableState<String>,
) {
    // The archive is rebuilt from all events on every recomposition, filtered to this baby and
    // evaluated at the current instant; a count of zero selects the empty-state subtitle.
    val count = foodArchive(state.events, baby.id, Instant.now()).foods.size
    // The click is recorded before the section changes, and the same handle is attached to the
    // modifier.
    GrowthDestinationRow(
        title = "辅食档案",
        subtitle = if (count == 0) "还没有辅食记录" else "已记录 $count 种食材",
        category = CareCategory.SOLID_FOOD,
        onClick = {
            foodEntry.click()
            section.value = "food"
        },
        modifier = Modifier.testTag("growth-food-archive").telemetryEntry(foodEntry),
    )
}
