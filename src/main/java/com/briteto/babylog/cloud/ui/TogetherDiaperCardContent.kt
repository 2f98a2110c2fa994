/*
 * Renders the together diaper card, passing the participants and current instant through and
 * sending each retry to the view model's retryTogetherBaby.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import java.time.Instant

@Composable
internal fun TogetherDiaperCardContent(
    diaperParticipants: List<TogetherParticipantView>,
    now: Instant,
    model: CloudViewModel,
) {
    TogetherDiaperCard(
        diaperParticipants,
        now,
        model::retryTogetherBaby,
    )
}
