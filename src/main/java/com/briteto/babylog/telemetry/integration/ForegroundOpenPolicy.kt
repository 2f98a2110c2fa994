/*
 * Decides whether an app-opened event may fire. A given foreground id and session pair fires once.
 * An ineligible call clears that memory, so the same pair can fire again later.
 */
package com.briteto.babylog.telemetry.integration

import com.briteto.babylog.telemetry.TelemetrySession

internal class ForegroundOpenPolicy {
    private var emitted: Pair<Long, TelemetrySession?>? = null

    fun claim(
        foregroundId: Long,
        session: TelemetrySession?,
        eligible: Boolean,
    ): Boolean {
        if (!eligible) {
            emitted = null
            return false
        }
        val next = foregroundId to session
        if (next == emitted) return false
        emitted = next
        return true
    }
}
