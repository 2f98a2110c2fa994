/*
 * Suspending effect that reports whether any sheet, editor or dialog on the records screen is
 * open, tags telemetry with the current screen, and closes the supplement and vaccine sheets once
 * the tab is not home. It reads every input as Compose state, so each run reflects the values
 * current at that moment.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.telemetry.DiagnosticOperation

internal suspend fun babyRecordsOverlayEffect(
    onOverlayChanged: (Boolean) -> Unit,
    recordTelemetryApp: BabyLogApplication?,
    tab: AppTab,
    supplementOpen: MutableState<Boolean>,
    vaccineOpen: MutableState<Boolean>,
    editorType: MutableState<String?>,
    reviewing: MutableState<CloudEvent?>,
    deleting: MutableState<CloudEvent?>,
    timerSheet: MutableState<Boolean>,
    choosingFoodSymptom: MutableState<Boolean>,
    confirmingLongTimerId: MutableState<String?>,
    model: CloudViewModel
) {
    // Any single open overlay makes this true. For example, if only deleting holds an event, it is
    // true.
    val overlayVisible = supplementOpen.value || vaccineOpen.value || editorType.value != null
        || reviewing.value != null || deleting.value != null
        || timerSheet.value || choosingFoodSymptom.value || confirmingLongTimerId.value != null
    onOverlayChanged(overlayVisible)
    // The vaccine sheet is not counted when picking the telemetry screen.
    if (!supplementOpen.value && editorType.value == null
        && reviewing.value == null && deleting.value == null
        && !timerSheet.value && !choosingFoodSymptom.value && confirmingLongTimerId.value == null
    ) {
        // With nothing open apart from the vaccine sheet, only the timeline tab tags a screen;
        // other tabs record nothing here.
        if (tab == AppTab.TIMELINE) {
            recordTelemetryApp?.telemetryBinding?.screen(DiagnosticOperation.TIMELINE_LOAD)
        }
    } else {
        // Any overlay other than the vaccine sheet, on any tab, tags the shell screen.
        recordTelemetryApp?.telemetryBinding?.screen(DiagnosticOperation.APP_SHELL)
    }
    // Supplements close through closeSupplements with the model, and only when the sheet is open.
    // The vaccine flag is simply set to false.
    if (tab != AppTab.HOME) {
        if (supplementOpen.value) {
            closeSupplements(model, supplementOpen)
        }
        vaccineOpen.value = false
    }
}
