/*
 * Creates a linked pair of records, one per baby, in a shared-care session with a single save
 * request, then confirms what the server stored. It first checks the two targets: the babies must
 * differ, the event IDs must differ, and both babies must belong to the session. On a retry it
 * reads both IDs back first, so an earlier save that already landed is finalized rather than
 * written twice. Otherwise both drafts are prechecked, the two expected events are built with one
 * shared timestamp and group ID, and they are posted together. Uncertain outcomes go to
 * recoverDualUncertain, and results that are read back go to finalizeConfirmed.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.confirmedSharedMutation
import com.briteto.babylog.cloud.data.sharedDualBabySaveBody
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.ui.message
import java.time.ZoneId

internal suspend fun TogetherWriter.createDualSession(
    session: TogetherSession,
    first: TogetherDraftTarget,
    second: TogetherDraftTarget,
    recordGroupId: String,
    previouslyAttempted: Boolean,
): TogetherWriteOutcome {
    val firstBabyId = first.babyId.canonicalId()
    val secondBabyId = second.babyId.canonicalId()
    // The lazy-message lambda of check throws TogetherPrecheckFailure itself, so a failed
    // condition surfaces as that exception rather than IllegalStateException. The same pattern is
    // used in the next two checks, and none of them is retryable with the same IDs.
    check(firstBabyId != secondBabyId) { throw TogetherPrecheckFailure("请选择两位不同的宝宝", retryableSameIds = false) }
    val firstEventId = first.eventId.canonicalId()
    val secondEventId = second.eventId.canonicalId()
    check(firstEventId != secondEventId) { throw TogetherPrecheckFailure("记录标识冲突，请重试", retryableSameIds = false) }
    check(firstBabyId in session.babyIds && secondBabyId in session.babyIds) { throw TogetherPrecheckFailure("所选宝宝不在当前一起照顾组合中", retryableSameIds = false) }
    val normalizedGroupId = recordGroupId.canonicalId()
    val babyIds = setOf(firstBabyId, secondBabyId)
    val zoneId = ZoneId.systemDefault()
    // One instant is captured for the whole call, so both prechecks and both expected events carry
    // the same display time.
    val displayNow = clock.instant()

    // Builds the event the server is expected to hold for a target, tagged with the current user,
    // the shared instant and the normalized group ID; both the retry check and the post-save check
    // compare against it.
    fun expectedCreate(
        babyId: String,
        draft: CoreEventDraft,
        eventId: String,
    ): CloudEvent = draft.event(babyId, session.identity.userId, displayNow, null, eventId, normalizedGroupId)

    if (previouslyAttempted) {
        // An earlier attempt may already have saved the records; confirm them before writing again.
        val (existingFirst, existingSecond) =
            try {
                // Both reads share one try, so a failure from either read takes the catch below,
                // even though the catch variable is named after the first.
                scopedGateway.readEventById(session, firstBabyId, firstEventId) to
                    scopedGateway.readEventById(session, secondBabyId, secondEventId)
            } catch (firstRead: CloudException) {
                // SCOPE_RESET ends the flow only when the session is no longer current; otherwise
                // it falls through to the generic failure.
                if (firstRead.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
                    return TogetherWriteOutcome.SessionEnded
                }
                if (firstRead.failure == CloudFailure.FORBIDDEN) {
                    onRecheckBabies()
                }
                // Whether the earlier save landed is unknown here, so confirmedAbsent is false,
                // while retrying with the same IDs is still allowed.
                return TogetherWriteOutcome.Failed(
                    message = "无法确认上次是否已保存，请稍后重试",
                    retryableSameIds = true,
                    confirmedAbsent = false,
                    writeAttempted = true,
                )
            }
        // When neither record exists, the earlier attempt is treated as not saved and the code
        // falls through to a fresh write with the same IDs.
        if (existingFirst != null || existingSecond != null) {
            // If building the expected event throws, runCatching yields null, which makes
            // confirmed false instead of aborting the finalize step.
            val firstExpected = runCatching { expectedCreate(firstBabyId, first.draft, firstEventId) }.getOrNull()
            val secondExpected = runCatching { expectedCreate(secondBabyId, second.draft, secondEventId) }.getOrNull()
            val confirmed =
                existingFirst != null &&
                    existingSecond != null &&
                    firstExpected != null &&
                    secondExpected != null &&
                    confirmedSharedMutation(
                        eventId = firstEventId,
                        expectedVersion = null,
                        actorUserId = session.identity.userId,
                        kind = "create",
                        submitted = firstExpected,
                        actual = existingFirst,
                        expectedRecordGroupId = normalizedGroupId,
                    ) && confirmedSharedMutation(
                        eventId = secondEventId,
                        expectedVersion = null,
                        actorUserId = session.identity.userId,
                        kind = "create",
                        submitted = secondExpected,
                        actual = existingSecond,
                        expectedRecordGroupId = normalizedGroupId,
                    )
            // If only one record was found, only that event is finalized, and verifyNotice is set
            // because confirmed requires both records.
            return finalizeConfirmed(
                session = session,
                events = listOfNotNull(existingFirst, existingSecond),
                affectedBabies = babyIds,
                clearSkippedDaysManually = true,
                zone = zoneId,
                verifyNotice = !confirmed,
            )
        }
    }
    val (_, firstBase) = precheckCreateOrUpdate(
        session = session,
        babyId = firstBabyId,
        draft = first.draft,
        base = null,
        eventId = firstEventId,
        now = displayNow,
        zone = zoneId,
    )
    val (_, secondBase) = precheckCreateOrUpdate(
        session = session,
        babyId = secondBabyId,
        draft = second.draft,
        base = null,
        eventId = secondEventId,
        now = displayNow,
        zone = zoneId,
    )
    val firstExpected = expectedCreate(firstBabyId, first.draft, firstEventId)
    val secondExpected = expectedCreate(secondBabyId, second.draft, secondEventId)
    // A plain check with no message: it throws IllegalStateException if either event is not
    // editable or a precheck base ID differs from the expected ID.
    check(
        firstExpected.editable &&
            secondExpected.editable &&
            firstBase.id == firstExpected.id &&
            secondBase.id == secondExpected.id,
    )
    val saved =
        try {
            // Both events go in one request body with no expected version, which is what makes
            // this a create of both records.
            val rpcBody =
                sharedDualBabySaveBody(
                    events = listOf(firstExpected, secondExpected),
                    expectedVersion = null,
                )
            val confirmed =
                scopedGateway.executeJson(
                    session = session,
                    request =
                        HttpCall(
                            method = "POST",
                            path = "/rest/v1/rpc/save_baby_events_atomically",
                            body = rpcBody,
                        ),
                )
            // The parsed ID list is validated at the size and ID comparison below before anything
            // is read back.
            parseIdArray(confirmed)
        } catch (cloud: CloudException) {
            if (cloud.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
                return TogetherWriteOutcome.SessionEnded
            }
            if (cloud.failure == CloudFailure.FORBIDDEN) {
                onRecheckBabies()
                // A forbidden write is reported as confirmed absent and retryable with the same
                // IDs, after the baby list has been rechecked.
                return TogetherWriteOutcome.Failed(
                    CloudFailure.FORBIDDEN.message(),
                    retryableSameIds = true,
                    confirmedAbsent = true,
                    writeAttempted = true,
                )
            }
            // For these failures the outcome of the write is unknown, so recovery decides from the
            // server state. A record that turns out to be absent may be retried.
            if (cloud.failure in setOf(CloudFailure.NETWORK, CloudFailure.INVALID_RESPONSE, CloudFailure.CONFLICT)) {
                return recoverDualUncertain(
                    session = session,
                    desiredFirst = firstExpected,
                    desiredSecond = secondExpected,
                    recordGroupId = normalizedGroupId,
                    failureMessage = cloud.failure.message(),
                    retryableIfAbsent = true,
                    affectedBabies = babyIds,
                    zone = zoneId,
                )
            }
            // Any other failure is reported as not saved and not retryable with the same IDs.
            return TogetherWriteOutcome.Failed(
                cloud.failure.message(),
                retryableSameIds = false,
                confirmedAbsent = true,
                writeAttempted = true,
            )
        }
    // The response must name exactly the two submitted IDs. For example, [a, a] has size 2 but
    // only one distinct ID, and [a, c] fails the set comparison; both go to recovery without a
    // same-ID retry.
    if (saved.size != 2 || saved.distinct().size != 2 || saved.toSet() != setOf(firstExpected.id, secondExpected.id)) {
        return recoverDualUncertain(
            session = session,
            desiredFirst = firstExpected,
            desiredSecond = secondExpected,
            recordGroupId = normalizedGroupId,
            failureMessage = "保存状态异常，请刷新后核对记录",
            retryableIfAbsent = false,
            affectedBabies = babyIds,
            zone = zoneId,
        )
    }
    // Read both records back; a failed read leaves the remaining ones unconfirmed.
    var remoteFirst: CloudEvent? = null
    // If the first read throws, both records stay null. If only the second read throws,
    // remoteFirst keeps its fetched value.
    var remoteSecond: CloudEvent? = null
    // This is true only when both records come back and each one matches its submitted event,
    // group ID and actor.
    val confirmed =
        try {
            remoteFirst = scopedGateway.readEventById(session, firstBabyId, firstExpected.id)
            remoteSecond = scopedGateway.readEventById(session, secondBabyId, secondExpected.id)
            remoteFirst != null &&
                remoteSecond != null &&
                confirmedSharedMutation(
                    eventId = firstExpected.id,
                    expectedVersion = null,
                    actorUserId = session.identity.userId,
                    kind = "create",
                    submitted = firstExpected,
                    actual = remoteFirst,
                    expectedRecordGroupId = normalizedGroupId,
                ) && confirmedSharedMutation(
                    eventId = secondExpected.id,
                    expectedVersion = null,
                    actorUserId = session.identity.userId,
                    kind = "create",
                    submitted = secondExpected,
                    actual = remoteSecond,
                    expectedRecordGroupId = normalizedGroupId,
                )
        } catch (readFailure: CloudException) {
            if (readFailure.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
                return TogetherWriteOutcome.SessionEnded
            }
            if (readFailure.failure == CloudFailure.FORBIDDEN) {
                onRecheckBabies()
            }
            // The save already reported success, so a failed read-back does not fail the write; it
            // only sets the verify notice.
            false
        }
    // Any record that was not read back is stood in for by its expected event, so
    // finalizeConfirmed always receives two events.
    return finalizeConfirmed(
        session = session,
        events = listOf(
            remoteFirst ?: firstExpected,
            remoteSecond ?: secondExpected,
        ),
        affectedBabies = babyIds,
        clearSkippedDaysManually = true,
        zone = zoneId,
        verifyNotice = !confirmed,
    )
}
