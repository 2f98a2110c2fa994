package com.briteto.babylog.cloud.family

import java.time.Clock
import java.time.Duration
import java.time.Instant
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Expiry is exclusive: at exactly expiresAt the invite is already invalid.
 */
fun FamilyInvite.isValidAt(now: Instant): Boolean = now.isBefore(expiresAt)

/**
 * The writer runs only for an unexpired invite; the result is false if expired or the writer
 * fails.
 */
fun copyValidFamilyInvite(invite: FamilyInvite, clock: Clock, writer: (String) -> Boolean): Boolean =
    invite.isValidAt(clock.instant()) && writer(invite.code)

/** Remaining time until expiry, rounded up to whole milliseconds; 0 once expired. */
fun FamilyInvite.expiryDelayMillis(now: Instant): Long {
    if (!isValidAt(now)) return 0L
    val duration = Duration.between(now, expiresAt)
    val millis = duration.toMillis()
    // 1.5 ms left gives 1 + 1 = 2; exactly 3 ms gives 3.
    return millis + if (duration.minusMillis(millis).isZero) 0 else 1
}

/** Waits until the invite expires by the given clock, then marks it unavailable. */
internal suspend fun watchInviteExpiry(invite: FamilyInvite, clock: Clock, available: MutableState<Boolean>) {
    while (invite.isValidAt(clock.instant())) delay(invite.expiryDelayMillis(clock.instant()))
    available.value = false
}
