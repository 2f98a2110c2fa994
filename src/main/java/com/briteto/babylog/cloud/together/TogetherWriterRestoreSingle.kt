/*
 * Restores one deleted shared event after checking its stored state, then confirms the result by
 * reading it back. The event is read before any write. If it already shows this user's restore at
 * base.version, it is finalized with no network call. Otherwise it must still be deleted at the
 * same version for the restore RPC to run. The RPC result follows the same path as the delete: the
 * id list must be exactly this event, and the re-read must pass confirmation. Errors are mapped
 * the same way, with uncertain failures sent to recoverSingleUncertain as a "restore".
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.confirmedSharedMutation
import com.briteto.babylog.cloud.data.sharedRestoreBody
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.ui.message
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun TogetherWriter.restoreSingleSession(
    session: TogetherSession,
    babyId: String,
    base: CloudEvent,
): TogetherWriteOutcome {
    // Shadows the parameter, so the ownership check and every gateway call use the canonical id.
    val babyId = canonicalId(babyId)
    if (base.babyId != babyId) {
        throw TogetherPrecheckFailure("记录所属宝宝不匹配", false)
    }
    precheckDeleteOrRestore(session, babyId, base, true)
    val zoneId = ZoneId.systemDefault()
    val affected = setOf(babyId)
    // Read before writing, so a retry after an earlier success does not issue a second restore.
    val stored = scopedGateway.readEventById(session, babyId, base.id)
    // Already restored by an earlier attempt: just finalize.
    if (stored != null && confirmedSharedMutation(base.id, base.version, session.identity.userId, "restore", null, stored)) {
        return finalizeConfirmed(session, listOf(stored), affected, false, zoneId)
    }
    // Only an event that is still deleted at base.version can be restored. A missing row, a live
    // row or a newer version fails as a conflict before any write is sent.
    if (stored == null || !stored.deleted || stored.version != base.version) {
        return TogetherWriteOutcome.Failed(CloudFailure.CONFLICT.message(), false)
    }
    val writeResult = try {
        // The RPC takes the id, the expected version, the event and the zone. The version check
        // happens on the server, so a concurrent change shows up as an empty id list.
        val returned = scopedGateway.executeJson(
            session,
            HttpCall(
                "POST",
                "/rest/v1/rpc/restore_baby_event_if_version",
                body = sharedRestoreBody(base.id, base.version, base, zoneId),
            ),
        )
        val ids = parseIdArray(returned)
        // An empty list is a conflict. A list other than exactly [base.id] is an unexpected state
        // and is reported with the refresh message.
        if (ids.isEmpty()) {
            return TogetherWriteOutcome.Failed(CloudFailure.CONFLICT.message(), false)
        } else if (ids != listOf(base.id)) {
            return TogetherWriteOutcome.Failed("保存状态异常，请刷新后核对记录", false)
        } else {
            // The row is re-read and must show this user's restore at base.version, otherwise a
            // conflict is returned.
            val confirmed = scopedGateway.readEventById(session, babyId, base.id)
            if (confirmed == null || !confirmedSharedMutation(base.id, base.version, session.identity.userId, "restore", null, confirmed)) {
                return TogetherWriteOutcome.Failed(CloudFailure.CONFLICT.message(), false)
            } else {
                confirmed
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: CloudException) {
        // A stale session ends quietly. If the session is still current, the error falls through
        // to the checks below.
        if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
            return TogetherWriteOutcome.SessionEnded
        }
        if (error.failure == CloudFailure.FORBIDDEN) {
            onRecheckBabies()
            return TogetherWriteOutcome.Failed(CloudFailure.FORBIDDEN.message(), false)
        }
        // These failures leave the restore's effect unknown, so recovery compares the stored row
        // against base.version.
        if (error.failure in setOf(CloudFailure.NETWORK, CloudFailure.INVALID_RESPONSE, CloudFailure.CONFLICT)) {
            return recoverSingleUncertain(
                session,
                babyId,
                "restore",
                base.version,
                base,
                error,
                affected,
                zoneId,
            )
        }
        return TogetherWriteOutcome.Failed(error.failure.message(), false)
    }
    // The single confirmed event is finalized, with only this baby marked as affected.
    return finalizeConfirmed(
        session,
        listOf(writeResult),
        affected,
        false,
        zoneId,
    )
}
