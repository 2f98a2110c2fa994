/*
 * Adapts together-mode state into the inputs of TogetherMedicationCard: participants, date, zone,
 * the signed-in user id, whether a write is running, and the toggle and retry callbacks.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
internal fun MedicationCardContent(
    medicationParticipants: List<TogetherParticipantView>,
    today: LocalDate?,
    zone: ZoneId?,
    now: Instant,
    session: TogetherSession,
    togetherState: TogetherUiState,
    onToggleSupplement: (CloudBaby, SupplementPlan, CloudEvent?) -> Unit,
    model: CloudViewModel,
) {
    // today and zone are forced non-null, so callers must show this card only once both are known,
    // or a NullPointerException is thrown; the retry reference is remembered per model.
    TogetherMedicationCard(
        participants = medicationParticipants,
        today = today!!,
        zone = zone!!,
        now = now,
        userId = session.identity.userId,
        writing = togetherState.writing,
        onToggleSupplement = onToggleSupplement,
        onRetryBaby = remember(model) { model::retryTogetherBaby },
    )
}
