/*
 * Creates one record for a single baby in a shared care session and maps cloud errors to a
 * TogetherWriteOutcome. When an earlier attempt may already have stored the record, it first reads
 * the record by id and confirms that stored copy without sending it again. Otherwise it runs the
 * writer's precheck, posts the event to a save RPC, checks that the returned id list holds only
 * the intended id, reads the record back, and hands the result to finalizeConfirmed. Error cases
 * that leave the result uncertain go to recoverSingleCreateUncertain.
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
import java.util.concurrent.CancellationException

/** 一起照顾组合中单个宝宝的记录创建：先核对上次尝试，保存后回读确认。 */
internal class TogetherWriterCreateSingle(
    private val babyId: String,
    private val eventId: String,
    private val writer: TogetherWriter,
    private val previouslyAttempted: Boolean,
    private val draft: CoreEventDraft,
) {
    suspend operator fun invoke(session: TogetherSession): TogetherWriteOutcome {
        val saveBabyId = canonicalId(babyId)
        val eventId = canonicalId(eventId)
        // The check uses the canonical id, so differently formatted forms of the same baby id
        // still match the session's set.
        if (saveBabyId !in session.babyIds) {
            throw TogetherPrecheckFailure("所选宝宝不在当前一起照顾组合中", false)
        }
        val zone = ZoneId.systemDefault()
        // The zone and timestamp are taken once, so the precheck, the rebuilt draft and
        // finalization all use the same instant.
        val observedAt = writer.clock.instant()
        val recipients = setOf(saveBabyId)
        // Reading first on a retry prevents creating the same record twice when an earlier save
        // reached the server but its reply was lost.
        if (previouslyAttempted) {
            val existing = try {
                writer.scopedGateway.readEventById(session, saveBabyId, eventId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the CloudException branch, so a cancelled
                // coroutine stops instead of becoming a Failed outcome.
                throw e
            } catch (failure: CloudException) {
                when (failure.failure) {
                    // If the scope was reset but the session is still current, the code falls
                    // through to the Failed outcome below.
                    CloudFailure.SCOPE_RESET -> if (!writer.isSessionCurrent(session)) {
                        return TogetherWriteOutcome.SessionEnded
                    }
                    CloudFailure.FORBIDDEN -> writer.onRecheckBabies()
                    else -> Unit
                }
                return TogetherWriteOutcome.Failed(
                    "无法确认上次是否已保存，请稍后重试",
                    true,
                    false,
                    true,
                )
            }
            if (existing != null) {
                // The draft is rebuilt under the same event id and compared with the stored copy.
                // If building throws or the copies differ, sameDraft is false, and finalization is
                // asked to show a verify notice.
                val sameDraft = runCatching {
                    draft.event(saveBabyId, session.identity.userId, observedAt, null, eventId, null)
                }.getOrNull()?.let { saved ->
                    confirmedSharedMutation(
                        eventId = eventId,
                        expectedVersion = null,
                        actorUserId = session.identity.userId,
                        kind = "create",
                        submitted = saved,
                        actual = existing,
                        expectedRecordGroupId = null,
                    )
                } ?: false
                return writer.finalizeConfirmed(
                    session = session,
                    events = listOf(existing),
                    affectedBabies = recipients,
                    clearSkippedDaysManually = false,
                    zone = zone,
                    verifyNotice = !sameDraft,
                )
            }
        }
        // Only the intended event from the precheck is used; the first value of the pair is
        // ignored.
        val (_, intended) = writer.precheckCreateOrUpdate(
            session = session,
            babyId = saveBabyId,
            draft = draft,
            base = null,
            eventId = eventId,
            now = observedAt,
            zone = zone,
        )
        val returned = try {
            val body = sharedSingleBabySaveBody(
                event = intended,
                expectedVersion = null,
                includeSkippedRecordDates = true,
                zone = zone,
            )
            // The gateway response is parsed into the list of ids the RPC reports as saved.
            writer.scopedGateway.executeJson(
                session,
                HttpCall(
                    method = "POST",
                    path = "/rest/v1/rpc/save_android_baby_events_atomically",
                    body = body,
                ),
            ).let { writer.parseIdArray(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (exception: CloudException) {
            when (exception.failure) {
                CloudFailure.SCOPE_RESET -> if (!writer.isSessionCurrent(session)) {
                    return TogetherWriteOutcome.SessionEnded
                }
                CloudFailure.FORBIDDEN -> {
                    writer.onRecheckBabies()
                    return TogetherWriteOutcome.Failed(
                        CloudFailure.FORBIDDEN.message(),
                        true,
                        true,
                        true,
                    )
                }
                // After these failures the save may still have reached the server, so recovery
                // checks for the record. retryableIfAbsent is true because no reply was received.
                CloudFailure.NETWORK,
                CloudFailure.INVALID_RESPONSE,
                CloudFailure.CONFLICT,
                -> return writer.recoverSingleCreateUncertain(
                    session = session,
                    babyId = saveBabyId,
                    submitted = intended,
                    failureMessage = exception.failure.message(),
                    retryableIfAbsent = true,
                    affectedBabies = recipients,
                    zone = zone,
                )
                else -> Unit
            }
            // Any other failure ends here, including a SCOPE_RESET while the session is still
            // current.
            return TogetherWriteOutcome.Failed(exception.failure.message(), false, true, true)
        }
        // The only success reply is exactly [intended.id]. An empty list is reported as a
        // conflict. A different id, or two ids such as [intended.id, x], gives the abnormal-state
        // message. In both cases recovery runs with retryableIfAbsent false.
        if (returned != listOf(intended.id)) {
            val reason = if (returned.isEmpty()) {
                CloudFailure.CONFLICT.message()
            } else {
                "保存状态异常，请刷新后核对记录"
            }
            return writer.recoverSingleCreateUncertain(
                session = session,
                babyId = saveBabyId,
                submitted = intended,
                failureMessage = reason,
                retryableIfAbsent = false,
                affectedBabies = recipients,
                zone = zone,
            )
        }
        // 保存成功后回读服务器记录；读取失败时仍以本地写入的记录完成确认。
        var confirmed: CloudEvent = intended
        // The verify notice stays on unless the read-back copy matches what was submitted. A null
        // read also keeps it on, with the local event used as the confirmed record.
        var retainedDraft = true
        try {
            val current = writer.scopedGateway.readEventById(session, saveBabyId, intended.id)
            if (current != null) {
                confirmed = current
                if (confirmedSharedMutation(
                        eventId = intended.id,
                        expectedVersion = null,
                        actorUserId = session.identity.userId,
                        kind = "create",
                        submitted = intended,
                        actual = current,
                        expectedRecordGroupId = null,
                    )
                ) {
                    retainedDraft = false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: CloudException) {
            // A failed read-back does not undo the save. Only a reset that ended the session
            // changes the outcome. Every other error still leads to finalization with the local
            // event.
            when (error.failure) {
                CloudFailure.SCOPE_RESET -> if (!writer.isSessionCurrent(session)) {
                    return TogetherWriteOutcome.SessionEnded
                }
                CloudFailure.FORBIDDEN -> writer.onRecheckBabies()
                else -> Unit
            }
        }
        // Finalization receives either the server copy or the submitted event, and only the one
        // baby is listed as affected.
        return writer.finalizeConfirmed(
            session = session,
            events = listOf(confirmed),
            affectedBabies = recipients,
            clearSkippedDaysManually = false,
            zone = zone,
            verifyNotice = retainedDraft,
        )
    }
}
