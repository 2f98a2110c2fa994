/*
 * Runs Together-mode writes and probes for a shared set of babies under one non-suspending Mutex
 * lease, so at most one is in flight and a second caller gets a busy result instead of waiting.
 * Each leased call takes a snapshot of the current session, validates it with the scoped gateway,
 * runs its operation and reports SessionEnded instead of the result if that snapshot stopped being
 * current meanwhile. When a write's outcome is uncertain, the recovery methods read the row back
 * by id, compare it with the desired row and classify it as confirmed, absent, a reviewable
 * conflict or a failure. Within this class a Confirmed outcome is built only by finalizeConfirmed,
 * which clears skipped days, runs the owner's refresh callbacks and picks the user notice. The
 * session lambdas, cloudState and callbacks all come from the owner; the only state held here is
 * the lock.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.confirmedSharedMutation
import com.briteto.babylog.cloud.data.skippedRecordDates
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.milestoneProjectIdentity
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import com.briteto.babylog.cloud.ui.message
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Serializes Together-mode writes behind a single write lease and checks
 * each of them against the current session.
 */
class TogetherWriter(
    internal val scopedGateway: TogetherScopedGateway,
    internal val currentSession: () -> TogetherSession?,
    internal val isSessionCurrent: (TogetherSession) -> Boolean,
    internal val cloudState: StateFlow<CloudState>,
    private val onWritingChanged: (Boolean) -> Unit = {},
    internal val onRefreshTogetherBabies: suspend (
        TogetherSession,
        affectedBabyIds: Set<String>,
    ) -> Unit = { _, _ -> },
    internal val onRefreshSelectedSingleBaby: suspend (
        babyIds: Set<String>,
        includeMedication: Boolean,
    ) -> Unit = { _, _ -> },
    internal val onBabiesMutated: (
        identity: CloudIdentity,
        babyIds: Set<String>,
    ) -> Unit = { _, _ -> },
    internal val onRecheckBabies: () -> Unit = {},
    internal val clock: Clock = Clock.systemUTC(),
) {
    // A coroutine Mutex used only through tryLock, so a write or probe that arrives while another
    // runs fails fast with WRITE_IN_PROGRESS_MESSAGE instead of queueing. Each successful tryLock
    // in this class is released either by hand on the early session-ended return or in a
    // NonCancellable finally block.
    private val writeLock = Mutex()

    // True while a probe or write holds the lease. readVaccineHistory and
    // readAuthoritativeOngoingSleep never take the lock, so they do not change this value.
    val isWriting: Boolean get() = writeLock.isLocked

    /**
     * Reads previously attempted (babyId, eventId) targets back under the
     * write lease and finalizes any rows that are already present.
     */
    suspend fun probeAttemptedEvents(
        targets: List<Pair<String, String>>,
        clearSkippedDaysManually: Boolean,
    ): TogetherAttemptProbeOutcome {
        // A busy lease is reported as ReadbackFailed with the in-progress message, and nothing is
        // read.
        if (!writeLock.tryLock()) {
            return TogetherAttemptProbeOutcome.ReadbackFailed(WRITE_IN_PROGRESS_MESSAGE)
        }
        // The session is sampled once and held for the whole probe; each later
        // isSessionCurrent(session) call rechecks this same snapshot.
        val session = currentSession()
        if (session == null || !isSessionCurrent(session)) {
            // The try has not been entered, so the finally cannot release the lock here; it is
            // released by hand, and since onWritingChanged(true) has not fired, no matching false
            // is sent.
            writeLock.unlock()
            return TogetherAttemptProbeOutcome.SessionEnded
        }
        onWritingChanged(true)
        return try {
            // Validates the session scope before any reads; a CloudException from it lands in the
            // catch below like any read failure.
            scopedGateway.check(session)
            // Both ids of each pair are canonicalized so the membership test and the reads use the
            // same form; a throwing canonicalId falls to the generic catch.
            val expectedTargets = targets.map {
                canonicalId(it.first) to canonicalId(it.second)
            }
            // An empty target list or any baby outside the session fails the whole probe before
            // reading. For example, targets (B1, E1) and (B9, E2) with session babyIds {B1} read
            // nothing and return ReadbackFailed. This return still passes through finally, which
            // releases the lock.
            if (expectedTargets.isEmpty() || expectedTargets.any { it.first !in session.babyIds }) {
                return TogetherAttemptProbeOutcome.ReadbackFailed(
                    UNCERTAIN_PROBE_FAILED_MESSAGE,
                )
            }
            // Reads run one after another; mapNotNull drops ids the gateway reports absent, so
            // with two targets and one row present this list has a single element.
            val readbacks = expectedTargets.mapNotNull { (babyId, eventId) ->
                scopedGateway.readEventById(session, babyId, eventId)
            }
            // Checked after the reads because the session may have ended while they ran; a stale
            // session wins over any readback result.
            if (!isSessionCurrent(session)) {
                TogetherAttemptProbeOutcome.SessionEnded
            } else if (readbacks.isEmpty()) {
                // Only when none of the targets exists is the attempt confirmed absent; a partial
                // hit goes on to finalization as saved.
                TogetherAttemptProbeOutcome.ConfirmedAbsent
            } else {
                // Every target baby counts as affected, including those whose row was not found,
                // so all of them are refreshed.
                val affected = expectedTargets.map { it.first }.toSet()
                // verifyNotice is always set because the probe does not compare rows with a
                // desired shape, so a Confirmed result here carries SAVED_VERIFY_NOTICE. The
                // device default zone decides the local dates used when clearing skipped days.
                when (val finalized = finalizeConfirmed(
                    session = session,
                    events = readbacks,
                    affectedBabies = affected,
                    clearSkippedDaysManually = clearSkippedDaysManually,
                    zone = ZoneId.systemDefault(),
                    verifyNotice = true,
                )) {
                    is TogetherWriteOutcome.Confirmed ->
                        TogetherAttemptProbeOutcome.AlreadySaved(finalized)
                    // Failed and Conflict both collapse to ReadbackFailed with their message; the
                    // probe outcome has no conflict case.
                    TogetherWriteOutcome.SessionEnded ->
                        TogetherAttemptProbeOutcome.SessionEnded
                    is TogetherWriteOutcome.Failed ->
                        TogetherAttemptProbeOutcome.ReadbackFailed(finalized.message)
                    is TogetherWriteOutcome.Conflict ->
                        TogetherAttemptProbeOutcome.ReadbackFailed(finalized.message)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown ahead of the broader catches so it never becomes a probe
            // result; the finally still releases the lock.
            throw error
        } catch (error: CloudException) {
            when {
                // A CloudException after the session ended is reported as SessionEnded rather than
                // as a failure.
                !isSessionCurrent(session) -> TogetherAttemptProbeOutcome.SessionEnded
                else -> {
                    // FORBIDDEN additionally calls onRecheckBabies; the result is the same generic
                    // uncertain failure as for other cloud errors.
                    if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
                    TogetherAttemptProbeOutcome.ReadbackFailed(
                        UNCERTAIN_PROBE_FAILED_MESSAGE,
                    )
                }
            }
        } catch (_: Exception) {
            // Any other exception, including a throwing canonicalId, is handled like a cloud
            // failure but without the recheck.
            if (!isSessionCurrent(session)) {
                TogetherAttemptProbeOutcome.SessionEnded
            } else {
                TogetherAttemptProbeOutcome.ReadbackFailed(
                    UNCERTAIN_PROBE_FAILED_MESSAGE,
                )
            }
        } finally {
            // NonCancellable lets the flag reset and unlock run even in a cancelled coroutine; a
            // plain withContext there would throw before its block ran and leave the lease held.
            withContext(NonCancellable) {
                onWritingChanged(false)
                writeLock.unlock()
            }
        }
    }

    /**
     * Probes whether a previously attempted update of [base] already landed,
     * comparing the desired row built from [draft] with a live readback.
     */
    suspend fun probeAttemptedUpdate(
        babyId: String,
        base: CloudEvent,
        draft: CoreEventDraft,
    ): TogetherAttemptProbeOutcome {
        // Same lease acquisition, session snapshot and release pattern as probeAttemptedEvents.
        if (!writeLock.tryLock()) {
            return TogetherAttemptProbeOutcome.ReadbackFailed(WRITE_IN_PROGRESS_MESSAGE)
        }
        val session = currentSession()
        if (session == null || !isSessionCurrent(session)) {
            writeLock.unlock()
            return TogetherAttemptProbeOutcome.SessionEnded
        }
        onWritingChanged(true)
        return try {
            scopedGateway.check(session)
            // The requested baby must be in the session and base.babyId must equal its canonical
            // form; a base belonging to another baby fails before any read, and this return still
            // releases the lock in finally.
            val targetBabyId = canonicalId(babyId)
            if (targetBabyId !in session.babyIds || base.babyId != targetBabyId) {
                return TogetherAttemptProbeOutcome.ReadbackFailed(
                    UNCERTAIN_PROBE_FAILED_MESSAGE,
                )
            }
            // Reads the row by base.id, since the update keeps the id of the row it changes.
            val readback = scopedGateway.readEventById(
                session,
                targetBabyId,
                base.id,
            )
            if (!isSessionCurrent(session)) {
                TogetherAttemptProbeOutcome.SessionEnded
            } else {
                // The desired row is rebuilt from the draft against the same base and id,
                // timestamped with the clock's current instant; if building throws, runCatching
                // turns it into null.
                val desired = runCatching {
                    draft.event(
                        targetBabyId,
                        session.identity.userId,
                        clock.instant(),
                        base,
                        base.id,
                        null,
                    )
                }.getOrNull()
                // confirmedSharedMutation gets base.version as expected version and the session
                // user as actor for an update. A missing row, an unbuildable draft or a mismatch
                // all report ConfirmedAbsent, meaning the update is not seen as landed.
                if (
                    readback == null ||
                    desired == null ||
                    !confirmedSharedMutation(
                        eventId = base.id,
                        expectedVersion = base.version,
                        actorUserId = session.identity.userId,
                        kind = "update",
                        submitted = desired,
                        actual = readback,
                    )
                ) {
                    TogetherAttemptProbeOutcome.ConfirmedAbsent
                } else {
                    // A matching row is finalized with verifyNotice set, as in
                    // probeAttemptedEvents, but skipped days are not cleared.
                    when (val finalized = finalizeConfirmed(
                        session = session,
                        events = listOf(readback),
                        affectedBabies = setOf(targetBabyId),
                        clearSkippedDaysManually = false,
                        zone = ZoneId.systemDefault(),
                        verifyNotice = true,
                    )) {
                        is TogetherWriteOutcome.Confirmed ->
                            TogetherAttemptProbeOutcome.AlreadySaved(finalized)
                        TogetherWriteOutcome.SessionEnded ->
                            TogetherAttemptProbeOutcome.SessionEnded
                        is TogetherWriteOutcome.Failed ->
                            TogetherAttemptProbeOutcome.ReadbackFailed(finalized.message)
                        is TogetherWriteOutcome.Conflict ->
                            TogetherAttemptProbeOutcome.ReadbackFailed(finalized.message)
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CloudException) {
            when {
                !isSessionCurrent(session) -> TogetherAttemptProbeOutcome.SessionEnded
                else -> {
                    if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
                    TogetherAttemptProbeOutcome.ReadbackFailed(
                        UNCERTAIN_PROBE_FAILED_MESSAGE,
                    )
                }
            }
        } catch (_: Exception) {
            if (!isSessionCurrent(session)) {
                TogetherAttemptProbeOutcome.SessionEnded
            } else {
                TogetherAttemptProbeOutcome.ReadbackFailed(
                    UNCERTAIN_PROBE_FAILED_MESSAGE,
                )
            }
        } finally {
            withContext(NonCancellable) {
                onWritingChanged(false)
                writeLock.unlock()
            }
        }
    }

    /** Both rows share [recordGroupId]. */
    suspend fun createDual(
        first: TogetherDraftTarget,
        second: TogetherDraftTarget,
        recordGroupId: String = UUID.randomUUID().toString(),
        previouslyAttempted: Boolean = false,
    ): TogetherWriteOutcome = withWriteLease { session ->
        createDualSession(
            session,
            first,
            second,
            recordGroupId,
            previouslyAttempted,
        )
    }

    // Runs a single create under the lease through a per-call TogetherWriterCreateSingle, which
    // receives this writer and is invoked with the leased session. The default eventId is a new
    // random UUID on every call, so reusing the id of an earlier attempt requires passing it in;
    // the same holds for createDual's recordGroupId.
    suspend fun createSingle(
        babyId: String,
        draft: CoreEventDraft,
        eventId: String = UUID.randomUUID().toString(),
        previouslyAttempted: Boolean = false,
    ): TogetherWriteOutcome = withWriteLease { session ->
        TogetherWriterCreateSingle(
            babyId = babyId,
            eventId = eventId,
            writer = this,
            previouslyAttempted = previouslyAttempted,
            draft = draft,
        )(session)
    }

    // Update counterpart of createSingle: wraps base and draft in a TogetherWriterUpdateSingle and
    // invokes it with the leased session; its outcome is still replaced by SessionEnded if the
    // session changed meanwhile.
    suspend fun updateSingle(
        babyId: String,
        base: CloudEvent,
        draft: CoreEventDraft,
        previouslyAttempted: Boolean = false,
    ): TogetherWriteOutcome = withWriteLease { session ->
        TogetherWriterUpdateSingle(
            babyId = babyId,
            base = base,
            writer = this,
            draft = draft,
            previouslyAttempted = previouslyAttempted,
        )(session)
    }

    // Delete and restore take the existing row as base and run inside the same lease, so they
    // cannot overlap a create, update or probe.
    suspend fun deleteSingle(
        babyId: String,
        base: CloudEvent,
    ): TogetherWriteOutcome = withWriteLease { session ->
        deleteSingleSession(session, babyId, base)
    }

    suspend fun restoreSingle(
        babyId: String,
        base: CloudEvent,
    ): TogetherWriteOutcome = withWriteLease { session ->
        restoreSingleSession(session, babyId, base)
    }

    /**
     * Read-only; bound to the active session token and its baby ids.
     */
    suspend fun readVaccineHistory(
        sessionToken: String,
        babyId: String,
    ): List<CloudEvent> {
        // No lease is taken. The read proceeds only when the caller's token matches the live
        // session and babyId, compared as given without canonicalizing, is one of its babies;
        // otherwise an empty list returns without a network call.
        val session = currentSession()?.takeIf {
            it.sessionToken == sessionToken && babyId in it.babyIds
        } ?: return emptyList()
        return try {
            // A result that arrives after the session ended is discarded: takeIf yields null and
            // orEmpty turns it into an empty list.
            scopedGateway.readVaccineHistory(session, babyId)
                .takeIf { isSessionCurrent(session) }
                .orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Every failure returns an empty list, the same value as no history; only FORBIDDEN
            // while the session is still current triggers the baby recheck.
            if (isSessionCurrent(session) && error is CloudException &&
                error.failure == CloudFailure.FORBIDDEN
            ) {
                onRecheckBabies()
            }
            emptyList()
        }
    }

    /**
     * Reads the baby's open sleep from the server, checking the role, pending
     * operations and record ownership before it may be ended.
     */
    suspend fun readAuthoritativeOngoingSleep(
        babyId: String,
    ): Result<CloudEvent> {
        // A missing session is reported as a SCOPE_RESET failure inside the Result rather than
        // thrown.
        val session = currentSession() ?: return Result.failure(
            CloudException(CloudFailure.SCOPE_RESET),
        )
        // A baby id that canonicalId rejects becomes a precheck failure before any server read.
        val canonicalBabyId = runCatching { canonicalId(babyId) }.getOrElse {
            return Result.failure(TogetherPrecheckFailure("记录所属宝宝不匹配", false))
        }
        return try {
            // The server's verified baby supplies the role; ensureWritableRole throws a
            // TogetherPrecheckFailure, which the catch below returns as the Result's failure.
            val verified = scopedGateway.readVerifiedBaby(session, canonicalBabyId)
            ensureWritableRole(verified.role)
            // The open sleep is read from the server, not from cloudState; none on the server
            // returns a precheck failure.
            val openSleep = scopedGateway.readOpenSleep(session, canonicalBabyId)
                ?: return Result.failure(TogetherPrecheckFailure("睡眠状态已更新，请刷新后查看"))
            // A pending local operation on that sleep blocks ending it, though only when this baby
            // is the selected one.
            ensurePendingNotBlocking(canonicalBabyId, openSleep.id)
            // Caregivers may only end sleeps whose raw recorded_by_user_id is their own user id;
            // owner and admin skip this check.
            if (
                verified.role == "caregiver" &&
                text(openSleep.raw, "recorded_by_user_id") != session.identity.userId
            ) {
                return Result.failure(TogetherPrecheckFailure(CAREGIVER_OWN_RECORD_MESSAGE))
            }
            Result.success(openSleep)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Every error, precheck failures included, is returned inside the Result instead of
            // thrown; only FORBIDDEN also triggers the recheck.
            if (error is CloudException && error.failure == CloudFailure.FORBIDDEN) {
                onRecheckBabies()
            }
            Result.failure(error)
        }
    }

    // ── Prechecks ──────────────────────────────────────────────────────────

    @Suppress("unused")
    internal suspend fun precheckCreateOrUpdate(
        session: TogetherSession,
        babyId: String,
        draft: CoreEventDraft,
        base: CloudEvent?,
        eventId: String,
        now: Instant,
        zone: ZoneId,
    ): Pair<TogetherVerifiedBaby, CloudEvent> {
        // Local checks run first, so a baby outside the session or a pending edit is rejected
        // without any server call; the server-backed checks follow.
        if (babyId !in session.babyIds) {
            throw TogetherPrecheckFailure("所选宝宝不在当前一起照顾组合中", false)
        }
        // An edit needs its base row free of pending operations; a new sleep with no sleep_end,
        // that is a sleep being started, needs the selected baby's projected open sleep free of
        // them.
        if (base != null) {
            ensurePendingNotBlocking(babyId, base.id)
        } else if (
            draft.type == "sleep" &&
            text(draft.data, "sleep_end") == null
        ) {
            // Starting a sleep is rejected while the selected baby's open sleep
            // still has a pending operation.
            val current = cloudState.value
            // Non-null only when cloudState shows an open sleep, this baby is the selected one and
            // some pending operation targets that sleep's id; any other baby passes.
            val projectedOpenSleep = current.openSleep?.takeIf {
                current.selectedBabyId == babyId &&
                    current.pendingOperations.any { pending ->
                        pending.eventId == it.id
                    }
            }
            if (projectedOpenSleep != null) {
                throw TogetherPrecheckFailure("这条记录还有待同步的修改，请先完成同步")
            }
        }

        // From here each check reads server state through the scoped gateway; its CloudExceptions
        // propagate to the caller.
        val verified = scopedGateway.readVerifiedBaby(session, babyId)
        ensureWritableRole(verified.role)
        // A caregiver editing another user's row is refused; creates (base == null) skip this
        // ownership check.
        if (
            base != null &&
            verified.role == "caregiver" &&
            text(base.raw, "recorded_by_user_id") != session.identity.userId
        ) {
            throw TogetherPrecheckFailure(CAREGIVER_OWN_RECORD_MESSAGE, false)
        }
        // The draft type's tracking scope must be among those enabled in the baby's raw record.
        if (HomeTrackingPolicy.scope(draft.type) !in HomeTrackingPolicy.enabled(verified.baby.raw)) {
            throw TogetherPrecheckFailure(MODULE_DISABLED_MESSAGE, false)
        }
        if (draft.type == "diaper") {
            // The diaper kind is the first present of draft diaper_type, draft type, base
            // diaper_type, base type, falling back to pee. A new diaper draft with neither key on
            // a poop_only baby therefore resolves to pee and is rejected.
            val diaperType = text(draft.data, "diaper_type")
                ?: text(draft.data, "type")
                ?: base?.data?.let { text(it, "diaper_type") }
                ?: base?.data?.let { text(it, "type") }
                ?: "pee"
            if (verified.baby.diaperScope == "poop_only" && diaperType == "pee") {
                throw TogetherPrecheckFailure(POOP_ONLY_REJECTED_MESSAGE, false)
            }
        }

        // Builds the row that would be written. An IllegalArgumentException becomes a precheck
        // failure with true as second argument; messages starting with Failed requirement,
        // Kotlin's require text when no message is given, are replaced by a fixed hint.
        val desired = try {
            draft.event(
                babyId,
                session.identity.userId,
                now,
                base,
                eventId,
                null,
            )
        } catch (error: IllegalArgumentException) {
            throw TogetherPrecheckFailure(
                error.message
                    ?.takeUnless { it.startsWith("Failed requirement") }
                    ?: "请检查填写内容和时间，记录时间不能晚于现在5分钟",
                true,
            )
        }
        // Records may not be dated before the baby's birth date.
        val recordDate = parseCloudBirthDate(verified.baby.birthDate, zone)
        // The timestamp's local date in zone is compared with the birth date parsed in the same
        // zone. A record at 23:00 local time on the day before birth is refused; one at 00:05 on
        // the birth day passes.
        if (desired.timestamp.atZone(zone).toLocalDate().isBefore(recordDate)) {
            throw TogetherPrecheckFailure(BEFORE_BIRTH_DATE_MESSAGE, true)
        }
        // One open sleep per baby: a server open sleep with a different id blocks the write, while
        // the same id, an edit of that open sleep itself, passes.
        if (desired.type == "sleep" && text(desired.data, "sleep_end") == null) {
            val open = scopedGateway.readOpenSleep(session, babyId)
            if (open != null && open.id != desired.id) {
                throw TogetherPrecheckFailure("该宝宝已有正在进行的睡眠记录", false)
            }
        }
        // Milestone duplicates are checked only on create and only when the draft yields a project
        // identity; a null identity skips the server read.
        if (base == null && desired.type == "milestone") {
            val projectId = milestoneProjectIdentity(desired.data)
            if (projectId != null) {
                val duplicate = scopedGateway.readMilestoneData(session, babyId)
                    .any { milestoneProjectIdentity(it) == projectId }
                if (duplicate) {
                    throw TogetherPrecheckFailure(
                        CloudFailure.DUPLICATE_MILESTONE.message(),
                        false,
                    )
                }
            }
        }
        // Returns the verified baby together with the built row for the caller to write.
        return verified to desired
    }

    @Suppress("unused")
    internal suspend fun precheckDeleteOrRestore(
        session: TogetherSession,
        babyId: String,
        base: CloudEvent,
        isRestore: Boolean,
    ) {
        // Same order as precheckCreateOrUpdate: local membership and pending checks, then the
        // base's state, then server role and ownership.
        if (babyId !in session.babyIds) {
            throw TogetherPrecheckFailure("所选宝宝不在当前一起照顾组合中", false)
        }
        ensurePendingNotBlocking(babyId, base.id)
        // The base's deleted flag must fit the action: restore needs a deleted row, delete needs a
        // live one.
        if (isRestore && !base.deleted) {
            throw TogetherPrecheckFailure("记录无需恢复", false)
        }
        if (!isRestore && base.deleted) {
            throw TogetherPrecheckFailure("记录已删除", false)
        }
        val verified = scopedGateway.readVerifiedBaby(session, babyId)
        ensureWritableRole(verified.role)
        // Unlike creates, every caregiver delete or restore gets the ownership check, since a base
        // is always present.
        if (
            verified.role == "caregiver" &&
            text(base.raw, "recorded_by_user_id") != session.identity.userId
        ) {
            throw TogetherPrecheckFailure(CAREGIVER_OWN_RECORD_MESSAGE, false)
        }
    }

    internal fun ensureWritableRole(role: String) {
        // Any role string outside WRITABLE_ROLES is treated as read-only and rejected.
        if (role !in WRITABLE_ROLES) {
            throw TogetherPrecheckFailure(VIEWER_READ_ONLY_MESSAGE, false)
        }
    }

    internal fun ensurePendingNotBlocking(babyId: String, eventId: String) {
        // Reads a cloudState snapshot; the check fires only when babyId is the selected baby. With
        // selected baby B1 and a pending operation on E7, (B1, E7) throws while (B2, E7) passes.
        val state = cloudState.value
        if (
            state.selectedBabyId == babyId &&
            state.pendingOperations.any { it.eventId == eventId }
        ) {
            throw TogetherPrecheckFailure(PENDING_OPERATION_CONFLICT_MESSAGE, false)
        }
    }

    // ── Uncertain readback ─────────────────────────────────────────────────

    /**
     * Reads both rows of a dual create back; the pair only counts as confirmed
     * when both rows match their desired shape under the shared group id.
     */
    private suspend fun probeDualReadback(
        session: TogetherSession,
        desiredFirst: CloudEvent,
        desiredSecond: CloudEvent,
        recordGroupId: String,
    ): DualReadbackState {
        // The two reads run sequentially; a CloudException from either propagates to
        // recoverDualUncertain.
        val first = scopedGateway.readEventById(
            session,
            desiredFirst.babyId,
            desiredFirst.id,
        )
        val second = scopedGateway.readEventById(
            session,
            desiredSecond.babyId,
            desiredSecond.id,
        )
        // Both rows absent gives NonePresent; both present and each matching its create under the
        // shared recordGroupId, with no expected version, gives BothConfirmed; anything else, such
        // as one row missing or a differing group id, gives PartialOrMismatch with whichever rows
        // exist.
        return when {
            first == null && second == null -> DualReadbackState.NonePresent
            first != null && second != null &&
                confirmedSharedMutation(
                    eventId = desiredFirst.id,
                    expectedVersion = null,
                    actorUserId = session.identity.userId,
                    kind = "create",
                    submitted = desiredFirst,
                    actual = first,
                    expectedRecordGroupId = recordGroupId,
                ) &&
                confirmedSharedMutation(
                    eventId = desiredSecond.id,
                    expectedVersion = null,
                    actorUserId = session.identity.userId,
                    kind = "create",
                    submitted = desiredSecond,
                    actual = second,
                    expectedRecordGroupId = recordGroupId,
                ) -> DualReadbackState.BothConfirmed(listOf(first, second))
            else -> DualReadbackState.PartialOrMismatch(
                listOfNotNull(first, second),
            )
        }
    }

    internal suspend fun recoverDualUncertain(
        session: TogetherSession,
        desiredFirst: CloudEvent,
        desiredSecond: CloudEvent,
        recordGroupId: String,
        failureMessage: String,
        retryableIfAbsent: Boolean,
        affectedBabies: Set<String>,
        zone: ZoneId,
    ): TogetherWriteOutcome = try {
        // Both present outcomes are finalized as saved with skipped days cleared; only
        // PartialOrMismatch adds the verify notice. With the first row present and the second
        // absent, the result is Confirmed with one event and SAVED_VERIFY_NOTICE.
        when (val state = probeDualReadback(
            session,
            desiredFirst,
            desiredSecond,
            recordGroupId,
        )) {
            is DualReadbackState.BothConfirmed ->
                finalizeConfirmed(
                    session,
                    state.events,
                    affectedBabies,
                    clearSkippedDaysManually = true,
                    zone = zone,
                )
            is DualReadbackState.PartialOrMismatch ->
                finalizeConfirmed(
                    session,
                    state.events,
                    affectedBabies,
                    clearSkippedDaysManually = true,
                    zone = zone,
                    verifyNotice = true,
                )
            // Neither row exists, so the pair is confirmed absent; whether the same ids may be
            // retried comes from retryableIfAbsent.
            DualReadbackState.NonePresent -> TogetherWriteOutcome.Failed(
                message = failureMessage,
                retryableSameIds = retryableIfAbsent,
                confirmedAbsent = true,
                writeAttempted = true,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown; exceptions other than CloudException are not caught here and
        // reach the caller.
        throw error
    } catch (error: CloudException) {
        // The readback could not run, so whether the create landed is unknown. Ids are kept
        // (confirmedAbsent = false, retryableSameIds = true) so a retry sends the same ids and
        // matches any row that did land. SCOPE_RESET only ends the flow when the session has
        // really changed.
        if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
            TogetherWriteOutcome.SessionEnded
        } else {
            if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            TogetherWriteOutcome.Failed(
                message = failureMessage,
                retryableSameIds = true,
                confirmedAbsent = false,
                writeAttempted = true,
            )
        }
    }

    internal suspend fun recoverSingleCreateUncertain(
        session: TogetherSession,
        babyId: String,
        submitted: CloudEvent,
        failureMessage: String,
        retryableIfAbsent: Boolean,
        affectedBabies: Set<String>,
        zone: ZoneId,
    ): TogetherWriteOutcome = try {
        // Single-row counterpart of the dual recovery: the submitted id is read back once.
        when (
            val readback = scopedGateway.readEventById(
                session,
                babyId,
                submitted.id,
            )
        ) {
            // An absent row is confirmed absent, with retryability as passed in.
            null -> TogetherWriteOutcome.Failed(
                message = failureMessage,
                retryableSameIds = retryableIfAbsent,
                confirmedAbsent = true,
                writeAttempted = true,
            )
            else -> {
                // Compares the readback with the submitted create, expecting no version and no
                // record group id.
                val exact = confirmedSharedMutation(
                    eventId = submitted.id,
                    expectedVersion = null,
                    actorUserId = session.identity.userId,
                    kind = "create",
                    submitted = submitted,
                    actual = readback,
                    expectedRecordGroupId = null,
                )
                finalizeConfirmed(
                    session,
                    listOf(readback),
                    affectedBabies,
                    clearSkippedDaysManually = false,
                    zone = zone,
                    // A present row that differs from the submitted one is
                    // still saved, but the user is asked to verify it.
                    verifyNotice = !exact,
                )
            }
        }
    } catch (error: CloudException) {
        // Mirrors the CloudException branch of recoverDualUncertain.
        if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
            TogetherWriteOutcome.SessionEnded
        } else {
            if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            TogetherWriteOutcome.Failed(
                message = failureMessage,
                retryableSameIds = true,
                confirmedAbsent = false,
                writeAttempted = true,
            )
        }
    }

    /**
     * Classifies a rejected or uncertain update against the live row: either a
     * conflict the user can review, or a failure naming why the save cannot go on.
     */
    internal suspend fun resolveUpdateConflictOrFailure(
        session: TogetherSession,
        targetBabyId: String,
        base: CloudEvent,
        submitted: CloudEvent? = null,
    ): TogetherWriteOutcome {
        // The role is checked before the row is read, so a read-only user gets
        // VIEWER_READ_ONLY_MESSAGE without a second request.
        val (verified, live) = try {
            val baby = scopedGateway.readVerifiedBaby(session, targetBabyId)
            if (baby.role !in WRITABLE_ROLES) {
                return TogetherWriteOutcome.Failed(
                    VIEWER_READ_ONLY_MESSAGE,
                    false,
                    true,
                    true,
                )
            }
            baby to scopedGateway.readEventById(session, targetBabyId, base.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: CloudException) {
            // SCOPE_RESET ends the flow only if the session really changed; FORBIDDEN triggers a
            // recheck and returns its own message; any other cloud failure returns its message
            // with false as the third argument, where the other returns here pass true.
            if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
                return TogetherWriteOutcome.SessionEnded
            }
            if (error.failure == CloudFailure.FORBIDDEN) {
                onRecheckBabies()
                return TogetherWriteOutcome.Failed(
                    CloudFailure.FORBIDDEN.message(),
                    false,
                    true,
                    true,
                )
            }
            return TogetherWriteOutcome.Failed(
                error.failure.message(),
                false,
                false,
                true,
            )
        }
        // Checked after the reads, which may have outlasted the session.
        if (!isSessionCurrent(session)) return TogetherWriteOutcome.SessionEnded
        // A vanished or deleted live row leaves nothing to merge into: the baby is refreshed,
        // refresh errors being ignored by runCatching, and the save fails with
        // RECORD_DELETED_CONFLICT_MESSAGE.
        if (live == null || live.deleted) {
            runCatching { onRefreshTogetherBabies(session, setOf(targetBabyId)) }
            return TogetherWriteOutcome.Failed(
                RECORD_DELETED_CONFLICT_MESSAGE,
                false,
                true,
                true,
            )
        }
        // Ownership is judged on the live row here, not on the base.
        if (
            verified.role == "caregiver" &&
            text(live.raw, "recorded_by_user_id") != session.identity.userId
        ) {
            return TogetherWriteOutcome.Failed(
                CAREGIVER_OWN_RECORD_MESSAGE,
                false,
                true,
                true,
            )
        }
        // The submitted row's type is used when present, otherwise the live row's, for both the
        // module check and the diaper check.
        val type = submitted?.type ?: live.type
        if (HomeTrackingPolicy.scope(type) !in HomeTrackingPolicy.enabled(verified.baby.raw)) {
            return TogetherWriteOutcome.Failed(
                MODULE_DISABLED_MESSAGE,
                false,
                true,
                true,
            )
        }
        if (type == "diaper" && verified.baby.diaperScope == "poop_only") {
            // The diaper kind comes from the submitted data first, then the live row, then
            // defaults to pee, in the same key order as the precheck.
            val diaperType = submitted?.data?.let { text(it, "diaper_type") }
                ?: submitted?.data?.let { text(it, "type") }
                ?: text(live.data, "diaper_type")
                ?: text(live.data, "type")
                ?: "pee"
            if (diaperType == "pee") {
                return TogetherWriteOutcome.Failed(
                    POOP_ONLY_REJECTED_MESSAGE,
                    false,
                    true,
                    true,
                )
            }
        }
        // The live row must still be editable, of the base's type and under the target baby;
        // otherwise a plain conflict failure is returned with no review.
        if (!(live.editable && live.type == base.type && live.babyId == targetBabyId)) {
            return TogetherWriteOutcome.Failed(
                CloudFailure.CONFLICT.message(),
                false,
                true,
                true,
            )
        }
        // The live row has not moved past the base, so nothing newer is there to review.
        if (live.version <= base.version) {
            // For example, base version 3 with live version 3 or 2 returns
            // SAVE_INCOMPLETE_REFRESH_MESSAGE; live version 4 falls through to a reviewable
            // conflict.
            return TogetherWriteOutcome.Failed(
                SAVE_INCOMPLETE_REFRESH_MESSAGE,
                false,
                true,
                true,
            )
        }
        // The baby is refreshed before review is offered, ignoring refresh errors; the Conflict
        // carries the live row with CONFLICT_REVIEW_MESSAGE.
        runCatching { onRefreshTogetherBabies(session, setOf(targetBabyId)) }
        return if (!isSessionCurrent(session)) {
            TogetherWriteOutcome.SessionEnded
        } else {
            TogetherWriteOutcome.Conflict(live, CONFLICT_REVIEW_MESSAGE)
        }
    }

    internal suspend fun recoverSingleUncertain(
        session: TogetherSession,
        babyId: String,
        kind: String,
        expectedVersion: Long?,
        submitted: CloudEvent,
        originalError: CloudException,
        affectedBabies: Set<String>,
        zone: ZoneId,
        base: CloudEvent? = null,
    ): TogetherWriteOutcome {
        // If the readback itself fails, the result carries the original write error's message, not
        // the readback's; only a SCOPE_RESET with a changed session ends the flow instead.
        val readback = try {
            scopedGateway.readEventById(session, babyId, submitted.id)
        } catch (error: CloudException) {
            if (error.failure == CloudFailure.SCOPE_RESET && !isSessionCurrent(session)) {
                return TogetherWriteOutcome.SessionEnded
            }
            if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
            return TogetherWriteOutcome.Failed(
                originalError.failure.message(),
                false,
                false,
                true,
            )
        }
        // Delete and restore carry no desired row shape to compare against.
        val desired = if (kind in setOf("delete", "restore")) null else submitted
        // A readback matching the submitted mutation at expectedVersion is a confirmed save,
        // finalized with no verify notice and no skipped-day clearing.
        if (
            readback != null &&
            confirmedSharedMutation(
                eventId = submitted.id,
                expectedVersion = expectedVersion,
                actorUserId = session.identity.userId,
                kind = kind,
                submitted = desired,
                actual = readback,
                expectedRecordGroupId = null,
            )
        ) {
            return finalizeConfirmed(
                session,
                listOf(readback),
                affectedBabies,
                clearSkippedDaysManually = false,
                zone = zone,
            )
        }
        // Update-specific handling when the readback does not confirm: a missing or deleted row,
        // or a version past expectedVersion, means the row moved without matching this update, so
        // it is classified against the live state.
        if (kind == "update" && base != null) {
            if (
                readback == null ||
                readback.deleted ||
                (expectedVersion != null && readback.version > expectedVersion)
            ) {
                return resolveUpdateConflictOrFailure(session, babyId, base, submitted)
            }
            // An unchanged version means the update did not apply. A server CONFLICT is still
            // classified against the live row; any other error returns its own message with true
            // as second argument. Example: expectedVersion 5, readback version 5 and an original
            // NETWORK failure give Failed with the network message.
            if (expectedVersion != null && readback.version == expectedVersion) {
                if (originalError.failure == CloudFailure.CONFLICT) {
                    return resolveUpdateConflictOrFailure(session, babyId, base, submitted)
                }
                return TogetherWriteOutcome.Failed(
                    originalError.failure.message(),
                    true,
                    true,
                    true,
                )
            }
        }
        // Remaining cases, such as create, delete, restore, an update without base or a readback
        // version below expectedVersion: a CONFLICT keeps the conflict message, anything else gets
        // UNCERTAIN_MISMATCH_MESSAGE.
        return TogetherWriteOutcome.Failed(
            if (originalError.failure == CloudFailure.CONFLICT) {
                CloudFailure.CONFLICT.message()
            } else {
                UNCERTAIN_MISMATCH_MESSAGE
            },
            false,
            false,
            true,
        )
    }

    // ── Shared post-confirm finalization ───────────────────────────────────

    internal suspend fun finalizeConfirmed(
        session: TogetherSession,
        events: List<CloudEvent>,
        affectedBabies: Set<String>,
        clearSkippedDaysManually: Boolean,
        zone: ZoneId,
        verifyNotice: Boolean = false,
    ): TogetherWriteOutcome {
        // The session is checked at entry, after cleanup, in the failure path and before
        // reporting, so a session ending at any of these stages yields SessionEnded instead of
        // Confirmed.
        if (!isSessionCurrent(session)) return TogetherWriteOutcome.SessionEnded
        // Any medication row makes the selected-baby refresh include medication.
        val medicationTouched = events.any { it.type == "medication" }
        // A failed cleanup or refresh does not undo the confirmed save; it only
        // changes the notice shown to the user.
        var refreshFailed = false
        try {
            // recoverDualUncertain always asks for this, probeAttemptedEvents passes its caller's
            // flag, and the single-row paths here pass false. Dates come from skippedRecordDates
            // in zone; an event yielding none makes no request.
            if (clearSkippedDaysManually) {
                for (event in events) {
                    val skipped = skippedRecordDates(event, zone)
                    if (skipped.isNotEmpty()) {
                        scopedGateway.deleteSkippedRecordDays(
                            session,
                            event.babyId,
                            skipped,
                        )
                    }
                }
            }
            if (!isSessionCurrent(session)) return TogetherWriteOutcome.SessionEnded
            // All affected babies are refreshed first; the single-baby refresh follows only if the
            // selected baby, read after that refresh, is among them.
            onRefreshTogetherBabies(session, affectedBabies)
            val selectedBabyId = cloudState.value.selectedBabyId
            if (selectedBabyId != null && selectedBabyId in affectedBabies) {
                onRefreshSelectedSingleBaby(
                    setOf(selectedBabyId),
                    medicationTouched,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any cleanup or refresh error becomes refreshFailed unless the session ended
            // meanwhile.
            if (!isSessionCurrent(session)) return TogetherWriteOutcome.SessionEnded
            refreshFailed = true
        }
        if (!isSessionCurrent(session)) return TogetherWriteOutcome.SessionEnded
        // Mutation listeners are notified even after a failed refresh; their errors are ignored.
        runCatching { onBabiesMutated(session.identity, affectedBabies) }
        // Example: verifyNotice false with a throwing refresh gives refreshPendingNotice true and
        // SAVED_REFRESH_PENDING_NOTICE; verifyNotice false with a clean refresh gives false and no
        // notice.
        val requiresVerification = verifyNotice || refreshFailed
        return TogetherWriteOutcome.Confirmed(
            events = events,
            refreshPendingNotice = requiresVerification,
            notice = when {
                // The verify notice takes precedence over the refresh-pending notice, but both set
                // refreshPendingNotice.
                verifyNotice -> SAVED_VERIFY_NOTICE
                refreshFailed -> SAVED_REFRESH_PENDING_NOTICE
                else -> null
            },
        )
    }

    // ── Wire parsing ───────────────────────────────────────────────────────

    internal fun parseIdArray(element: JsonElement): List<String> {
        // Anything other than a JSON array is an invalid response.
        val array = element as? JsonArray ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        return try {
            // Each element must be an object whose id text() returns non-null, which is then
            // canonicalized. One bad element, such as one without id or a non-object on which
            // jsonObject throws, turns the whole array into INVALID_RESPONSE; no partial list is
            // returned.
            array.map {
                text(it.jsonObject, "id")
                    ?.let(::canonicalId)
                    ?: throw IllegalArgumentException("Required value was null.")
            }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }

    // ── Write lease plumbing ───────────────────────────────────────────────

    private suspend fun withWriteLease(
        operation: suspend (TogetherSession) -> TogetherWriteOutcome,
    ): TogetherWriteOutcome {
        // A busy lease returns Failed with true as its second argument and runs no operation.
        if (!writeLock.tryLock()) {
            return TogetherWriteOutcome.Failed(WRITE_IN_PROGRESS_MESSAGE, true)
        }
        val session = currentSession()
        if (session == null || !isSessionCurrent(session)) {
            writeLock.unlock()
            return TogetherWriteOutcome.SessionEnded
        }
        onWritingChanged(true)
        return try {
            // Validate the session scope before running the operation.
            scopedGateway.check(session)
            // Any outcome, Confirmed included, is replaced by SessionEnded when the session
            // changed during the operation.
            val outcome = operation(session)
            if (!isSessionCurrent(session)) {
                TogetherWriteOutcome.SessionEnded
            } else {
                outcome
            }
        } catch (error: TogetherPrecheckFailure) {
            // A precheck failure means no write was attempted: confirmedAbsent is true,
            // writeAttempted false, and retryability comes from the failure itself.
            if (!isSessionCurrent(session)) {
                TogetherWriteOutcome.SessionEnded
            } else {
                TogetherWriteOutcome.Failed(
                    message = error.message,
                    retryableSameIds = error.retryableSameIds,
                    confirmedAbsent = true,
                    writeAttempted = false,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CloudException) {
            // Cloud errors escaping the operation count as neither written nor confirmed absent;
            // only NETWORK marks the same ids retryable, and FORBIDDEN also triggers the baby
            // recheck.
            if (!isSessionCurrent(session)) {
                TogetherWriteOutcome.SessionEnded
            } else {
                if (error.failure == CloudFailure.FORBIDDEN) onRecheckBabies()
                TogetherWriteOutcome.Failed(
                    message = error.failure.message(),
                    retryableSameIds = error.failure == CloudFailure.NETWORK,
                    confirmedAbsent = false,
                    writeAttempted = false,
                )
            }
        } catch (_: Exception) {
            // Any other exception gets a fixed message and is not retryable with the same ids.
            if (!isSessionCurrent(session)) {
                TogetherWriteOutcome.SessionEnded
            } else {
                TogetherWriteOutcome.Failed(
                    "保存失败，请稍后重试",
                    retryableSameIds = false,
                    confirmedAbsent = false,
                    writeAttempted = false,
                )
            }
        } finally {
            // Released under NonCancellable for the same reason as in the probes.
            withContext(NonCancellable) {
                onWritingChanged(false)
                writeLock.unlock()
            }
        }
    }

    // Private result of probeDualReadback; being sealed lets the when in recoverDualUncertain
    // cover all three cases without an else.
    private sealed interface DualReadbackState {
        data class BothConfirmed(val events: List<CloudEvent>) : DualReadbackState

        data object NonePresent : DualReadbackState

        data class PartialOrMismatch(val events: List<CloudEvent>) : DualReadbackState
    }

    companion object {
        /**
         * Roles allowed to write; any other role fails ensureWritableRole and the role check in
         * resolveUpdateConflictOrFailure, and caregiver is further limited to rows it recorded.
         */
        internal val WRITABLE_ROLES = setOf("owner", "admin", "caregiver")
        /**
         * User-facing message texts returned in failures, conflicts and notices; in this class
         * SAVED_VERIFY_NOTICE and SAVED_REFRESH_PENDING_NOTICE appear only as Confirmed notices.
         */
        const val BEFORE_BIRTH_DATE_MESSAGE = "记录时间不能早于宝宝出生日期"
        const val WRITE_IN_PROGRESS_MESSAGE = "正在保存中，请稍候"
        const val VIEWER_READ_ONLY_MESSAGE = "当前身份为只读，不能添加或修改记录"
        const val POOP_ONLY_REJECTED_MESSAGE = "该宝宝已设为只记便便，不能记录尿尿"
        const val MODULE_DISABLED_MESSAGE = "该宝宝未开启此项记录"
        const val CAREGIVER_OWN_RECORD_MESSAGE = "只能修改或删除自己记录的内容"
        const val PENDING_OPERATION_CONFLICT_MESSAGE =
            "这条记录还有待同步的修改，请先完成同步"
        const val RECORD_DELETED_CONFLICT_MESSAGE =
            "这条记录已被删除，无法继续保存修改"
        const val UNCERTAIN_MISMATCH_MESSAGE =
            "保存状态异常，请刷新后核对记录"
        const val UNCERTAIN_PROBE_FAILED_MESSAGE =
            "无法确认上次是否已保存，请稍后重试"
        const val CONFLICT_REVIEW_MESSAGE =
            "这条记录刚被更新，已保留你的修改，请核对最新内容后再保存"
        const val SAVED_VERIFY_NOTICE = "已保存，请刷新后核对记录"
        const val SAVE_INCOMPLETE_REFRESH_MESSAGE = "保存未完成，请刷新后重试"
        const val SAVED_REFRESH_PENDING_NOTICE = "已保存，正在更新显示"
    }
}
