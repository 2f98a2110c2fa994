/*
 * Loads and changes one baby's supplement plans against a cloud REST backend, keeping at most one
 * change request in a local store until the server confirms it. save and end both go through
 * mutate, which builds the request JSON, stores it with a reminder intent, and hands it to submit.
 * submit posts the request to an RPC and accepts only a numeric revision above expected_revision.
 * load first resubmits or discards any stored request depending on the role, then pages and
 * validates plans and periods and checks that role and scope are unchanged. Only after that does
 * it apply the reminder and clear the stored request. confirmedReceipt is the in-memory state
 * shared by submit and load.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.optionalNumber
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.settings.ScopedFeatureGateway

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class SupplementRepository(
    gateway: CloudGateway,
    current: (SupplementScope) -> Boolean,
    private val clock: Clock = Clock.systemUTC(),
    private val requests: SupplementRequestStore = MemorySupplementRequestStore(),
) {
    /**
     * The current predicate is passed through to ScopedFeatureGateway, and every remote read and
     * call in this class goes through that gateway.
     */
    private val remote = ScopedFeatureGateway(gateway, current)
    /**
     * Set by submit on success and cleared whenever the matching request is cleared or rejected.
     * It lets load recognise a stored request that was already accepted, without posting it again.
     */
    private var confirmedReceipt: ConfirmedRequest? = null

    internal suspend fun load(
        scope: SupplementScope,
        onRecoveryRejected: (SupplementRecoveryRejection) -> Unit = {},
        applyLocalReminder: suspend (SupplementReminderIntent) -> Unit = {},
    ): SupplementMetadata {
        // Read before recovery and compared with the role read after all loads; if they differ,
        // load fails with CONFLICT.
        val role = remote.role(scope)
        val pendingBeforeRecovery = storage { requests.readPending(scope) }
        var recoveredRevision: Long? = null
        var recoveryRejection: SupplementRecoveryRejection? = null
        if (pendingBeforeRecovery != null) {
            // Only managers may resubmit a pending change; for anyone else it is discarded.
            if (role in setOf("owner", "admin")) try {
                // If this scope and exact request were already confirmed, the cached revision is
                // reused. Otherwise the request is posted again with its original request_id.
                recoveredRevision = confirmedReceipt
                    ?.takeIf { it.scope == scope && it.request == pendingBeforeRecovery.request }
                    ?.revision
                    ?: run {
                        remote.requireManager(scope)
                        submit(scope, pendingBeforeRecovery)
                    }
            } catch (rejection: DefinitiveRejection) {
                // Auth and permission failures abort the whole load. Other definitive rejections
                // are reported through onRecoveryRejected only after load succeeds; submit has
                // already cleared the stored request by then.
                if (rejection.failure.failure in setOf(CloudFailure.AUTH_REQUIRED, CloudFailure.FORBIDDEN)) {
                    throw rejection.failure
                }
                recoveryRejection = SupplementRecoveryRejection(
                    rejection.failure,
                    SupplementPlanOperation.entries.firstOrNull {
                        // Resolves to null when the stored operation matches no known wire value.
                        it.wireValue == text(pendingBeforeRecovery.request, "operation")
                    },
                )
            } else storage { requests.clearIfMatching(scope, pendingBeforeRecovery) }
        }
        // Caps are 1,000 plans and 4,000 periods; a larger result makes bounded throw CAPACITY. A
        // row the SupplementPlan constructor rejects is handed to remote.invalid().
        val plans = bounded(scope, "regular_medications", 1_000).map { row ->
            try {
                SupplementPlan(row)
            } catch (e: IllegalArgumentException) {
                remote.invalid()
            }
        }
        val periods = bounded(scope, "medication_periods", 4_000)
        // Rows are checked against the scope's baby even though the query already filters on
        // baby_id.
        if (plans.any { it.babyId != scope.babyId } || periods.any { text(it, "baby_id") != scope.babyId }) remote.invalid()
        // Periods are kept as raw JSON and only checked for shape. Each needs a canonical plan id,
        // a parseable value in any time column that is present, and a boolean-valued
        // boundary_uncertain.
        periods.forEach { row ->
            try {
                canonicalId(requireNotNull(text(row, "regular_medication_id")))
                listOf("effective_from", "effective_to", "schedule_anchor")
                    .forEach { column -> text(row, column)?.also(::parseCloudInstant) }
                require((row["boundary_uncertain"] as? JsonPrimitive)?.booleanOrNull != null)
            } catch (e: IllegalArgumentException) {
                remote.invalid()
            }
        }
        val scopedRole = remote.roleWithTime(scope)
        // True when server and local clocks differ by more than five minutes in either direction.
        // For example, server 12:00 and local 12:07 gives 7 minutes, so true. No server time gives
        // false.
        val skew = scopedRole.serverTime
            ?.let { Duration.between(it, clock.instant()) }
            ?.abs()
            ?.let { it > Duration.ofMinutes(5) }
            ?: false
        if (scopedRole.name != role) throw CloudException(CloudFailure.CONFLICT)
        // Runs after all reads, so data is returned only if the scope still passes this check.
        remote.check(scope)
        // A recovered request is finished only when three things hold. A revision is known, a
        // loaded plan with that medication id has reached that revision, and the store still holds
        // the same request read at the start. Then the reminder is applied, the scope is checked
        // again, and the request is cleared.
        pendingBeforeRecovery?.let { pending ->
            val revision = recoveredRevision ?: return@let
            if (plans.none { it.id == text(pending.request, "medication_id") && it.revision >= revision }) return@let
            if (storage { requests.readPending(scope) } != pending) return@let
            pending.reminder?.let { applyLocalReminder(it) }
            remote.check(scope)
            storage { requests.clearIfMatching(scope, pending) }
            confirmedReceipt?.takeIf { it.scope == scope && it.request == pending.request }
                ?.let { confirmedReceipt = null }
        }
        recoveryRejection?.let(onRecoveryRejected)
        return SupplementMetadata(plans, periods, role, skew)
    }

    @Throws(CloudException::class)
    private suspend fun bounded(scope: SupplementScope, table: String, maximum: Int): List<JsonObject> {
        val output = mutableListOf<JsonObject>()
        var cursor: String? = null
        // Keyset paging by ascending id; ids must strictly increase across and within pages.
        do {
            val path = "/rest/v1/$table?select=*&baby_id=eq.${scope.babyId}&order=id.asc&limit=100" +
                cursor?.let { "&id=gt.$it" }.orEmpty()
            val page = remote.rows(scope, path)
            if (page.size > 100) remote.invalid()
            val ids = page.map {
                try {
                    canonicalId(requireNotNull(text(it, "id")))
                } catch (e: IllegalArgumentException) {
                    remote.invalid()
                }
            }
            if ((cursor != null && ids.any { it <= cursor }) || ids.zipWithNext().any { (a, b) -> a >= b }) remote.invalid()
            // Checked before appending. With a maximum of 1,000, ten full pages fit exactly, an
            // eleventh page with any rows throws CAPACITY, and an empty eleventh page passes.
            if (output.size + page.size > maximum) {
                throw CloudException(CloudFailure.CAPACITY)
            }
            output += page
            cursor = ids.lastOrNull()
        } while (page.size == 100)
        return output
    }

    /**
     * The original must belong to the scope and be neither deleted nor uneditable. If none of the
     * five compared fields changed, nothing is sent. The method still requires a manager, refuses
     * while any request is stored, and returns the existing revision. start_date is compared as an
     * instant against the anchor, amount numerically, and the rest as raw JSON.
     */
    suspend fun save(scope: SupplementScope, original: SupplementPlan?, draft: SupplementDraft): Long {
        require(original == null || (original.babyId == scope.babyId && !original.deleted && original.editable))
        val timestamp = clock.instant()
        val snapshot = draft.snapshot(original, timestamp)
        if (original != null && listOf("name", "amount", "unit", "frequency", "start_date")
                .all {
                    if (it == "start_date") {
                        parseCloudInstant(text(snapshot, it)!!) == original.anchor
                    } else if (it == "amount") {
                        snapshot.optionalNumber(it) == original.amount
                    } else {
                        snapshot[it] == original.raw[it]
                    }
                }
        ) {
            remote.requireManager(scope)
            require(storage { requests.readPending(scope) } == null) { PENDING_PLAN_CHANGE_MESSAGE }
            return original.revision
        }
        return mutate(
            scope = scope,
            plan = original,
            id = draft.id,
            operation = if (original == null) SupplementPlanOperation.CREATE else SupplementPlanOperation.ADJUST,
            requestedEffective = draft.effectiveAt,
            timeZoneId = draft.zoneId,
            snapshot = snapshot,
            anchorExplicit = draft.anchorChanged,
            reminder = draft.reminder,
            clampToServerTime = original == null || draft.effectiveIsNow,
        )
    }

    /**
     * Ending always clamps the effective time to server time and carries no snapshot or reminder
     * change.
     */
    suspend fun end(
        scope: SupplementScope,
        original: SupplementPlan,
        effectiveAt: Instant,
        zone: ZoneId,
    ): Long {
        require(original.babyId == scope.babyId && !original.deleted)
        return mutate(
            scope = scope,
            plan = original,
            id = original.id,
            operation = SupplementPlanOperation.END,
            requestedEffective = effectiveAt,
            timeZoneId = zone.id,
            snapshot = null,
            anchorExplicit = false,
            reminder = null,
            clampToServerTime = true,
        )
    }

    private suspend fun mutate(
        scope: SupplementScope,
        plan: SupplementPlan?,
        id: String,
        operation: SupplementPlanOperation,
        requestedEffective: Instant,
        timeZoneId: String,
        snapshot: JsonObject?,
        anchorExplicit: Boolean,
        reminder: SupplementReminderSetting?,
        clampToServerTime: Boolean,
    ): Long {
        // serverNow comes from the manager check and may be null, in which case no clamping
        // happens.
        val serverNow = remote.requireManager(scope)
        // Zone and id are validated here so that a malformed request throws before anything is
        // stored.
        ZoneId.of(timeZoneId)
        canonicalId(id)
        val base = buildJsonObject {
            put("baby_id", scope.babyId)
            put("medication_id", id)
            put("operation", operation.wireValue)
            // 0 marks a create; submit requires the returned revision to be greater than this
            // value.
            put("expected_revision", plan?.revision ?: 0L)
            put("time_zone", timeZoneId)
            snapshot?.let { put("snapshot", it) }
            put("schedule_anchor_changed", anchorExplicit)
        }
        val pending = storage { requests.readPending(scope) }
        // An ADJUST with clamping takes its effective_from from server time. If either the stored
        // request or the new one is of this kind, both must be, and they must match apart from
        // request_id and effective_from. The stored request is then resent as it is, with its old
        // effective time.
        val defaultAdjustment = operation == SupplementPlanOperation.ADJUST && clampToServerTime
        val current = if (pending != null && (defaultAdjustment || pending.defaultAdjustment)) {
            // A pending default adjustment may only be resent unchanged.
            require(
                pending.defaultAdjustment &&
                    defaultAdjustment &&
                    pending.request - setOf("request_id", "effective_from") == base &&
                    pending.reminder?.setting == reminder
            ) { PENDING_PLAN_CHANGE_MESSAGE }
            pending
        } else {
            // For example, a requested 10:05 with server time 10:00 becomes 10:00. The result must
            // still not be after the local clock.
            val defaulted = if (clampToServerTime && serverNow != null) minOf(requestedEffective, serverNow) else requestedEffective
            require(defaulted <= clock.instant()) { "生效时间不能晚于现在" }
            val candidate = JsonObject(base + ("effective_from" to JsonPrimitive(defaulted.toString())))
            // For create and end, effective_from is left out of matching, so a retry with a
            // different time keeps the same request_id. For ADJUST, the effective time is part of
            // the request's identity.
            val ignored = if (operation != SupplementPlanOperation.ADJUST) {
                setOf("request_id", "effective_from")
            } else {
                setOf("request_id")
            }
            // Reuse the pending request id when the same change is sent again.
            val exact = pending?.request?.takeIf { receipt -> receipt - ignored == candidate - ignored }
            val exactRequest = exact ?: JsonObject(candidate + ("request_id" to JsonPrimitive(UUID.randomUUID().toString())))
            val requestId = requireNotNull(text(exactRequest, "request_id"))
            val intent = SupplementReminderIntent(requestId, id, reminder)
            // The store receives a callback that reports whether remote.check passes. A false
            // result from the write becomes SCOPE_RESET, and nothing is submitted.
            if (!storage {
                    requests.writeWithReminderIfCurrent(
                        scope,
                        exactRequest,
                        intent,
                        defaultAdjustment,
                    ) { runCatching { remote.check(scope) }.isSuccess }
                }
            ) {
                throw CloudException(CloudFailure.SCOPE_RESET)
            }
            SupplementPendingRequest(exactRequest, intent, defaultAdjustment)
        }
        // Callers of save and end see a definitive rejection as its plain CloudException.
        return try {
            submit(scope, current)
        } catch (rejection: DefinitiveRejection) {
            throw rejection.failure
        }
    }

    @Throws(CloudException::class)
    private suspend fun submit(scope: SupplementScope, pending: SupplementPendingRequest): Long {
        val exact = pending.request
        val body = buildJsonObject { put("p_request", exact) }.toString()
        val reply = remote.call(scope, HttpCall("POST", "/rest/v1/rpc/mutate_medication_history_v1", body = body))
        if (reply.status in setOf(408, 429) || reply.status >= 500) {
            throw CloudException(CloudFailure.NETWORK)
        }
        try {
            remote.success(reply)
        } catch (error: CloudException) {
            if (reply.status in 400..499) {
                storage { requests.clearIfMatching(scope, pending) }
                confirmedReceipt?.takeIf { it.scope == scope && it.request == pending.request }
                    ?.let { confirmedReceipt = null }
                throw DefinitiveRejection(error)
            }
            throw error
        }
        val parsed = try {
            Json.parseToJsonElement(reply.body) as? JsonObject
        } catch (e: IllegalArgumentException) {
            remote.invalid()
        } ?: remote.invalid()
        val revision = (parsed["revision"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.longOrNull ?: remote.invalid()
        val expected = (exact["expected_revision"] as? JsonPrimitive)?.longOrNull ?: remote.invalid()
        if (revision <= expected) remote.invalid()
        confirmedReceipt = ConfirmedRequest(scope, exact, revision)
        return revision
    }

    private data class ConfirmedRequest(val scope: SupplementScope, val request: JsonObject, val revision: Long)
    /**
     * Lets load and mutate tell a final server refusal apart from failures that can be retried.
     */
    private class DefinitiveRejection(val failure: CloudException) : Exception()

    companion object {
        private const val PENDING_PLAN_CHANGE_MESSAGE = "之前的计划更改仍待确认。请先关闭编辑并更新日常计划，再重新打开后保存。"
    }

    /**
     * Any exception from a store operation, whatever its type, is replaced by CloudException
     * STORAGE, so callers see a single persistence failure kind.
     */
    private fun <T> storage(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw CloudException(CloudFailure.STORAGE)
    }
}
