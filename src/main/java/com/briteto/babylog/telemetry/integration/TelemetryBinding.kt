package com.briteto.babylog.telemetry.integration

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.telemetry.TelemetryBatch
import com.briteto.babylog.telemetry.TelemetrySession
import kotlinx.serialization.json.Json

/**
 * Signed in needs cloud and account acceptance, a non-blank session ID and no recovery. Signed out
 * with cloud acceptance and generation 0 is unknown and disallowed.
 */
internal fun telemetryBindingDecision(
    state: AuthState,
    environment: String,
    localAccepted: Boolean,
    cloudAccepted: Boolean,
    accountAccepted: Boolean,
): BindingDecision =
    when (state) {
        is AuthState.SignedIn -> BindingDecision(
            session = state.sessionId.takeIf { it.isNotBlank() }?.let { TelemetrySession("$environment:${state.userId}", it) },
            allowed = cloudAccepted && accountAccepted && state.sessionId.isNotBlank() &&
                state.recovery == null,
            known = true,
        )
        is AuthState.SignedOut -> BindingDecision(
            session = null,
            allowed = state.recovery == null &&
                if (cloudAccepted) state.generation > 0 else localAccepted,
            known = !cloudAccepted || state.generation != 0L,
        )
    }

/**
 * "14.1" gives "14" and "007" gives "7"; null or non-numeric input gives "0".
 */
internal fun telemetryOsMajor(release: String?): String {
    val major = release?.substringBefore('.') ?: return "0"
    if (!major.matches(Regex("[0-9]{1,3}"))) return "0"
    return major.toIntOrNull()?.toString() ?: "0"
}

/**
 * encodeDefaults also writes fields that hold their default values.
 */
fun telemetryWireBody(batch: TelemetryBatch): String =
    Json { encodeDefaults = true }.encodeToString(TelemetryBatch.serializer(), batch)
