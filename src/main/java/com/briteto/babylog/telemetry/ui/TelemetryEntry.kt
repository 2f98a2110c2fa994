/*
 * Builds and remembers a handle that reports views and opens of a telemetry entry. Reporting
 * requires an allowed binding, enabled metrics consent, local exposure, the caller's enabled flag
 * and a resumed lifecycle. The handle and its tracker are rebuilt when the entry, key, lifecycle
 * owner, binding revision or consent changes, which starts a fresh visit. A lifecycle observer
 * ends the visit on pause or stop and re-checks it on resume. An effect re-checks eligibility
 * whenever the gating inputs change.
 */
package com.briteto.babylog.telemetry.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.telemetry.TelemetryEntry
import com.briteto.babylog.telemetry.TelemetryProperties

/**
 * Defaults to true, so entries are exposed unless an ancestor provides false.
 */
val LocalTelemetryEntriesExposed: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

@Composable
fun rememberTelemetryEntry(
  entry: TelemetryEntry,
  key: Any = Unit,
  enabled: Boolean = true,
): TelemetryEntryHandle {
  // The safe cast yields null outside BabyLogApplication. Consent and binding are then null, so
  // nothing is eligible and no event is emitted.
  val app = LocalContext.current.applicationContext as? BabyLogApplication
  val lifecycleOwner = LocalLifecycleOwner.current
  val consent = app?.telemetry?.consent?.collectAsStateWithLifecycle()?.value
  val binding = app?.telemetryBinding?.current?.collectAsStateWithLifecycle()?.value
  val exposed = LocalTelemetryEntriesExposed.current
  val active = exposed && enabled
  // Read through updated state so the handle sees the latest value when it
  // checks eligibility.
  val enabledState = rememberUpdatedState(
    binding?.allowed == true && consent?.metricsEnabled == true && active,
  )
  val session = binding?.session
  // Keyed only by entry and key, so the same attachment owner survives handle rebuilds caused by
  // lifecycle, revision or consent changes.
  val attachments = remember(entry, key) { EntryAttachmentOwner() }
  val handle = remember(entry, key, lifecycleOwner, binding?.revision, consent) {
    TelemetryEntryHandle(
      tracker = EntryVisitTracker(
        emit = { event, visit ->
          if (session != null && app != null) {
            // Sends to the session captured when the handle was built. If the session or app is
            // null, the event is dropped without notice.
            app.telemetry?.trackForSession(
              session,
              event,
              TelemetryProperties(visit = visit),
            )
          }
        },
        entry = entry,
      ),
      eligible = { enabledState.value && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
      attachments = attachments,
    )
  }
  // Only resumed state makes an item eligible. Pause/stop ends the current
  // visit; resume re-checks it.
  DisposableEffect(lifecycleOwner, handle) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_PAUSE,
        Lifecycle.Event.ON_STOP,
        -> handle.suspendVisit()
        Lifecycle.Event.ON_RESUME -> handle.refresh()
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      // Ends the visit before the observer is removed, whenever the handle or lifecycle owner
      // changes or leaves composition.
      handle.suspendVisit()
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }
  // Re-checks when the gating inputs change. A shown entry starts a visit once it becomes allowed,
  // and ends it once it is disallowed.
  LaunchedEffect(
    handle,
    active,
    binding?.allowed,
    consent?.metricsEnabled,
  ) { handle.refresh() }
  return handle
}

/** Attaches the telemetry entry [handle] to this modifier chain. */
fun Modifier.telemetryEntry(
  handle: TelemetryEntryHandle,
  actionable: Boolean = true,
): Modifier = then(
  TelemetryEntryElement(handle, actionable),
)
