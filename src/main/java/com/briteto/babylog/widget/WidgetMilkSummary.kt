/*
 * Holds a widget's last milk feed and builds its detail text, preferring a positive amount to a
 * positive duration.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.ui.durationText
import java.time.Instant

data class WidgetMilkSummary(
    val at: Instant,
    val feedType: WidgetMilkType? = null,
    val amountMl: Int? = null,
    val durationMinutes: Int? = null,
) {
    val detailText: String?
        get() {
            val type = feedType ?: return null
            // A zero or null amount falls through to duration; with neither, only the label shows.
            return when {
                amountMl?.let { it > 0 } == true -> "${type.label} ${amountMl}ml"
                durationMinutes?.let { it > 0 } == true -> "${type.label} ${durationText(durationMinutes)}"
                else -> type.label
            }
        }
}
