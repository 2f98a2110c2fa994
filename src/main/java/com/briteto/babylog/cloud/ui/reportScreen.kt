/*
 * Reports the current screen to telemetry, doing nothing when the app or its binding is null.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.telemetry.DiagnosticOperation

internal fun reportScreen(app: BabyLogApplication?, entriesExposed: Boolean, section: MutableState<String>) {
    app?.telemetryBinding?.screen(
        when {
            // When entries aren't exposed, the shell is reported whatever the section; every
            // non-stats section maps to growth.
            !entriesExposed -> DiagnosticOperation.APP_SHELL
            section.value == "stats" -> DiagnosticOperation.STATS_LOAD
            else -> DiagnosticOperation.GROWTH_LOAD
        },
    )
}
