/*
 * Names the four results an attempt probe can return; since the interface is sealed, a when over
 * it must handle each case, and only AlreadySaved carries a confirmed write outcome.
 */
package com.briteto.babylog.cloud.together

sealed interface TogetherAttemptProbeOutcome {
    data object ConfirmedAbsent : TogetherAttemptProbeOutcome
    data class AlreadySaved(val confirmed: TogetherWriteOutcome.Confirmed) : TogetherAttemptProbeOutcome
    data object SessionEnded : TogetherAttemptProbeOutcome
    data class ReadbackFailed(val message: String) : TogetherAttemptProbeOutcome
}
