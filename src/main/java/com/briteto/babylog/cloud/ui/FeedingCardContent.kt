/*
 * Forwards feeding participants and the current time to TogetherFeedingCard, wiring the per-baby
 * retry to the model.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.time.Instant

@Composable
internal fun FeedingCardContent(
    feedParticipants: List<TogetherParticipantView>,
    now: Instant,
    model: CloudViewModel,
) {
    // The retry reference is remembered per model, so recompositions reuse it.
    TogetherFeedingCard(
        participants = feedParticipants,
        now = now,
        onRetryBaby = remember(model) { model::retryTogetherBaby },
    )
}
