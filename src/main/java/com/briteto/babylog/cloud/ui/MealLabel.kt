/*
 * Renders one row label for a meal event: an optional selected prefix, the meal's time, and the
 * event's detail text.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent

import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class MealLabel(private val meal: CloudEvent, private val pendingMealLink: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The prefix appears only when this meal's id equals the pending link. The time uses
        // ZoneId.systemDefault() and 24-hour HH, so the same timestamp can read differently on
        // devices in other zones.
        Text(
            (if (pendingMealLink.value == meal.id) "已选 · " else "") +
                DateTimeFormatter.ofPattern("M月d日 HH:mm")
                    .format(meal.timestamp.atZone(ZoneId.systemDefault())) +
                " · ${meal.displayDetail()}"
        )
    }
}
