/*
 * Draws the stats and growth tabs, which read and write one shared section string. The stats tab
 * reports a telemetry click only when it actually changes the section. The growth tab switches
 * without telemetry.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.telemetry.ui.telemetryEntry

@Composable
internal fun FreeInsightsWorkspaceTabs(
    statsEntry: TelemetryEntryHandle,
    section: MutableState<String>,
) {
    val statsSelected = section.value == "stats"
    // The entry counts as actionable only while stats is not current, so the telemetry marking
    // matches the click guard in onClick.
    Tab(
        selected = statsSelected,
        onClick = {
            // Reselecting the active stats tab is not reported as a telemetry click.
            if (section.value != "stats") {
                statsEntry.click()
                section.value = "stats"
            }
        },
        modifier = Modifier.heightIn(min = 48.dp).testTag("insights-stats").telemetryEntry(
            handle = statsEntry,
            actionable = section.value != "stats",
        ),
        text = { Text(statsTabText()) },
    )
    // No telemetry entry is attached to this tab, so moving to growth is never counted.
    Tab(
        selected = section.value == "growth",
        onClick = { section.value = "growth" },
        modifier = Modifier.heightIn(min = 48.dp).testTag("insights-growth"),
        text = { Text(growthTabText()) },
    )
}

/** The tabs' labels. */
private fun statsTabText(): String = "统计"

private fun growthTabText(): String = "成长"
