/*
 * Toggles a supplement for one baby in a together session: an existing taken event is deleted,
 * otherwise a new event is created from the plan. Create attempts are cached in the model's
 * togetherSupplementAttempts map, so a retry sends the same event id and draft. After each write,
 * the result is dropped if the live session token no longer matches the captured one. Outcomes are
 * reported through onDone or onFailed.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.supplements.recordDraft
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import java.time.Instant
import java.util.UUID

internal suspend fun toggleTogetherSupplement(
    model: CloudViewModel,
    takenEvent: CloudEvent?,
    capturedSession: TogetherSession,
    babyId: String,
    plan: SupplementPlan,
    onDone: (String?) -> Unit,
    onFailed: (String?) -> Unit,
) {
    if (takenEvent != null) {
        val outcome = model.together.writer.deleteSingle(babyId, takenEvent)
        val current = model.together.state.value.session
        // If the session was replaced or ended during the suspended delete, the result is stale
        // and no callback runs.
        if (current?.sessionToken != capturedSession.sessionToken) return
        when (outcome) {
            is TogetherWriteOutcome.Confirmed -> {
                onDone(outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，正在更新显示" else null)
            }

            is TogetherWriteOutcome.Failed -> onFailed(outcome.message)
            is TogetherWriteOutcome.Conflict -> onFailed(outcome.message)
            TogetherWriteOutcome.SessionEnded -> Unit
        }
        return
    }

    // Attempts are keyed per session, baby and plan so retries reuse the same event id
    val key = "${capturedSession.sessionToken}|$babyId|${plan.id}"
    // The draft's timestamp is fixed on the first attempt, so a retry records the original taken
    // time rather than the retry time.
    val attempt = model.togetherSupplementAttempts.getOrPut(key) {
        CloudViewModel.TogetherSupplementAttempt(
            sessionToken = capturedSession.sessionToken,
            eventId = UUID.randomUUID().toString(),
            draft = plan.recordDraft(Instant.now()),
        )
    }
    val outcome = model.together.writer.createSingle(
        babyId = babyId,
        draft = attempt.draft,
        eventId = attempt.eventId,
        previouslyAttempted = attempt.attempted,
    )
    val current = model.together.state.value.session
    if (current?.sessionToken != capturedSession.sessionToken) {
        // The cached attempt is discarded because its session token can no longer match the live
        // session.
        model.togetherSupplementAttempts.remove(key)
        return
    }
    when (outcome) {
        is TogetherWriteOutcome.Confirmed -> {
            model.togetherSupplementAttempts.remove(key)
            onDone(outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，请刷新后核对记录" else null)
        }

        is TogetherWriteOutcome.Failed -> {
            // A written attempt stays cached unless the event is confirmed absent and the same ids
            // can't be retried. An unwritten one is dropped unless an earlier try wrote or a
            // same-id retry is allowed.
            if (outcome.writeAttempted) {
                if (outcome.confirmedAbsent && !outcome.retryableSameIds) {
                    model.togetherSupplementAttempts.remove(key)
                } else {
                    model.togetherSupplementAttempts[key] = attempt.copy(attempted = true)
                }
            } else if (!attempt.attempted && !outcome.retryableSameIds) {
                model.togetherSupplementAttempts.remove(key)
            }
            onFailed(outcome.message)
        }

        is TogetherWriteOutcome.Conflict -> onFailed(outcome.message)
        TogetherWriteOutcome.SessionEnded -> model.togetherSupplementAttempts.remove(key)
    }
}
