/*
 * Turns cloud sign-in state and failures into telemetry values. It builds an environment-scoped
 * session from an identity and decides whether a sign-in transition is a newly completed login. It
 * also maps record type strings to coarse kinds and folds storage, cloud, auth and I/O exceptions
 * into DiagnosticError categories.
 */
package com.briteto.babylog.telemetry

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.offline.OfflineStorageException
import java.io.IOException

fun CloudIdentity.telemetrySession(environment: String): TelemetrySession? {
    // A blank session id gives no session. For example, environment "prod" and user 42 give the
    // key "prod:42".
    val id = sessionId.takeIf(String::isNotBlank) ?: return null
    return TelemetrySession("$environment:$userId", id)
}

internal fun completedLoginSession(
    previous: AuthState.SignedIn?,
    current: AuthState.SignedIn?,
    identity: CloudIdentity?,
    environment: String,
): TelemetrySession? {
    val next = current ?: return null
    val target = CloudIdentity(next.userId, next.generation, next.sessionId)
    // A login is reported only when the identity built from current equals the given identity.
    if (target != identity) return null
    // A matching user and session id means the session did not change, for example when only the
    // generation changed, so no login is reported.
    val sameSession = previous?.userId == next.userId && previous.sessionId == next.sessionId
    return if (sameSession) null else target.telemetrySession(environment)
}

/**
 * Matching is exact, and null or unlisted types fall to OTHER.
 */
fun telemetryRecordKind(type: String?): TelemetryRecordKind = when (type) {
    "temperature", "symptom", "medication" -> TelemetryRecordKind.MEDICAL_RELATED
    "feeding" -> TelemetryRecordKind.FEEDING
    "diaper" -> TelemetryRecordKind.DIAPER
    "sleep" -> TelemetryRecordKind.SLEEP
    "measurement", "milestone", "vaccine" -> TelemetryRecordKind.GROWTH
    "custom" -> TelemetryRecordKind.CUSTOM
    else -> TelemetryRecordKind.OTHER
}

fun telemetryError(error: Exception): DiagnosticError = when (error) {
    is OfflineStorageException -> DiagnosticError.STORAGE
    is CloudException -> telemetryError(error.failure)
    is AuthException -> when (error.reason) {
        AuthFailure.NETWORK, AuthFailure.RATE_LIMITED -> DiagnosticError.NETWORK
        AuthFailure.INVALID_INPUT, AuthFailure.INVALID_CALLBACK, AuthFailure.SESSION_TIME_INVALID -> DiagnosticError.VALIDATION
        AuthFailure.EXPIRED, AuthFailure.SIGN_IN_REQUIRED, AuthFailure.SESSION_CHANGED -> DiagnosticError.UNAUTHORIZED
        AuthFailure.DISABLED, AuthFailure.REJECTED, AuthFailure.APPLE_NOT_CONFIGURED -> DiagnosticError.FORBIDDEN
        AuthFailure.STORAGE -> DiagnosticError.STORAGE
        AuthFailure.INVALID_RESPONSE -> DiagnosticError.UNKNOWN
    }
    is IllegalArgumentException -> DiagnosticError.VALIDATION
    is IOException -> DiagnosticError.NETWORK
    else -> DiagnosticError.UNKNOWN
}

fun telemetryError(failure: CloudFailure): DiagnosticError = when (failure) {
    CloudFailure.AUTH_REQUIRED, CloudFailure.VERIFICATION_REQUIRED -> DiagnosticError.UNAUTHORIZED
    CloudFailure.FORBIDDEN, CloudFailure.REJECTED -> DiagnosticError.FORBIDDEN
    CloudFailure.NETWORK -> DiagnosticError.NETWORK
    CloudFailure.CAPACITY -> DiagnosticError.VALIDATION
    CloudFailure.STORAGE -> DiagnosticError.STORAGE
    CloudFailure.CONFLICT, CloudFailure.DUPLICATE_MILESTONE, CloudFailure.SCOPE_RESET -> DiagnosticError.CONFLICT
    CloudFailure.INVALID_RESPONSE -> DiagnosticError.UNKNOWN
}
