/*
 * Wraps a CloudGateway so that each HTTP request for a SupplementScope runs between scope checks.
 * Auth, transport and status failures become a CloudException carrying a CloudFailure. JSON array
 * bodies are decoded into object rows. Role lookups read the babies table, then baby_members,
 * through this same path. They keep the reply's Date header as the server time.
 */
package com.briteto.babylog.cloud.settings

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudRejectionCode
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.supplements.SupplementScope
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.briteto.babylog.cloud.auth.AuthFailure

/** Matched-scope gateway for one feature.
 *  Every request checks the scope before and after it runs; a changed account cannot be observed as success. */
public class ScopedFeatureGateway(private val gateway: CloudGateway, private val current: (SupplementScope) -> Boolean) {
    /**
     * Throws SCOPE_RESET when the gateway's identity differs from the scope's or the predicate
     * rejects the scope; call runs it before, after and in each failure branch.
     */
    public fun check(scope: SupplementScope) { if (gateway.identity() != scope.identity || !current(scope)) throw CloudException(CloudFailure.SCOPE_RESET) }
    /**
     * Cancellation is rethrown unchanged so it is not reported as NETWORK. The check in each catch
     * runs before mapping, so a switched account surfaces as SCOPE_RESET.
     */
    public suspend fun call(scope: SupplementScope, request: HttpCall): HttpReply { check(scope); currentCoroutineContext().ensureActive(); val response = try { gateway.call(request, scope.identity) } catch (exception: CancellationException) { throw exception } catch (exception: AuthException) {
        // For example, EXPIRED maps to AUTH_REQUIRED and RATE_LIMITED to NETWORK; unlisted reasons
        // become REJECTED.
        check(scope); throw CloudException(when (exception.reason) { AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED -> CloudFailure.AUTH_REQUIRED; AuthFailure.SESSION_CHANGED, AuthFailure.DISABLED -> CloudFailure.SCOPE_RESET; AuthFailure.NETWORK, AuthFailure.RATE_LIMITED -> CloudFailure.NETWORK; AuthFailure.STORAGE -> CloudFailure.STORAGE; AuthFailure.INVALID_RESPONSE, AuthFailure.SESSION_TIME_INVALID -> CloudFailure.INVALID_RESPONSE; else -> CloudFailure.REJECTED })
    } catch (_: Exception) { check(scope); throw CloudException(CloudFailure.NETWORK) }; check(scope); currentCoroutineContext().ensureActive()
    // Bound the response body at 4 MiB so one large body cannot exhaust memory.
    if (response.body.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) invalid(); return response }
    /** Returns on a 2xx status; otherwise throws a failure mapped from the status and the body's message. The parsed message is never returned. */
    public fun success(response: HttpReply) { if (response.status in 200..299) return
        // Null when the body is not a JSON object or has no message, since runCatching absorbs
        // parse errors.
        val reason = runCatching { Json.parseToJsonElement(response.body).jsonObject.text("message") }.getOrNull()
        // Branch order decides overlaps: 400 with MEDICATION_CONFLICT gives CONFLICT, 503 without
        // a message gives NETWORK, but 503 with any message falls through to REJECTED.
        val failure = when { response.status == 401 -> CloudFailure.AUTH_REQUIRED; response.status == 403 || reason == "MEDICATION_FORBIDDEN" -> CloudFailure.FORBIDDEN; response.status == 409 || reason in setOf("MEDICATION_CONFLICT", "MEDICATION_ALREADY_EXISTS", "MEDICATION_NOT_CURRENT", "MEDICATION_REQUEST_REUSED") -> CloudFailure.CONFLICT; response.status in setOf(408, 429) || (response.status >= 500 && reason == null) -> CloudFailure.NETWORK; else -> CloudFailure.REJECTED }
        // Only REJECTED carries a code, e.g. status 400 with message MEDICATION_RANGE.
        val code = if (failure == CloudFailure.REJECTED && reason == "MEDICATION_RANGE") CloudRejectionCode.MEDICATION_RANGE else null
        throw CloudException(failure, code) }
    /**
     * Status is checked before any decoding, so callers never parse an error body.
     */
    private suspend fun read(scope: SupplementScope, path: String): HttpReply { val response = call(scope, HttpCall("GET", path)); success(response); return response }
    public suspend fun rows(scope: SupplementScope, path: String): List<JsonObject> = decodeRows(read(scope, path))
    /**
     * A non-array body or any non-object element gives INVALID_RESPONSE, as does malformed JSON,
     * whose SerializationException is an IllegalArgumentException.
     */
    private fun decodeRows(response: HttpReply): List<JsonObject> = try { (Json.parseToJsonElement(response.body) as? JsonArray ?: invalid()).map { it as? JsonObject ?: invalid() } } catch (_: IllegalArgumentException) { invalid() }
    public suspend fun role(scope: SupplementScope): String = roleWithTime(scope).name
    /**
     * Both queries use limit=2 with singleOrNull, so zero or duplicate rows give FORBIDDEN rather
     * than an arbitrary pick.
     */
    public suspend fun roleWithTime(scope: SupplementScope): ScopedRole {
        // Ownership is checked first; otherwise the membership row decides the role.
        val owner = read(scope, "/rest/v1/babies?id=eq.${scope.babyId}&select=id,user_id&limit=2"); val row = decodeRows(owner).singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN); if (row.text("id") != scope.babyId) invalid(); if (row.text("user_id") == scope.identity.userId) return ScopedRole("owner", owner.serverTime())
        // A stored "member" is reported as "admin", and unknown or missing roles give FORBIDDEN.
        // Echoed ids that don't match the scope mark the reply invalid.
        val member = read(scope, "/rest/v1/baby_members?baby_id=eq.${scope.babyId}&user_id=eq.${scope.identity.userId.canonicalId()}&select=baby_id,user_id,role&limit=2"); val membership = decodeRows(member).singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN); if (membership.text("baby_id") != scope.babyId || membership.text("user_id") != scope.identity.userId) invalid(); val stored = membership.text("role") ?: throw CloudException(CloudFailure.FORBIDDEN); return ScopedRole(when (stored) { "member" -> "admin"; "viewer", "caregiver", "admin" -> stored; else -> throw CloudException(CloudFailure.FORBIDDEN) }, member.serverTime()) }
    /** Requires an owner or admin role and returns the server time of the role lookup. */
    public suspend fun requireManager(scope: SupplementScope): Instant? { val resolved = roleWithTime(scope); if (resolved.name !in setOf("owner", "admin")) throw CloudException(CloudFailure.FORBIDDEN); return resolved.serverTime }
    /**
     * The header name matches case-insensitively; a missing or non-RFC 1123 value yields null.
     */
    private fun HttpReply.serverTime(): Instant? = headers.entries.firstOrNull { it.key.equals("Date", ignoreCase = true) }?.value?.let { try { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() } catch (_: DateTimeParseException) { null } }
    public fun invalid(): Nothing = throw CloudException(CloudFailure.INVALID_RESPONSE)
}

/**
 * 4 shl 20 = 4,194,304 bytes, compared with the body's UTF-8 length.
 */
private const val MAX_RESPONSE_BYTES = 4 shl 20
