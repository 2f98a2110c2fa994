/*
 * Turns visibility and click signals for one entry into viewed and opened events. Each new visible
 * stretch emits one view and allows at most one open.
 */
package com.briteto.babylog.telemetry.ui

import com.briteto.babylog.telemetry.TelemetryEntry
import com.briteto.babylog.telemetry.TelemetryEvent
import com.briteto.babylog.telemetry.TelemetryVisit

internal class EntryVisitTracker(
  private val emit: (TelemetryEvent, TelemetryVisit) -> Unit,
  private val entry: TelemetryEntry,
) {
  private var visit: TelemetryVisit? = null
  private var clicked = false

  fun visible(value: Boolean) {
    if (!value) {
      visit = null
      clicked = false
      return
    }
    // Repeated true calls during one visit do nothing, so a view is emitted only on the first
    // visible call after a hide.
    if (visit == null) {
      TelemetryVisit(entry).also {
        visit = it
        clicked = false
        emit(TelemetryEvent.FEATURE_ENTRY_VIEWED, it)
      }
    }
  }

  fun click() {
    // One click per contextual continuous-visibility visit
    visit?.takeUnless { clicked }?.also {
      clicked = true
      emit(TelemetryEvent.FEATURE_ENTRY_OPENED, it)
    }
  }
}
