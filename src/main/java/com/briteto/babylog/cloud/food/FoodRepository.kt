/*
 * Reads and updates one baby's food-related cloud data through a CloudGateway: the profile with
 * the caller's role, pages of feeding, symptom and diaper events, the solid-food profile fields,
 * and the link from a symptom to a feeding. Every call goes through request, which checks the
 * scope before and after the call and turns auth errors and HTTP statuses into CloudFailure
 * values. rows then parses the reply. Each reply is checked against the scope's baby id and
 * identity, and against the expected shape. Any mismatch becomes INVALID_RESPONSE. linkSymptom
 * calls profile before writing, and saveProfile hands profile to SharedSettingsCas as its read.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.settings.SharedSettingsCas
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * isCurrent is asked on every scope check, so a caller that stops treating a scope as current
 * makes in-flight and later calls fail with SCOPE_RESET.
 */
internal class FoodRepository(
    private val gateway: CloudGateway,
    private val isCurrent: (FoodScope) -> Boolean
) {
    /**
     * Fails when the gateway's signed-in identity is no longer the scope's identity, or when the
     * scope is no longer current.
     */
    private fun check(scope: FoodScope) {
        if (gateway.identity() != scope.identity || !isCurrent(scope)) {
            throw CloudException(CloudFailure.SCOPE_RESET)
        }
    }

    /**
     * checkStatus is false only for the saveProfile send path, which leaves non-2xx replies for
     * SharedSettingsCas to inspect.
     */
    private suspend fun request(scope: FoodScope, call: HttpCall, checkStatus: Boolean = true): HttpReply {
        val reply = try {
            check(scope)
            currentCoroutineContext().ensureActive()
            gateway.call(call, scope.identity)
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so that it is not relabelled as a NETWORK failure
            // by the generic branch below.
            throw error
        } catch (error: AuthException) {
            // Checking the scope first means a scope reset during the call is reported as
            // SCOPE_RESET rather than as the auth failure.
            check(scope)
            throw CloudException(when (error.reason) {
                AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED -> CloudFailure.AUTH_REQUIRED
                AuthFailure.SESSION_CHANGED, AuthFailure.DISABLED -> CloudFailure.SCOPE_RESET
                AuthFailure.NETWORK, AuthFailure.RATE_LIMITED -> CloudFailure.NETWORK
                AuthFailure.STORAGE -> CloudFailure.STORAGE
                AuthFailure.INVALID_RESPONSE, AuthFailure.SESSION_TIME_INVALID -> CloudFailure.INVALID_RESPONSE
                else -> CloudFailure.REJECTED
            })
        } catch (error: CloudException) {
            // An already classified failure, including SCOPE_RESET from check, must not fall into
            // the Exception branch and become NETWORK.
            throw error
        } catch (e: Exception) {
            check(scope)
            throw CloudException(CloudFailure.NETWORK)
        }
        // A reply that arrives after the scope changed is discarded rather than returned for the
        // wrong baby or user.
        check(scope)
        currentCoroutineContext().ensureActive()
        // Replies larger than 4 MiB are rejected outright.
        if (reply.body.toByteArray(Charsets.UTF_8).size > 4_194_304) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // For example, 404 gives REJECTED and 503 gives NETWORK. Timeouts (408) and throttling
        // (429) count as network trouble too.
        if (checkStatus && reply.status !in 200..299) throw CloudException(when (reply.status) {
            401 -> CloudFailure.AUTH_REQUIRED
            403 -> CloudFailure.FORBIDDEN
            409 -> CloudFailure.CONFLICT
            408, 429, in 500..599 -> CloudFailure.NETWORK
            else -> CloudFailure.REJECTED
        })
        return reply
    }

    private suspend fun rows(scope: FoodScope, call: HttpCall): List<JsonObject> {
        val reply = request(scope, call)
        return try {
            // The body must be a JSON array of objects. A top-level object, or any non-object
            // element, becomes INVALID_RESPONSE.
            Json.parseToJsonElement(reply.body).jsonArray.map { it.jsonObject }
        } catch (e: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }

    suspend fun profile(scope: FoodScope): Pair<CloudBaby, String> {
        // limit=2 makes a duplicated id show up as two rows. singleOrNull then yields null, which
        // becomes FORBIDDEN, the same as when no row is visible.
        val row = rows(scope, HttpCall("GET", "/rest/v1/babies?id=eq.${scope.babyId.canonicalId()}&select=*&limit=2")).singleOrNull()
            ?: throw CloudException(CloudFailure.FORBIDDEN)
        // A decode that throws means a malformed row, while a decode that returns null is treated
        // as no access.
        val baby = try { CloudBaby.decode(row) } catch (e: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        } ?: throw CloudException(CloudFailure.FORBIDDEN)
        if (baby.id != scope.babyId) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // An owner needs no membership lookup, so the second request is skipped.
        if (baby.ownerId == scope.identity.userId) {
            check(scope)
            return baby to "owner"
        }
        val member = rows(scope, HttpCall(
            "GET",
            "/rest/v1/baby_members?baby_id=eq.${scope.babyId}&user_id=eq.${scope.identity.userId.canonicalId()}&select=baby_id,user_id,role&limit=1"
        )).singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN)
        // The server must echo exactly the baby and user that were asked for.
        if (member.text("baby_id") != scope.babyId || member.text("user_id") != scope.identity.userId) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        val role = member.text("role")
        // A missing or unknown role denies access instead of guessing rights.
        if (role == null || role !in setOf("admin", "caregiver", "viewer", "member")) throw CloudException(CloudFailure.FORBIDDEN)
        check(scope)
        // The "member" role carries admin rights.
        return baby to if (role == "member") "admin" else role
    }

    suspend fun page(scope: FoodScope, cursor: FoodCursor?): Pair<List<CloudEvent>, Boolean> {
        // Keyset pagination: only rows strictly before the cursor in (timestamp, id) order.
        val boundary = cursor?.let {
            val filter = "(timestamp.lt.${it.timestamp},and(timestamp.eq.${it.timestamp},id.lt.${it.id}))"
            "&or=${URLEncoder.encode(filter, "UTF-8")}"
        }.orEmpty()
        // One row more than the page size is requested, so the extra row shows whether another
        // page exists without needing a count.
        val events = rows(scope, HttpCall(
            "GET",
            "/rest/v1/baby_events?select=*&baby_id=eq.${scope.babyId.canonicalId()}" +
                "&type=in.(feeding,symptom,diaper)&deleted_at=is.null" +
                "&order=timestamp.desc,id.desc&limit=101$boundary"
        )).map {
            try { CloudEvent(it) } catch (e: Exception) { throw CloudException(CloudFailure.INVALID_RESPONSE) }
        }
        if (events.size > 101) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // Rows must match the query's own filters, have unique ids, and be in strictly descending
        // (timestamp, id) order, as the query asked.
        if (events.any {
                it.babyId != scope.babyId ||
                    it.deleted ||
                    it.type !in setOf("feeding", "symptom", "diaper")
            } ||
            events.map { it.id }.distinct().size != events.size ||
            events.zipWithNext().any { (a, b) ->
                a.timestamp.compareTo(b.timestamp) < 0 ||
                    (a.timestamp == b.timestamp && a.id.compareTo(b.id) <= 0)
            }
        ) throw CloudException(CloudFailure.INVALID_RESPONSE)
        if (cursor != null && events.any {
                it.timestamp.compareTo(cursor.timestamp) > 0 ||
                    (it.timestamp == cursor.timestamp && it.id.compareTo(cursor.id) >= 0)
            }) throw CloudException(CloudFailure.INVALID_RESPONSE)
        // For example, 101 rows return the first 100 and true, while 40 rows return all 40 and
        // false.
        return events.take(100) to (events.size > 100)
    }

    suspend fun saveProfile(scope: FoodScope, expected: CloudBaby, patch: JsonObject): CloudBaby {
        // Only the two solid-food fields may be patched. Any other key throws
        // IllegalArgumentException before anything is sent.
        require(patch.keys.all { it in setOf("solid_food_started_at", "solid_food_texture_stage") })
        require(expected.id == scope.babyId)
        return SharedSettingsCas.save(
            expected,
            patch,
            read = { profile(scope) },
            send = { request(scope, it, false) }
        )
    }

    suspend fun linkSymptom(scope: FoodScope, original: CloudEvent, mealId: String): CloudEvent {
        // Owners and admins may link any symptom. Caregivers may link only symptoms they recorded
        // themselves.
        val role = profile(scope).second
        if (role !in setOf("owner", "admin") &&
            (role !in setOf("caregiver", "member") ||
                original.raw.text("recorded_by_user_id") != scope.identity.userId)
        ) throw CloudException(CloudFailure.FORBIDDEN)
        require(original.babyId == scope.babyId && original.type == "symptom" && !original.deleted)
        val body = buildJsonObject {
            put("p_symptom_event_id", original.id)
            put("p_related_feeding_event_id", mealId.canonicalId())
            // The version read into original is sent along, so the update is tied to the state the
            // caller saw.
            put("p_expected_version", original.version)
        }.toString()
        val call = HttpCall(
            "POST",
            "/rest/v1/rpc/set_symptom_related_feeding_event",
            body = body
        )
        return try {
            // Zero or several result rows are treated as CONFLICT, which sends the call into the
            // re-read path below.
            val event = rows(scope, call).singleOrNull()?.let { CloudEvent(it) }
                ?: throw CloudException(CloudFailure.CONFLICT)
            if (!matchesLink(event, original, mealId)) {
                throw CloudException(CloudFailure.INVALID_RESPONSE)
            }
            event
        } catch (error: CloudException) {
            // On network loss or conflict the link may still have been applied; re-read to confirm.
            if (error.failure !in setOf(CloudFailure.NETWORK, CloudFailure.CONFLICT)) throw error
            val recovered = recoverRead { readSymptom(scope, original.id) }
            // The re-read counts as success only if it shows the requested link. Otherwise the
            // first error is rethrown.
            if (recovered != null && matchesLink(recovered, original, mealId)) recovered else throw error
        }
    }

    /**
     * Requiring a higher version than original's shows that the event reflects a write made after
     * original was read.
     */
    private fun matchesLink(event: CloudEvent, original: CloudEvent, mealId: String): Boolean =
        event.id == original.id &&
            event.babyId == original.babyId &&
            event.type == "symptom" &&
            !event.deleted &&
            event.raw.text("related_event_id") == mealId &&
            event.version > original.version

    private suspend fun readSymptom(scope: FoodScope, id: String): CloudEvent? {
        val rows = rows(scope, HttpCall(
            "GET",
            "/rest/v1/baby_events?select=*&baby_id=eq.${scope.babyId}&id=eq.${id.canonicalId()}&type=eq.symptom&deleted_at=is.null&limit=2"
        ))
        // limit=2 lets a duplicated id be detected instead of one of the rows being picked
        // silently.
        if (rows.size > 1) throw CloudException(CloudFailure.INVALID_RESPONSE)
        val event = rows.singleOrNull()?.let {
            try { CloudEvent(it) } catch (e: Exception) { throw CloudException(CloudFailure.INVALID_RESPONSE) }
        } ?: return null
        if (event.id != id || event.babyId != scope.babyId || event.type != "symptom" || event.deleted) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return event
    }

    /**
     * Access and scope failures propagate, because a re-read cannot succeed under them. Other
     * CloudFailures give null, so the caller keeps its own error.
     */
    private suspend fun <T> recoverRead(read: suspend () -> T?): T? = try {
        read()
    } catch (error: CloudException) {
        if (error.failure in setOf(
                CloudFailure.FORBIDDEN,
                CloudFailure.AUTH_REQUIRED,
                CloudFailure.SCOPE_RESET
            )
        ) throw error
        null
    }
}
