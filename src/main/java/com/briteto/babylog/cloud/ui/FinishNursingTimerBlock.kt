/*
 * Finishes a nursing timer for one account generation and baby. It first checks that the request
 * still matches the session and the selected baby. Under timerLock it then reloads the stored
 * timer, builds the completed record, and saves the paused state only when that differs. Outside
 * the lock the draft goes to saveNow, which reports the event id and rounded minutes through done.
 * mutableFinishingTimerId marks the timer being finished until the end, and any failure other than
 * cancellation becomes an error in mutableWork.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.prepareCompletedNursingTimer
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs the finish that finishNursingTimer started for this timer, account generation and baby. */
internal suspend fun CloudViewModel.runNursingTimerFinish(
    activeEventId: String,
    generation: Long,
    babyId: String,
    now: Instant,
    done: (String, Int) -> Unit,
) = FinishNursingTimerBlock(activeEventId, this, generation, babyId, now, done)()

// Finishes the active nursing timer: saves its paused state under the timer lock, then records the event.
private class FinishNursingTimerBlock(
    private val activeEventId: String,
    private val model: CloudViewModel,
    private val requestedGeneration: Long,
    private val requestedBaby: String,
    private val now: Instant,
    private val done: (persistedEventId: String, roundedMinutes: Int) -> Unit,
) {
    suspend operator fun invoke() {
        // Starts as the requested id and becomes the id of the timer actually found, so the
        // finally block can clear either mark.
        var finishingId: String? = activeEventId
        try {
            // A session or baby switch since the request makes this a silent no-op.
            if (model.session.value.generation != requestedGeneration ||
                model.cloud.value.selectedBabyId != requestedBaby
            ) {
                return
            }
            val signedIn = model.session.value as? AuthState.SignedIn ?: return
            val identity = CloudIdentity(
                userId = signedIn.userId,
                generation = signedIn.generation,
                sessionId = signedIn.sessionId,
            )
            // Clears earlier errors and busy state before any work starts.
            model.repository.clearError()
            model.mutableWork.update { it.copy(null, null, busy = false) }
            // The timer lock covers the identity check, the stored timer and its saved paused state.
            model.timerLock.withLock {
                // Re-checks under the lock, because identity, current baby or write access may
                // have changed while waiting. Any mismatch yields null, so nothing is saved.
                if (model.repository.gateway.identity() != identity || !model.isCurrent(signedIn, requestedBaby) || !model.cloud.value.canWrite) {
                    return@withLock null
                }
                val timerScope = NursingTimerScope(
                    userId = signedIn.userId,
                    babyId = requestedBaby,
                    generation = signedIn.generation,
                )
                val stored = withContext(Dispatchers.IO) {
                    model.finishNursingTimerStored(signedIn, requestedBaby)
                }
                // Prefers the stored timer and falls back to the in-memory one; with neither,
                // nothing is finished.
                val active = stored ?: model.mutableTimer.value ?: return@withLock null
                finishingId = active.eventId
                model.mutableFinishingTimerId.value = active.eventId
                val completion = prepareCompletedNursingTimer(active, now)
                // Skips the save when both the stored and the in-memory timer already equal the
                // paused form, for example on a repeated finish.
                val alreadySaved = completion.paused == stored && model.mutableTimer.value == completion.paused
                val saveTarget = if (alreadySaved) {
                    NursingTimerSaveTarget(timerScope, completion.paused)
                } else {
                    // NonCancellable lets a started save complete even if the caller is cancelled.
                    val saved = withContext(Dispatchers.IO + NonCancellable) {
                        model.finishNursingTimerSaved(timerScope, completion, signedIn, requestedBaby)
                    }
                    if (saved) {
                        // The in-memory timer is only replaced while the same account and baby are
                        // still current.
                        if (model.isCurrent(signedIn, requestedBaby)) {
                            model.mutableTimer.value = completion.paused
                        }
                        NursingTimerSaveTarget(timerScope, completion.paused)
                    } else {
                        // A failed save yields null, so saveNow is never called.
                        null
                    }
                }
                // Pairs the target with the draft so that saveNow runs after the lock is released.
                saveTarget?.let { it to completion.draft }
            }?.let { (target, draft) ->
                model.saveNow(draft, target.timer.eventId, null, target) {
                    done(target.timer.eventId, target.timer.roundedMinutes)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation propagates instead of being shown as an error.
            throw error
        } catch (error: Exception) {
            // Errors are shown only if the account generation and baby still match the request.
            if (model.session.value.generation == requestedGeneration &&
                model.cloud.value.selectedBabyId == requestedBaby
            ) {
                // Kotlin's require without a message throws IllegalArgumentException starting with
                // "Failed requirement", and that case gets its own fixed text.
                val message = if (error is CloudException) {
                    error.failure.message()
                } else if (
                    error is IllegalArgumentException &&
                    error.message?.startsWith("Failed requirement") == true
                ) {
                    "\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u65e5\u671f\u548c\u65f6\u95f4\u540e\u91cd\u8bd5\uff0c\u8d77\u6b62\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u73b0\u57285\u5206\u949f"
                } else {
                    val safeMessage = error.message
                    if (safeMessage.isNullOrBlank()) {
                        "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\uff1b\u672c\u673a\u5df2\u4fdd\u5b58\u7684\u5185\u5bb9\u4f1a\u4fdd\u7559\u3002"
                    } else {
                        safeMessage
                    }
                }
                model.mutableWork.update { it.copy(error = message) }
            }
        } finally {
            // compareAndSet clears the mark only if it still holds this id, leaving a mark set for
            // another timer untouched.
            model.mutableFinishingTimerId.compareAndSet(finishingId, null)
            model.mutableFinishingTimerId.compareAndSet(activeEventId, null)
        }
    }
}
