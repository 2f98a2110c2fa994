/*
 * Reads audit data for one baby from a REST backend: a manager-only page of family activity and
 * the latest revisions of a single event. Every request goes through rows, which checks the scope
 * before and after the HTTP call, turns non-2xx statuses into CloudFailure values and parses the
 * body as a JSON array of objects. Each public method checks access, fetches and decodes rows, and
 * validates them against the requested filter, order and limit. It then checks access and scope
 * again before returning, so any failure surfaces as a CloudException.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import java.net.URLEncoder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class AuditRepository(
    private val gateway: CloudGateway,
    private val isCurrent: (AuditScope) -> Boolean
) {
    /**
     * Fails with SCOPE_RESET once isCurrent rejects the scope or the gateway's identity differs
     * from the scope's; a cancelled coroutine stops here first.
     */
    private suspend fun check(scope: AuditScope) {
        currentCoroutineContext().ensureActive()
        if (!isCurrent(scope) || gateway.identity() != scope.identity) throw CloudException(CloudFailure.SCOPE_RESET)
    }

    private suspend fun rows(scope: AuditScope, path: String): List<JsonObject> {
        check(scope)
        val response = gateway.call(HttpCall("GET", path), scope.identity)
        // Checked again after the suspension, so a response fetched under a scope that was reset
        // meanwhile is discarded.
        check(scope)
        if (response.status !in 200..299) {
            throw CloudException(
                when (response.status) {
                    401 -> CloudFailure.AUTH_REQUIRED
                    403 -> CloudFailure.FORBIDDEN
                    // A 404 counts as a malformed response, and any other status such as 500 as
                    // NETWORK.
                    404 -> CloudFailure.INVALID_RESPONSE
                    else -> CloudFailure.NETWORK
                }
            )
        }
        return try {
            // A body that is not an array, or has a non-object element, fails here and becomes
            // INVALID_RESPONSE.
            Json.parseToJsonElement(response.body).jsonArray.map { it.jsonObject }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }

    private suspend fun requireAccess(scope: AuditScope, managerRequired: Boolean) {
        check(scope)
        // This call suspends, so the scope is checked again afterwards.
        gateway.revalidateIdentity(scope.identity)
        check(scope)
        // singleOrNull yields null for zero rows and for more than one, and both cases become
        // FORBIDDEN.
        val babyRow = rows(scope, "/rest/v1/babies?id=eq.${scope.babyId}&select=id,user_id&limit=1").singleOrNull()
            ?: throw CloudException(CloudFailure.FORBIDDEN)
        if (babyRow.text("id") != scope.babyId) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        val owner = requireNotNull(babyRow.text("user_id"))
        // The owner always has access; everyone else needs a membership row.
        if (owner.canonicalId() == scope.identity.userId) return

        val memberRow = rows(
            scope,
            "/rest/v1/baby_members?baby_id=eq.${scope.babyId}" +
                "&user_id=eq.${scope.identity.userId}&select=baby_id,user_id,role&limit=1"
        ).singleOrNull()
            ?: throw CloudException(CloudFailure.FORBIDDEN)
        // The membership row must echo the requested baby and user, or the response is treated as
        // malformed.
        if (memberRow.text("baby_id") != scope.babyId ||
            memberRow.text("user_id") != scope.identity.userId
        ) throw CloudException(CloudFailure.INVALID_RESPONSE)
        val role = FamilyRole.decode(memberRow.text("role"))
        // && binds tighter than ||, so UNKNOWN is always rejected, while other roles are rejected
        // only when managerRequired is set and the role cannot manage.
        if (role == FamilyRole.UNKNOWN || managerRequired && !role.canManageFamily) {
            throw CloudException(CloudFailure.FORBIDDEN)
        }
    }

    suspend fun activities(scope: AuditScope, after: FamilyActivity? = null): ActivityPage {
        // A cursor taken from another baby's feed is a caller error, not a cloud failure.
        require(after == null || after.babyId == scope.babyId)
        requireAccess(scope, managerRequired = true)
        // Keyset pagination: rows strictly older than the cursor, ties broken by id.
        val cursorFilter = after?.let {
            val createdAt = it.createdAt
            // For a cursor with createdAt T and id X this builds
            // or=(created_at.lt.T,and(created_at.eq.T,id.lt.X)), URL-encoded, which matches
            // exactly the rows that follow the cursor in descending order.
            val predicate = "(created_at.lt.$createdAt," +
                "and(created_at.eq.${it.createdAt},id.lt.${it.id}))"
            "&or=${URLEncoder.encode(predicate, "UTF-8")}"
        }.orEmpty()
        // Sorting keeps the in-list, and so the query string, the same on every call.
        val actions = ActivityGroup.visibleActions.sorted().joinToString(",")
        val decoded = try {
            rows(
                scope,
                "/rest/v1/baby_activity_logs?select=id,baby_id,actor_user_id,action," +
                    "target_summary,metadata,created_at" +
                    "&baby_id=eq.${scope.babyId}&action=in.($actions)" +
                    "&order=created_at.desc,id.desc&limit=100$cursorFilter"
            ).map(FamilyActivity::decode)
        } catch (_: IllegalArgumentException) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        // compare(left, right) < 0 means left is newer, or equally new with a larger id; being
        // strict, it also rejects equal neighbours.
        val order = compareByDescending(FamilyActivity::createdAt).thenByDescending(FamilyActivity::id)
        // Reject responses that break the requested filter, ordering, uniqueness or cursor.
        val valid = decoded.size <= 100 &&
            decoded.all {
                it.babyId == scope.babyId && it.action in ActivityGroup.visibleActions
            } &&
            decoded.map(FamilyActivity::id).toSet().size == decoded.size &&
            decoded.zipWithNext().all { (left, right) -> order.compare(left, right) < 0 } &&
            (after == null || decoded.all { order.compare(it, after) > 0 })
        if (!valid) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // Access is confirmed again after the fetch, so a role lost during it is not honoured.
        requireAccess(scope, managerRequired = true)
        check(scope)
        // A full page of 100 sets hasOlder even when no older rows remain, so the next page may be
        // empty.
        return ActivityPage(decoded, hasOlder = decoded.size == 100)
    }

    suspend fun revisions(scope: AuditScope, eventId: String): List<EventRevision> {
        // The canonical form is used both in the query and in the check that every row matches it.
        val safeEventId = eventId.canonicalId()
        requireAccess(scope, managerRequired = false)
        val decoded = try {
            rows(
                scope,
                "/rest/v1/baby_event_revisions?select=id,baby_id,event_id,actor_user_id," +
                    "action,summary,created_at,changed_at" +
                    "&baby_id=eq.${scope.babyId}&event_id=eq.$safeEventId" +
                    "&order=changed_at.desc,id.desc&limit=5"
            ).map(EventRevision::decode)
        } catch (_: IllegalArgumentException) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        val order = compareByDescending(EventRevision::changedAt).thenByDescending(EventRevision::id)
        // Reject responses that break the requested filter, ordering or uniqueness.
        val valid = decoded.size <= 5 &&
            decoded.all { it.babyId == scope.babyId && it.eventId == safeEventId } &&
            decoded.map(EventRevision::id).toSet().size == decoded.size &&
            decoded.zipWithNext().all { (left, right) -> order.compare(left, right) < 0 }
        if (!valid) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // Same re-check as in activities; here any member role other than UNKNOWN is enough.
        requireAccess(scope, managerRequired = false)
        check(scope)
        return decoded
    }
}
