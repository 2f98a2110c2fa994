/*
 * Deletes one shared event through a versioned PATCH, then reads the event back to confirm the
 * change before finalizing. After the ownership check and precheck, the PATCH asks for the stored
 * representation. The returned id list must be exactly this event, and the re-read row must pass
 * confirmedSharedMutation as this user's "delete" at base.version. Network, invalid-response and
 * conflict errors leave the outcome unknown, so recoverSingleUncertain handles them. Scope-reset
 * and forbidden errors map to their own outcomes.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.confirmedSharedMutation
import com.briteto.babylog.cloud.data.sharedDeleteBody
import com.briteto.babylog.cloud.data.sharedDeletePath
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.ui.message
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun TogetherWriter.deleteSingleSession(
    session: TogetherSession,
    babyId: String,
    base: CloudEvent,
): TogetherWriteOutcome {
    // Shadows the parameter, so the check below and every later call use the canonical id rather
    // than the caller's raw string.
    val babyId = canonicalId(babyId)
    if (base.babyId != babyId) {
        throw TogetherPrecheckFailure("记录所属宝宝不匹配", false)
    }
    precheckDeleteOrRestore(session, babyId, base, false)
    // Zone and time are taken once, so the body and finalizeConfirmed work from the same values.
    val zoneId = ZoneId.systemDefault()
    val now = clock.instant()
    val affected = setOf(babyId)
    val writeResult = try {
        val returned = scopedGateway.executeJson(
            session,
            HttpCall(
                "PATCH",
                sharedDeletePath(babyId, base.id, base.version),
                mapOf("Prefer" to "return=representation"),
                sharedDeleteBody(now),
            ),
        )
        val ids = parseIdArray(returned)
        // An empty id list is reported as a conflict. Any other list that is not exactly
        // [base.id], such as two ids or a different id, gets the refresh-and-check message
        // instead.
        if (ids.isEmpty()) {
            return TogetherWriteOutcome.Failed(CloudFailure.CONFLICT.message(), false)
        } else if (ids != listOf(base.id)) {
            return TogetherWriteOutcome.Failed("保存状态异常，请刷新后核对记录", false)
        } else {
            // The write response alone is not accepted: the row is read back, and a missing row or
            // failed confirmation becomes a conflict.
            val confirmed = scopedGateway.readEventById(session, babyId, base.id)
            if (confirmed == null || !confirmedSharedMutation(base.id, base.version, session.identity.userId, "delete", null, confirmed)) {
                return TogetherWriteOutcome.Failed(CloudFailure.CONFLICT.message(), false)
            } else {
                confirmed
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an outcome.
        throw error
    } catch (error: CloudException) {
        // SCOPE_RESET ends the session only when it is no longer current; otherwise it falls
        // through and ends as Failed.
        if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
            return TogetherWriteOutcome.SessionEnded
        }
        if (error.failure == CloudFailure.FORBIDDEN) {
            onRecheckBabies()
            return TogetherWriteOutcome.Failed(CloudFailure.FORBIDDEN.message(), false)
        }
        // After these failures the write may or may not have applied, so recovery decides from the
        // base version.
        if (error.failure in setOf(CloudFailure.NETWORK, CloudFailure.INVALID_RESPONSE, CloudFailure.CONFLICT)) {
            return recoverSingleUncertain(
                session,
                babyId,
                "delete",
                base.version,
                base,
                error,
                affected,
                zoneId,
            )
        }
        return TogetherWriteOutcome.Failed(error.failure.message(), false)
    }
    return finalizeConfirmed(
        session,
        listOf(writeResult),
        affected,
        false,
        zoneId,
    )
}
