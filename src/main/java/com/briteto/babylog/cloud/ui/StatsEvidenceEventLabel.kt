/*
 * Builds a one-line label for a stats evidence event and renders it as Compose text inside a row.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.ui.ParentDateText
import java.time.ZoneId

internal class StatsEvidenceEventLabel(
    private val event: CloudEvent,
    private val stats: BasicStats,
) {
    val text: String
        get() {
            // Uses the stats zone, so an event near midnight may fall on another day than in UTC.
            val date = event.timestamp.atZone(ZoneId.of(stats.zoneId)).toLocalDate()
            return "${ParentDateText.fullDate(date)} ${event.displayTitle()} · ${event.displayDetail()}"
        }

    /**
     * Lets a row content block emit the label by calling the object like a function.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text)
    }
}
