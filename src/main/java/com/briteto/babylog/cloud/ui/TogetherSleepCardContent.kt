/*
 * Renders the together sleep card, passing the session's user id, the writing flag and the sleep
 * callbacks through, and sending retries to the view model's retryTogetherBaby.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun TogetherSleepCardContent(
    sleepParticipants: List<TogetherParticipantView>,
    now: Instant,
    zone: ZoneId?,
    session: TogetherSession,
    togetherState: TogetherUiState,
    onStartSleep: (CloudBaby) -> Unit,
    onWakeNow: (CloudBaby) -> Unit,
    onOpenOngoingSleep: (CloudBaby) -> Unit,
    model: CloudViewModel,
) {
    // zone!! throws when the zone is still null, so this must be composed only once a zone is
    // known.
    TogetherSleepCard(
        sleepParticipants,
        now,
        zone!!,
        session.identity.userId,
        togetherState.writing,
        onStartSleep,
        onWakeNow,
        onOpenOngoingSleep,
        model::retryTogetherBaby,
    )
}
