/*
 * Adapts the home screen's lower status section for use as a lazy-list item, passing on the model,
 * time, zone, tracked types, supplements entry handle and record actions. Two values are derived
 * from its inputs.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import java.time.Instant
import java.time.ZoneId

@Composable
fun LazyItemScope.HomeLowerStatusItem(
    model: CloudViewModel,
    status: HomeStatus,
    loadingEmptyTimeline: Boolean,
    now: Instant,
    zone: ZoneId,
    trackingTypes: Set<String>,
    supplementsEntry: TelemetryEntryHandle,
    actions: RecordActions,
    flash: Pair<String, Int>?
) {
    // Sleeping is true exactly when the sleep status has an ongoing session, and only the "diaper"
    // result of flashFor reaches the lower section.
    HomeLowerStatus(
        model = model,
        status = status,
        sleeping = status.sleep.ongoing != null,
        now = now,
        zone = zone,
        types = trackingTypes,
        entry = supplementsEntry,
        actions = actions,
        diaperFlash = flashFor(flash, "diaper")
    )
}
