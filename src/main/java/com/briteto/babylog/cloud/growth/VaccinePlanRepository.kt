/*
 * Reads and writes one baby's planned vaccine rows through REST calls, and confirms before every
 * write that the signed-in user owns the baby or holds an admin-level membership. Every HTTP call
 * goes through request, which checks that the scope still matches the gateway identity before and
 * after the call and maps auth and transport errors to CloudFailure values. rows, decode and
 * requireReturned then turn each reply into validated VaccinePlan objects. Updates, deletes and
 * restores are conditional PATCHes keyed on the row's previous updated_at. After a lost or
 * conflicting reply, create and mutate reread the row and accept it if it already holds the
 * intended values.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Clock
import java.time.DateTimeException
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.comparisons.maxOf
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Production vaccine-plan repository. It speaks only PostgREST,
 * immutably recognizes one signed-in generation, and never silently recreates,
 * remaps, downgrades or hides a vaccination action.
 */
class VaccinePlanRepository(
    private val gateway: CloudGateway,
    private val isScopeCurrent: (VaccinePlanScope) -> Boolean = { true },
    private val clock: Clock = Clock.systemUTC(),
) {
    // Maps the SHA-256 hex digest of a mutation request to the updated_at stamp chosen for it. It
    // keeps insertion order and holds at most 64 entries. It is read and written only inside
    // mutationStamp, under a lock on the map itself.
    private val mutationRevisions = mutableMapOf<String, String>()

    /** Loads the paginated schedule after confirming the exact member role. */
    suspend fun load(scope: VaccinePlanScope): VaccinePlanSnapshot {
        val generation = access(scope)
        var cursor: String? = null
        val combined = mutableListOf<VaccinePlan>()
        while (true) {
            // Keyset paging: every page after the first asks only for ids strictly greater than
            // the last id of the previous page, in ascending id order, 100 at a time.
            val afterCursor = cursor?.let { "&id=gt.$it" } ?: ""
            val page = decode(
                scope,
                rows(
                    scope,
                    HttpCall(
                        "GET",
                        "/rest/v1/planned_vaccines?select=*" +
                            "&baby_id=eq.${scope.babyId}&deleted_at=is.null" +
                            "&order=id.asc&limit=100$afterCursor",
                    ),
                )
            )
            // A page that breaks the requested filter, limit or order fails as an invalid
            // response. This includes tombstones, ids not past the cursor, and ids that are not
            // strictly increasing. Such a page can therefore never loop the pager or duplicate
            // rows.
            if (page.size > 100) invalid()
            page.forEach { plan ->
                if (plan.deleted || cursor?.let { plan.id <= it } == true) invalid()
            }
            if (page.zipWithNext().any { (left, right) -> left.id >= right.id }) invalid()
            // The total is capped at 1,000 rows. Ten full pages reach exactly 1,000, which passes.
            // An eleventh page is still requested because the tenth was full: an empty one passes,
            // but a single extra row makes 1,001 and throws CAPACITY.
            if (combined.size + page.size > 1_000) {
                throw CloudException(CloudFailure.CAPACITY)
            }
            combined += page
            // A short page ends paging, so a total that is a multiple of 100 costs one extra
            // request returning an empty page.
            if (page.size < 100) break
            cursor = page.last().id
        }
        val confirmed = access(scope)
        check(scope)
        // Rows are collected in id order but returned by plannedAt, with id breaking ties.
        val result = combined.sortedWith(compareBy({ it.plannedAt }, { it.id }))
        if (confirmed != generation) throw CloudException(CloudFailure.CONFLICT)
        return VaccinePlanSnapshot(result, confirmed)
    }

    /** Idempotently creates a scoped manual plan from its stable application UUID. */
    suspend fun create(
        scope: VaccinePlanScope,
        draft: VaccinePlanDraft,
        zone: ZoneId = ZoneId.systemDefault(),
    ): VaccinePlan {
        // Only owner or admin roles pass; any other role throws FORBIDDEN before anything is sent.
        writable(scope)
        val patch = draft.patch(zone = zone)
        // The same id value is used for the pre-read, the insert body, the 409 reread and the
        // returned-row check.
        val id = canonicalId(draft.id)
        // An existing row with this id is returned only if its stored fields equal the patch.
        // Otherwise the call fails as CONFLICT, so retrying a create with the same UUID is
        // idempotent.
        read(scope, id)?.let { return it.matchingCreation(patch) }

        // created_at and updated_at share one instant from the injected clock.
        val now = clock.instant().toString()
        val body = JsonObject(
            patch + mapOf(
                "id" to JsonPrimitive(id),
                "baby_id" to JsonPrimitive(scope.babyId),
                "created_at" to JsonPrimitive(now),
                "updated_at" to JsonPrimitive(now),
                "deleted_at" to JsonNull,
            )
        )
        return try {
            val reply = request(
                scope,
                HttpCall(
                    "POST",
                    "/rest/v1/planned_vaccines?select=*",
                    mapOf("Prefer" to "return=representation"),
                    body.toString(),
                )
            )
            // A 409 means a row with this id already exists, for example from an earlier attempt.
            // It is accepted only if it matches the draft.
            if (reply.status == 409) {
                read(scope, id)?.let { return it.matchingCreation(patch) }
                throw CloudException(CloudFailure.CONFLICT)
            }
            success(reply)
            // The returned row must be the requested id and match the patch; matchingCreation
            // throws otherwise, and its result is otherwise discarded.
            requireReturned(scope, reply, id).also { it.matchingCreation(patch) }
        } catch (first: CloudException) {
            // Only a NETWORK failure triggers a recovery read. If the insert did land, the row is
            // found and returned; otherwise the original network failure propagates.
            if (first.failure != CloudFailure.NETWORK) throw first
            read(scope, id)?.let { return it.matchingCreation(patch) }
            throw first
        }
    }

    /** Applies one complete editable form and one fresh timestamp atomically. */
    suspend fun update(
        scope: VaccinePlanScope,
        original: VaccinePlan,
        draft: VaccinePlanDraft,
        zone: ZoneId = ZoneId.systemDefault(),
    ): VaccinePlan {
        writable(scope)
        original.requireScoped(scope)
        // Violations throw IllegalArgumentException before any request is sent.
        require(!original.deleted && original.editable)
        val patch = draft.patch(original, zone)
        // An empty patch sends no write. The row is reread and returned only if its updated_at
        // wire text is unchanged and it is not deleted, so a concurrent edit still surfaces as
        // CONFLICT.
        return if (patch.isEmpty()) {
            val current = read(scope, original.id)
            if (current == null ||
                current.updatedAtWire != original.updatedAtWire ||
                current.deleted
            ) {
                throw CloudException(CloudFailure.CONFLICT)
            }
            current
        } else {
            mutate(scope, original, patch)
        }
    }

    /** Tombstones the exact plan. */
    suspend fun delete(scope: VaccinePlanScope, original: VaccinePlan): VaccinePlan {
        writable(scope)
        original.requireScoped(scope)
        require(!original.deleted)
        // deleted = true makes mutate set deleted_at to the same stamp as updated_at.
        return mutate(scope, original, buildJsonObject {}, deleted = true)
    }

    /** Undeletes the one exact tombstone. */
    suspend fun restore(scope: VaccinePlanScope, deleted: VaccinePlan): VaccinePlan {
        writable(scope)
        deleted.requireScoped(scope)
        require(deleted.deleted)
        // deleted = false writes JSON null to deleted_at, and the PATCH filter requires deleted_at
        // to be non-null because the original is a tombstone.
        return mutate(scope, deleted, buildJsonObject {}, deleted = false)
    }

    /** Produces a monotone microsecond timestamp that fits PostgreSQL timestamptz. */
    private fun nextStamp(original: VaccinePlan): String {
        // Example: the clock reads 10:00:00.000000 and the original was updated at
        // 10:00:00.000005. The minimum is then 10:00:00.000006, which wins, so updated_at strictly
        // increases even when the local clock lags.
        val now = clock.instant().truncatedTo(ChronoUnit.MICROS)
        val minimum = original.updatedAt.truncatedTo(ChronoUnit.MICROS).plus(1, ChronoUnit.MICROS)
        return maxOf(now, minimum).toString()
    }

    // Only keys present in the patch are compared, so columns the insert body or the server adds
    // are ignored here. A deleted row never counts as a match.
    private fun VaccinePlan.matchingCreation(patch: JsonObject): VaccinePlan {
        if (deleted || patch.any { (key, value) -> !raw[key].sameWireValue(key, value) }) {
            throw CloudException(CloudFailure.CONFLICT)
        }
        return this
    }

    // A missing key counts as JSON null. For the listed timestamp and date keys, differently
    // written strings that parseCloudInstant maps to the same instant are equal. A non-primitive
    // value or a parse failure counts as different.
    private fun JsonElement?.sameWireValue(key: String, right: JsonElement): Boolean {
        val left = this ?: JsonNull
        if (left == right) return true
        val instantKey = key in setOf(
            "planned_date", "window_end_date", "deleted_at", "updated_at", "created_at"
        )
        if (!instantKey || left == JsonNull || right == JsonNull) return false
        return runCatching {
            parseCloudInstant(left.jsonPrimitive.content) ==
                parseCloudInstant(right.jsonPrimitive.content)
        }.getOrDefault(false)
    }

    /**
     * Returns one stable microsecond timestamp for the current user generation and session,
     * selected baby, exact row and requested mutation. A lost reply
     * can therefore be verified by a retry instead of being reported as conflict.
     */
    private fun mutationStamp(
        scope: VaccinePlanScope,
        original: VaccinePlan,
        changes: JsonObject,
        deleted: Boolean?,
    ): String {
        // The input includes the base row's updatedAtWire and the requested changes. An identical
        // retry of the same edit against the same version therefore reuses the earlier stamp,
        // which lets matchesMutation recognise a row written by an attempt whose reply was lost.
        val digestInput = listOf(
            scope.identity.userId,
            scope.identity.generation.toString(),
            scope.identity.sessionId,
            scope.babyId,
            scope.selectionVersion.toString(),
            original.id,
            original.updatedAtWire,
            changes.toString(),
            deleted.toString(),
        ).joinToString("\u0000")
        val digestBytes = MessageDigest.getInstance("SHA-256")
            .digest(digestInput.toByteArray(Charsets.UTF_8))
        val digest = digestBytes.joinToString("") { "%02x".format(it) }
        // Lookup and insert happen under one lock, so concurrent calls with the same digest
        // receive the same stamp.
        synchronized(mutationRevisions) {
            mutationRevisions[digest]?.let { return it }
            return nextStamp(original).also {
                // mutableMapOf keeps insertion order, so the first key is the oldest entry and is
                // evicted at the cap.
                if (mutationRevisions.size >= 64) {
                    mutationRevisions.remove(mutationRevisions.keys.first())
                }
                mutationRevisions[digest] = it
            }
        }
    }

    // The expected row is the original raw object with the patch laid over it. The returned row
    // must have exactly the same key set and equal values, so an unexpected change to any other
    // column fails the match.
    private fun VaccinePlan.matchesMutation(original: VaccinePlan, patch: JsonObject): Boolean {
        val expected = original.raw + patch
        return raw.keys == expected.keys && expected.all { (key, value) ->
            raw[key].sameWireValue(key, value)
        }
    }

    private suspend fun mutate(
        scope: VaccinePlanScope,
        original: VaccinePlan,
        changes: JsonObject,
        deleted: Boolean? = null,
    ): VaccinePlan {
        val now = mutationStamp(scope, original, changes, deleted)
        val patch = buildJsonObject {
            changes.forEach { (key, value) -> put(key, value) }
            put("updated_at", now)
            // A null deleted leaves deleted_at out of the patch entirely.
            deleted?.let { put("deleted_at", if (it) JsonPrimitive(now) else JsonNull) }
        }
        // The wire value is URL-encoded so characters such as a plus sign in an offset survive in
        // the query string.
        val expectedUpdatedAt = URLEncoder.encode(original.updatedAtWire, Charsets.UTF_8.name())
        // With the id, baby and updated_at filters, this makes the PATCH match no row if the plan
        // changed since the caller read it. requireReturned turns that empty reply into CONFLICT.
        val deletedFilter = if (original.deleted) "not.is.null" else "is.null"
        val call = HttpCall(
            "PATCH",
            "/rest/v1/planned_vaccines?id=eq.${original.id}&baby_id=eq.${scope.babyId}" +
                "&updated_at=eq.$expectedUpdatedAt&deleted_at=$deletedFilter&select=*",
            mapOf("Prefer" to "return=representation"),
            patch.toString(),
        )
        return try {
            val reply = request(scope, call)
            success(reply)
            requireReturned(scope, reply, original.id).also {
                // This throws INVALID_RESPONSE, which the catch below rethrows unchanged because
                // only NETWORK and CONFLICT are recovered.
                if (!it.matchesMutation(original, patch)) invalid()
            }
        } catch (failure: CloudException) {
            if (failure.failure !in setOf(CloudFailure.NETWORK, CloudFailure.CONFLICT)) {
                throw failure
            }
            // If the row already equals the intended result, it is returned. If its updatedAt is
            // still the original, the write did not happen and the original failure is rethrown.
            // Anything else means the row moved or vanished and fails as CONFLICT.
            val current = read(scope, original.id)
            if (current != null && current.matchesMutation(original, patch)) return current
            if (current != null && current.updatedAt == original.updatedAt) throw failure
            throw CloudException(CloudFailure.CONFLICT)
        }
    }

    // Tombstones are not filtered out. limit=2 lets a duplicate id be detected, and null means no
    // such row.
    private suspend fun read(scope: VaccinePlanScope, id: String): VaccinePlan? {
        val result = decode(
            scope,
            rows(
                scope,
                HttpCall(
                    "GET",
                    "/rest/v1/planned_vaccines?select=*&id=eq.$id&baby_id=eq.${scope.babyId}&limit=2",
                )
            )
        )
        if (result.size > 1 || result.any { it.id != id }) invalid()
        return result.singleOrNull()
    }

    private fun VaccinePlan.requireScoped(scope: VaccinePlanScope) =
        require(babyId == scope.babyId)

    private suspend fun writable(scope: VaccinePlanScope) {
        // A "member" role is reported as "admin" by access and so can write. "caregiver" and
        // "viewer" fail as FORBIDDEN.
        if (access(scope) !in setOf("owner", "admin")) {
            throw CloudException(CloudFailure.FORBIDDEN)
        }
    }

    private suspend fun access(scope: VaccinePlanScope): String {
        // Zero rows, or more than one, fail as FORBIDDEN, while a row whose echoed id differs
        // fails as INVALID_RESPONSE.
        val babyRow = rows(
            scope,
            HttpCall("GET", "/rest/v1/babies?id=eq.${scope.babyId}&select=id,user_id")
        ).singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN)
        val babyId = babyRow.text("id")
        if (babyId == null || !babyId.equals(scope.babyId, ignoreCase = true)) {
            invalid()
        }
        // The owner check compares the raw user id ignoring case. The membership query instead
        // uses canonicalId of that id.
        babyRow.text("user_id")?.let {
            if (it.equals(scope.identity.userId, ignoreCase = true)) return "owner"
        }
        val userId = canonicalId(scope.identity.userId)
        val membership = rows(
            scope,
            HttpCall(
                "GET",
                "/rest/v1/baby_members?baby_id=eq.${scope.babyId}&user_id=eq.$userId&select=baby_id,user_id,role",
            )
        ).singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN)
        membership.text("baby_id")
            ?.takeIf { it.equals(scope.babyId, ignoreCase = true) }
            ?: invalid()
        membership.text("user_id")?.takeIf { it.equals(userId, ignoreCase = true) }
            ?: invalid()
        // Roles outside the four listed values, or a missing role, are FORBIDDEN.
        return when (val role = membership.text("role")?.takeIf {
            it in setOf("admin", "caregiver", "viewer", "member")
        } ?: throw CloudException(CloudFailure.FORBIDDEN)) {
            "member" -> "admin"
            else -> role
        }
    }

    private fun check(scope: VaccinePlanScope) {
        // The isScopeCurrent predicate reports true by default, so without it only an identity
        // change resets the scope.
        if (gateway.identity() != scope.identity || !isScopeCurrent(scope)) {
            throw CloudException(CloudFailure.SCOPE_RESET)
        }
    }

    private suspend fun request(scope: VaccinePlanScope, call: HttpCall): HttpReply {
        // Scope and cancellation are checked on both sides of the call, so a reply arriving after
        // a sign-out or a scope change is discarded.
        check(scope)
        coroutineContext.ensureActive()
        val reply = try {
            gateway.call(call, scope.identity)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: AuthException) {
            // The scope is checked first, so an auth error caused by a session switch surfaces as
            // SCOPE_RESET rather than the mapped failure.
            check(scope)
            throw CloudException(
                when (failure.reason) {
                    AuthFailure.SIGN_IN_REQUIRED,
                    AuthFailure.EXPIRED -> CloudFailure.AUTH_REQUIRED
                    AuthFailure.SESSION_CHANGED,
                    AuthFailure.DISABLED -> CloudFailure.SCOPE_RESET
                    AuthFailure.NETWORK,
                    AuthFailure.RATE_LIMITED -> CloudFailure.NETWORK
                    AuthFailure.STORAGE -> CloudFailure.STORAGE
                    AuthFailure.INVALID_RESPONSE,
                    AuthFailure.SESSION_TIME_INVALID -> CloudFailure.INVALID_RESPONSE
                    else -> CloudFailure.REJECTED
                }
            )
        } catch (_: Exception) {
            // Any other exception from the gateway is reported as NETWORK, which makes create and
            // mutate try a recovery read.
            check(scope)
            throw CloudException(CloudFailure.NETWORK)
        }
        check(scope)
        coroutineContext.ensureActive()
        // Bodies over 4 MiB of UTF-8, that is 4,194,304 bytes, are rejected as invalid.
        if (reply.body.toByteArray(Charsets.UTF_8).size > 4 * 1024 * 1024) invalid()
        return reply
    }

    private fun success(reply: HttpReply) {
        if (reply.status in 200..299) return
        throw CloudException(
            when (reply.status) {
                401 -> CloudFailure.AUTH_REQUIRED
                403 -> CloudFailure.FORBIDDEN
                409 -> CloudFailure.CONFLICT
                // Timeouts, rate limits and 5xx responses count as NETWORK, so the write paths
                // reread the row instead of failing outright.
                408, 429 -> CloudFailure.NETWORK
                else -> if (reply.status in 500..599) CloudFailure.NETWORK
                else CloudFailure.REJECTED
            }
        )
    }

    private fun parsedRows(reply: HttpReply): List<JsonObject> {
        val payload = try {
            // A body that is not JSON, or not an array of objects, fails as INVALID_RESPONSE.
            Json.parseToJsonElement(reply.body) as? JsonArray ?: invalid()
        } catch (_: IllegalArgumentException) {
            invalid()
        }
        return payload.map { it as? JsonObject ?: invalid() }
    }

    private suspend fun rows(scope: VaccinePlanScope, call: HttpCall): List<JsonObject> {
        val reply = request(scope, call)
        success(reply)
        return parsedRows(reply)
    }

    // Every row must belong to the scoped baby and have a unique id. DateTimeException or
    // IllegalArgumentException raised while building plans also become INVALID_RESPONSE.
    private fun decode(scope: VaccinePlanScope, rows: List<JsonObject>): List<VaccinePlan> = try {
        rows.map(::VaccinePlan).also {
            if (it.any { plan -> plan.babyId != scope.babyId } ||
                it.map { plan -> plan.id }.distinct().size != it.size
            ) {
                invalid()
            }
        }
    } catch (_: DateTimeException) {
        invalid()
    } catch (_: IllegalArgumentException) {
        invalid()
    }

    private fun requireReturned(
        scope: VaccinePlanScope,
        reply: HttpReply,
        id: String,
    ): VaccinePlan {
        val returned = decode(scope, parsedRows(reply))
        // An empty representation means the conditional write matched no row.
        if (returned.isEmpty()) throw CloudException(CloudFailure.CONFLICT)
        // A non-empty reply must hold exactly one row with the requested id.
        return returned
            .singleOrNull()
            ?.takeIf { it.id == id }
            ?: invalid()
    }

    // Returning Nothing lets this stand after an elvis operator or in any expression position.
    private fun invalid(): Nothing = throw CloudException(CloudFailure.INVALID_RESPONSE)
}
