/*
 * Updates one existing shared baby event on the server and then confirms the change by reading the
 * event back. The invoke method prechecks the draft against the base event through the writer. On
 * a retry it first checks whether an earlier attempt already landed. It then sends an atomic save
 * keyed to the base version and passes the confirmed event to the writer's finalize step. Unclear
 * results go to the writer's conflict-resolution or uncertain-recovery helpers.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.confirmedSharedMutation
import com.briteto.babylog.cloud.data.sharedSingleBabySaveBody
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.ui.message

import java.time.ZoneId

import kotlin.coroutines.cancellation.CancellationException

internal class TogetherWriterUpdateSingle(
    private val babyId: String,
    private val base: CloudEvent,
    private val writer: TogetherWriter,
    private val draft: CoreEventDraft,
    private val previouslyAttempted: Boolean,
) {
    suspend operator fun invoke(session: TogetherSession): TogetherWriteOutcome {
        val stableBabyId = babyId.canonicalId()
        // The base event must belong to the canonical form of the given baby id before anything is
        // sent.
        if (base.babyId != stableBabyId) {
            throw TogetherPrecheckFailure("记录所属宝宝不匹配", false)
        }
        val timezone = ZoneId.systemDefault()
        val (_, outbound) = writer.precheckCreateOrUpdate(session, stableBabyId, draft, base, base.id, writer.clock.instant(), timezone)
        val babyIds = setOf(stableBabyId)
        // A retry may find that the earlier save was already applied. If the stored event matches
        // this user's update from base.version, it is finalized without being sent again.
        if (previouslyAttempted) {
            val existing = writer.scopedGateway.readEventById(session, stableBabyId, outbound.id)
            if (existing != null && confirmedSharedMutation(outbound.id, base.version, session.identity.userId, "update", outbound, existing)) {
                return writer.finalizeConfirmed(session, listOf(existing), babyIds, false, timezone)
            }
            // If the event is missing, deleted, or at a different version than the base, it is not
            // resent and goes to conflict resolution.
            if (existing == null || existing.deleted || existing.version != base.version) {
                return writer.resolveUpdateConflictOrFailure(session, stableBabyId, base, outbound)
            }
        }
        val confirmedEvent = try {
            val response = writer.scopedGateway.executeJson(
                session,
                HttpCall(
                    method = "POST",
                    path = "/rest/v1/rpc/save_android_baby_events_atomically",
                    body = sharedSingleBabySaveBody(outbound, base.version, true, timezone),
                ),
            )
            val returnedIds = writer.parseIdArray(response)
            // An empty id list means the version-checked save wrote nothing, and this is handled
            // as a possible conflict.
            if (returnedIds.isEmpty()) {
                return writer.resolveUpdateConflictOrFailure(session, stableBabyId, base, outbound)
            }
            // Exactly one returned id, equal to the outbound id, is accepted. For example, two ids
            // or a different single id both report failure.
            if (returnedIds != listOf(outbound.id)) {
                return TogetherWriteOutcome.Failed("保存状态异常，请刷新后核对记录", false)
            }
            // A successful save reply is followed by a read-back, and the stored row must pass the
            // same mutation check before it counts as confirmed.
            val confirmed = writer.scopedGateway.readEventById(session, stableBabyId, outbound.id)
            if (confirmed == null || !confirmedSharedMutation(outbound.id, base.version, session.identity.userId, "update", outbound, confirmed)) {
                return writer.resolveUpdateConflictOrFailure(session, stableBabyId, base, outbound)
            }
            confirmed
        } catch (error: CancellationException) {
            throw error
        } catch (error: CloudException) {
            // A scope reset ends the write only when the session is no longer current. Otherwise
            // it falls through to a plain failure.
            if (error.failure == CloudFailure.SCOPE_RESET && !writer.isSessionCurrent(session)) {
                return TogetherWriteOutcome.SessionEnded
            }
            if (error.failure == CloudFailure.FORBIDDEN) {
                writer.onRecheckBabies()
                return TogetherWriteOutcome.Failed(error.failure.message(), false)
            }
            // These failures are handed to recovery together with the base version and outbound
            // event, so recovery can compare them against server state.
            if (error.failure in setOf(CloudFailure.NETWORK, CloudFailure.INVALID_RESPONSE, CloudFailure.CONFLICT)) {
                return writer.recoverSingleUncertain(session, stableBabyId, "update", base.version, outbound, error, babyIds, timezone, base)
            }
            return TogetherWriteOutcome.Failed(error.failure.message(), false)
        }
        return writer.finalizeConfirmed(session, listOf(confirmedEvent), babyIds, false, timezone)
    }
}
