/*
 * Scopes every cloud request to one TogetherSession and turns raw replies into checked snapshots
 * for a shared baby. Each request goes through the private call, which runs check before and after
 * the underlying gateway call. It also caps reply size and maps auth and transport errors to
 * CloudFailure values. ensureSuccess and the parse and validate helpers then reject wrong status
 * codes, malformed JSON, rows for another baby, bad ordering and events outside the requested
 * window. The read methods and loadBaby and loadDaySnapshot build on these steps, and
 * asStatsCloudGateway wraps the same rules in a CloudGateway for other code.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.growthDataEditable
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.supplements.MemorySupplementRequestStore
import com.briteto.babylog.cloud.supplements.SupplementRepository
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.supplements.todaySupplementEvents

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * isSessionCurrent is supplied by the caller and decides whether a session is still the active
 * one; clock sets "now" and "today" for loadBaby, its supplement repository and the day-rollover
 * check.
 */
class TogetherScopedGateway(
    private val environment: String,
    private val gateway: CloudGateway,
    internal val isSessionCurrent: (TogetherSession) -> Boolean,
    private val clock: Clock = Clock.systemUTC(),
) {
    companion object {
        /**
         * The limit is 4 MiB (4 × 1024 × 1024), counted in UTF-8 bytes of the body rather than
         * characters; a larger reply becomes INVALID_RESPONSE.
         */
        private const val MAX_REPLY_BYTES = 4_194_304

        /**
         * readTodayMedications stops paging once loaded holds at least this many rows; with
         * 200-row pages that is after five full pages, and the result is then reported as
         * incomplete.
         */
        private const val MAX_TODAY_EVENTS = 1_000

        /**
         * A reply with exactly PAGE_SIZE rows is treated as possibly truncated, and validateOrder
         * rejects a page with more than this many rows.
         */
        const val PAGE_SIZE = 200

        /**
         * Newest first, with ties broken by id descending, matching the
         * order=timestamp.desc,id.desc the queries request.
         */
        private val DESCENDING_EVENT_ORDER: Comparator<CloudEvent> =
            compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id }
    }

    /**
     * Runs before and after every request, so a reply that arrives after sign-out or a session
     * switch is dropped as SCOPE_RESET instead of being used.
     */
    fun check(session: TogetherSession) {
        if (gateway.identity() != session.identity || !isSessionCurrent(session))
            throw CloudException(CloudFailure.SCOPE_RESET)
    }

    internal suspend fun readVerifiedBaby(
        session: TogetherSession,
        babyId: String,
    ): TogetherVerifiedBaby {
        // require throws IllegalArgumentException, not CloudException, so a caller passing a
        // foreign baby sees a different error type.
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        check(session)
        // limit=2 lets a duplicate row show up as two rows and be rejected; an empty result is
        // treated as no access (FORBIDDEN) rather than a bad reply.
        val babyReply = call(session, HttpCall(
            "GET", "/rest/v1/babies?id=eq.$babyId&select=*&limit=2"))
        ensureSuccess(babyReply)
        val babyRows = parseJson(babyReply) as? JsonArray ?: invalid()
        if (babyRows.isEmpty()) throw CloudException(CloudFailure.FORBIDDEN)
        if (babyRows.size != 1) invalid()
        val baby = try { CloudBaby.decode(babyRows.single().jsonObject) }
            catch (error: Exception) { invalid() }
        if (baby.id != babyId) invalid()
        val memberReply = call(session, HttpCall("GET",
            "/rest/v1/baby_members?baby_id=eq.$babyId&select=user_id,role&limit=1001"))
        ensureSuccess(memberReply)
        val memberRows = parseJson(memberReply) as? JsonArray ?: invalid()
        if (memberRows.size > 1000) throw CloudException(CloudFailure.CAPACITY)
        val members = try {
            memberRows.map { element ->
                val row = element.jsonObject
                val user = canonicalId(requireNotNull(row.text("user_id")))
                val role = requireNotNull(row.text("role"))
                // A role outside this list fails the require, and the catch below turns the whole
                // member list into INVALID_RESPONSE.
                require(role in setOf("admin", "caregiver", "viewer", "member"))
                // Legacy "member" rows carry admin rights.
                user to (if (role == "member") "admin" else role)
            }.also { require(it.map { item -> item.first }.distinct().size == it.size) }
        } catch (error: Exception) { invalid() }
        // Ownership comes from the baby row and takes priority; otherwise the caller needs exactly
        // one member row, else FORBIDDEN.
        val role = if (baby.ownerId == session.identity.userId) "owner"
            else members.singleOrNull { it.first == session.identity.userId }?.second
                ?: throw CloudException(CloudFailure.FORBIDDEN)
        check(session)
        return TogetherVerifiedBaby(baby, role)
    }

    internal suspend fun readEventById(
        session: TogetherSession,
        babyId: String,
        eventId: String,
    ): CloudEvent? {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        // The id is canonicalized once and then used both in the filter and to compare the
        // returned row, so differently formatted input still matches.
        val canonical = canonicalId(eventId)
        val reply = call(session, HttpCall(
            "GET",
            "/rest/v1/baby_events?select=*&baby_id=eq.$babyId" +
                "&id=eq.$canonical&limit=2"))
        ensureSuccess(reply)
        val events = decodeEvents(babyId, parseJson(reply))
        // No row returns null; two rows or a row with another id is INVALID_RESPONSE.
        if (events.size > 1 || events.any { it.id != canonical }) invalid()
        check(session)
        return events.singleOrNull()
    }

    internal suspend fun readVaccineHistory(
        session: TogetherSession,
        babyId: String,
    ): List<CloudEvent> {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        // Access is verified before and again after the read, so a role revoked while the request
        // is in flight fails instead of returning history.
        readVerifiedBaby(session, babyId)
        // Only the newest PAGE_SIZE vaccine rows are requested; there is no further paging.
        val path = "/rest/v1/baby_events?select=id,baby_id,type,timestamp,updated_at,version,deleted_at,vaccine_data" +
            "&baby_id=eq.$babyId&type=eq.vaccine&deleted_at=is.null" +
            "&order=timestamp.desc,id.desc&limit=$PAGE_SIZE"
        val reply = call(session, HttpCall("GET", path))
        ensureSuccess(reply)
        val rows = decodeEvents(babyId, parseJson(reply))
        if (rows.any { it.deleted || it.type != "vaccine" }) invalid()
        rows.validateOrder(null, DESCENDING_EVENT_ORDER)
        readVerifiedBaby(session, babyId)
        return rows
    }

    internal suspend fun readMilestoneData(
        session: TogetherSession,
        babyId: String,
    ): List<JsonObject> {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        val reply = call(
            session,
            HttpCall(
                "GET",
                "/rest/v1/baby_events?select=baby_id,milestone_data" +
                    "&baby_id=eq.$babyId&type=eq.milestone&deleted_at=is.null" +
                    "&limit=2001",
            ),
        )
        ensureSuccess(reply)
        val rows = parseJson(reply) as? JsonArray ?: invalid()
        // limit=2001 detects more than 2000 milestones, which maps to CAPACITY instead of silently
        // cutting the list.
        if (rows.size > 2000) throw CloudException(CloudFailure.CAPACITY)
        return rows.map { element ->
            val row = element as? JsonObject ?: invalid()
            val data = row.obj("milestone_data") ?: invalid()
            // An unparseable baby_id becomes null and fails the comparison, so the row is invalid.
            val returnedBabyId = row.text("baby_id")
                ?.let { runCatching { canonicalId(it) }.getOrNull() }
            if (returnedBabyId != babyId || !growthDataEditable("milestone", data)) invalid()
            data
        }.also { check(session) }
    }

    internal suspend fun executeJson(session: TogetherSession, request: HttpCall): JsonElement {
        val reply = call(session, request)
        ensureSuccess(reply)
        // A blank body, as a write may return, yields JsonNull instead of a parse failure.
        val value: JsonElement = if (reply.body.isBlank()) JsonNull else parseJson(reply)
        check(session)
        return value
    }

    internal suspend fun deleteSkippedRecordDays(
        session: TogetherSession,
        babyId: String,
        dates: List<String>,
    ) {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        // Only the yyyy-mm-dd shape is checked, not calendar validity; duplicates are dropped, and
        // if nothing is left no request is sent.
        val safeDates = dates.distinct().filter { it.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) }
        if (safeDates.isEmpty()) return
        val reply = call(
            session,
            HttpCall(
                "DELETE",
                "/rest/v1/skipped_record_days?baby_id=eq.$babyId" +
                    "&date=in.(${safeDates.joinToString(",")})",
            ),
        )
        ensureSuccess(reply)
        check(session)
    }

    internal suspend fun readOpenSleep(
        session: TogetherSession,
        babyId: String,
    ): CloudEvent? {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        // The JSON path key contains characters that need escaping in a query, so it is
        // URL-encoded before being used as a filter column.
        val unresolved = encodeQuery("sleep_data->>sleep_end")
        val response = call(
            session,
            HttpCall(
                "GET",
                "/rest/v1/baby_events?select=*&baby_id=eq.$babyId" +
                    "&deleted_at=is.null&type=eq.sleep&$unresolved=is.null" +
                    "&order=timestamp.desc,id.desc&limit=1",
            ),
        )
        ensureSuccess(response)
        val rows = decodeEvents(babyId, parseJson(response))
        // At most one row is allowed, and it must be an undeleted sleep that still has no
        // sleep_end.
        if (rows.size > 1 || rows.any {
                it.deleted || it.type != "sleep" || it.data.text("sleep_end") != null
            }) invalid()
        check(session)
        return rows.singleOrNull()
    }

    suspend fun loadBaby(
        session: TogetherSession,
        babyId: String,
        selectionVersion: Long,
        retriedDayRollover: Boolean = false,
    ): TogetherBabySnapshot {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        check(session)
        // The window runs from the start of yesterday in the system zone to now plus 300 seconds;
        // at 10:00 local it covers 00:00 yesterday to 10:05 today, which leaves slack for events
        // stamped slightly ahead of the clock.
        val zone = ZoneId.systemDefault()
        val now = clock.instant()
        val today = now.atZone(zone).toLocalDate()
        val start = today.minusDays(1).atStartOfDay(zone).toInstant()
        val end = now.plusSeconds(300)
        val body = buildJsonObject {
            put("p_baby_id", babyId)
            put("p_start", start.toString())
            put("p_end", end.toString())
            put("p_limit", PAGE_SIZE)
            put("p_before_timestamp", JsonNull)
            put("p_before_id", JsonNull)
        }.toString()
        val response = call(session, HttpCall(
            "POST", "/rest/v1/rpc/get_android_stat_events_v1", body = body))
        ensureSuccess(response)
        val events = decodeEvents(babyId, parseJson(response))
        // Sleeps must overlap the window; other events must lie inside it.
        val unavailable = events.any { event ->
            event.deleted || if (event.type == "sleep") {
                val sleepStart = event.data.text("sleep_start")
                    ?.let(::parseCloudInstant) ?: event.timestamp
                val sleepEnd = event.data.text("sleep_end")?.let(::parseCloudInstant)
                // For example, a sleep from 23:00 the day before yesterday with no end overlaps
                // and is kept, while one that ended at or before start, or ends no later than it
                // began, marks the reply invalid.
                sleepStart >= end || sleepEnd != null &&
                    (sleepEnd <= sleepStart || sleepEnd <= start)
            } else event.timestamp < start || event.timestamp >= end
        }
        if (unavailable) invalid()
        events.validateOrder(null, DESCENDING_EVENT_ORDER)
        // A full page means older rows may exist beyond this window query.
        val hasMore = events.size == PAGE_SIZE
        // If the page has no open sleep but is full, the open sleep may be older than the page, so
        // it is fetched separately.
        val openSleep = events
            .filter { it.type == "sleep" && it.data.text("sleep_end") == null }
            .maxByOrNull { it.timestamp }
            ?: if (hasMore) readOpenSleep(session, babyId) else null
        // The repository's guard accepts only this exact scope, including selectionVersion, and
        // only while the session is still current; each load gets a fresh in-memory request store.
        val scope = SupplementScope(environment, session.identity, babyId, selectionVersion)
        val metadata = SupplementRepository(
            gateway,
            { candidate ->
                candidate == scope && gateway.identity() == session.identity &&
                    isSessionCurrent(session)
            },
            clock,
            MemorySupplementRequestStore(),
        ).load(scope)
        // When the page is not full it holds every event from yesterday on, so today's medications
        // can be filtered locally and are complete; otherwise they are paged from the server.
        val (medications, medicationComplete) = if (!hasMore) {
            todaySupplementEvents(events, babyId, today, zone) to true
        } else readTodayMedications(session, babyId, today, zone)
        check(session)
        val currentZone = ZoneId.systemDefault()
        val currentToday = clock.instant().atZone(currentZone).toLocalDate()
        // If the date or the system zone changed during the load, the load is repeated once; if it
        // changes again, medicationComplete is reported false.
        if (!retriedDayRollover && (currentZone != zone || currentToday != today))
            return loadBaby(session, babyId, selectionVersion, retriedDayRollover = true)
        return TogetherBabySnapshot(
            babyId,
            events,
            hasMore,
            events.minOfOrNull { it.timestamp },
            openSleep,
            true,
            metadata,
            medications,
            medicationComplete && currentZone == zone && currentToday == today,
            metadata.role,
            today,
            zone,
        )
    }

    suspend fun loadDaySnapshot(
        session: TogetherSession,
        babyId: String,
        day: LocalDate,
        zone: ZoneId,
    ): TogetherDaySnapshot {
        require(babyId in session.babyIds) { "baby_not_in_together_session" }
        // Two attempts: if the caller's role changes between the first and the second
        // verification, the first attempt is discarded and retried, and a change on the second
        // throws CONFLICT.
        repeat(2) { attempt ->
            check(session)
            val verified = readVerifiedBaby(session, babyId)
            // The day is cut in the given zone, so a daylight-saving day spans 23 or 25 hours.
            val start = day.atStartOfDay(zone).toInstant()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant()
            val body = buildJsonObject {
                put("p_baby_id", babyId)
                put("p_start", start.toString())
                put("p_end", end.toString())
                put("p_limit", PAGE_SIZE)
                put("p_before_timestamp", JsonNull)
                put("p_before_id", JsonNull)
            }.toString()
            val reply = call(
                session,
                HttpCall("POST", "/rest/v1/rpc/get_android_stat_events_v1", body = body),
            )
            ensureSuccess(reply)
            val events = decodeEvents(babyId, parseJson(reply))
            val unavailable = events.any { event ->
                event.deleted || if (event.type == "sleep") {
                    val sleepStart = event.data.text("sleep_start")
                        ?.let(::parseCloudInstant) ?: event.timestamp
                    val sleepEnd = event.data.text("sleep_end")?.let(::parseCloudInstant)
                    sleepStart >= end || sleepEnd != null &&
                        (sleepEnd <= sleepStart || sleepEnd <= start)
                } else event.timestamp < start || event.timestamp >= end
            }
            if (unavailable) invalid()
            events.validateOrder(null, DESCENDING_EVENT_ORDER)
            val hasOlder = events.size == PAGE_SIZE
            // A truncated page may miss a sleep that started earlier and is still open.
            val boundaryOpenSleep = if (
                !hasOlder || events.any { it.type == "sleep" && it.data.text("sleep_end") == null }
            ) null else readOpenSleep(session, babyId)?.takeIf {
                // An open sleep counts only if it started before the day ends; an unparseable
                // sleep_start falls back to the event timestamp.
                runCatching {
                    it.data.text("sleep_start")?.let(::parseCloudInstant) ?: it.timestamp
                }.getOrDefault(it.timestamp) < end
            }
            val currentVerified = readVerifiedBaby(session, babyId)
            if (currentVerified.role != verified.role) {
                if (attempt != 0) throw CloudException(CloudFailure.CONFLICT)
                return@repeat
            }
            val continuationOpenSleep = boundaryOpenSleep
                ?.takeUnless { boundary -> events.any { it.id == boundary.id } }
            val mergedEvents = if (continuationOpenSleep == null) events
                else (events + continuationOpenSleep).sortedWith(DESCENDING_EVENT_ORDER)
            check(session)
            return TogetherDaySnapshot(
                babyId,
                day,
                zone,
                mergedEvents,
                hasOlder,
                currentVerified,
            )
        }
        throw CloudException(CloudFailure.CONFLICT)
    }

    fun asStatsCloudGateway(session: TogetherSession): CloudGateway =
        object : CloudGateway {
            // Emits the session identity only while the underlying identity matches it and the
            // session is current; any other value becomes null.
            override val identities: Flow<CloudIdentity?> =
                this@TogetherScopedGateway.gateway.identities.map {
                    if (it == session.identity && isSessionCurrent(session)) session.identity else null
                }

            override fun identity(): CloudIdentity? {
                val identity = session.identity
                return if (this@TogetherScopedGateway.gateway.identity() == session.identity &&
                    isSessionCurrent(session)) identity else null
            }

            // Every call made through the wrapper goes through the same session checks, size cap
            // and error mapping as this class's own calls.
            override suspend fun call(request: HttpCall): HttpReply =
                this@TogetherScopedGateway.call(session, request)

            override suspend fun call(request: HttpCall, expected: CloudIdentity): HttpReply {
                // A request expected for any other identity is refused as a scope reset instead of
                // being sent.
                if (expected != session.identity) throw CloudException(CloudFailure.SCOPE_RESET)
                return this@TogetherScopedGateway.call(session, request)
            }
        }

    private suspend fun readTodayMedications(
        session: TogetherSession,
        babyId: String,
        today: LocalDate,
        zone: ZoneId,
    ): Pair<List<CloudEvent>, Boolean> {
        val start = today.atStartOfDay(zone).toInstant()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        val loaded = mutableListOf<CloudEvent>()
        var after: CloudEvent? = null
        while (true) {
            // Keyset cursor: strictly older than the last row of the previous page.
            val cursor = after?.let {
                "&or=${encodeQuery("(timestamp.lt.${it.timestamp},and(timestamp.eq.${it.timestamp},id.lt.${it.id}))")}"
            }.orEmpty()
            // The Instant strings are URL-encoded so that their characters survive as filter
            // values.
            val path = "/rest/v1/baby_events?select=*&baby_id=eq.$babyId" +
                "&type=eq.medication&deleted_at=is.null" +
                "&timestamp=gte.${encodeQuery(start.toString())}" +
                "&timestamp=lt.${encodeQuery(end.toString())}" +
                "&order=timestamp.desc,id.desc&limit=$PAGE_SIZE$cursor"
            val reply = call(session, HttpCall("GET", path))
            ensureSuccess(reply)
            val page = decodeEvents(babyId, parseJson(reply))
            // Passing the previous last row rejects a page that repeats or goes back past rows
            // already loaded, so paging cannot loop.
            page.validateOrder(after, DESCENDING_EVENT_ORDER)
            if (page.any {
                    it.deleted || it.type != "medication" || it.timestamp < start || it.timestamp >= end
                }) invalid()
            loaded += page
            after = page.lastOrNull()
            val hasMore = page.size == PAGE_SIZE
            // Stops on a short page or once the cap is reached; the completeness flag is false
            // only when the last page was full.
            if (hasMore && loaded.size < MAX_TODAY_EVENTS) continue
            check(session)
            return todaySupplementEvents(loaded, babyId, today, zone) to !hasMore
        }
    }

    private suspend fun call(session: TogetherSession, request: HttpCall): HttpReply {
        check(session)
        // Cancellation is checked before and after the request so a cancelled caller never acts on
        // a late reply.
        coroutineContext.ensureActive()
        val reply = try {
            gateway.call(request, session.identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthException) {
            // The session is checked first, so a switched session reports SCOPE_RESET rather than
            // the auth error.
            check(session)
            throw CloudException(
                when (error.reason) {
                    AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED -> CloudFailure.AUTH_REQUIRED
                    AuthFailure.SESSION_CHANGED, AuthFailure.DISABLED -> CloudFailure.SCOPE_RESET
                    AuthFailure.NETWORK, AuthFailure.RATE_LIMITED -> CloudFailure.NETWORK
                    AuthFailure.STORAGE -> CloudFailure.STORAGE
                    AuthFailure.INVALID_RESPONSE, AuthFailure.SESSION_TIME_INVALID ->
                        CloudFailure.INVALID_RESPONSE
                    else -> CloudFailure.REJECTED
                })
        } catch (error: Exception) {
            // Any other failure from the gateway is reported as NETWORK after the same session
            // check.
            check(session); throw CloudException(CloudFailure.NETWORK)
        }
        check(session)
        coroutineContext.ensureActive()
        if (reply.body.toByteArray(Charsets.UTF_8).size > MAX_REPLY_BYTES) invalid()
        return reply
    }

    private fun ensureSuccess(reply: HttpReply) {
        // The order of the cases matters: a matching code wins over the status, so code 42501 on a
        // 401 is FORBIDDEN, and a 5xx is NETWORK only when the body has no code; a 500 with a code
        // becomes REJECTED.
        if (reply.status in 200..299) return
        val error = runCatching { Json.parseToJsonElement(reply.body).jsonObject }.getOrNull()
        val code = error?.text("code")
        val message = error?.text("message")
        throw CloudException(
            when {
                code == "42501" -> CloudFailure.FORBIDDEN
                reply.status == 401 -> CloudFailure.AUTH_REQUIRED
                reply.status == 403 || message == "MEDICATION_FORBIDDEN" -> CloudFailure.FORBIDDEN
                reply.status == 409 || code == "23505" -> CloudFailure.CONFLICT
                reply.status in setOf(408, 429) || reply.status >= 500 && code == null -> CloudFailure.NETWORK
                else -> CloudFailure.REJECTED
            })
    }

    private fun parseJson(reply: HttpReply): JsonElement =
        try { Json.parseToJsonElement(reply.body) } catch (error: Exception) { invalid() }

    private fun decodeEvents(babyId: String, element: JsonElement): List<CloudEvent> {
        // A non-array body or any row that fails to decode becomes INVALID_RESPONSE.
        val events = try { (element as? JsonArray)?.map { CloudEvent(it.jsonObject) } }
            catch (error: Exception) { invalid() }
            ?: invalid()
        // A single event for another baby makes the whole reply invalid.
        if (events.any { it.babyId != babyId }) invalid()
        return events
    }

    /**
     * Requires at most PAGE_SIZE rows, unique ids, strictly descending order, and every row
     * strictly after the cursor; with the descending comparator a newer left row compares
     * negative, so ties or reversals fail.
     */
    private fun List<CloudEvent>.validateOrder(
        after: CloudEvent?,
        comparator: Comparator<CloudEvent>,
    ) {
        if (size > PAGE_SIZE) invalid()
        if (map { it.id }.distinct().size != size) invalid()
        if (zipWithNext().any { (left, right) -> comparator.compare(left, right) >= 0 })
            invalid()
        if (after != null && any { comparator.compare(after, it) >= 0 })
            invalid()
    }

    /**
     * Form-style encoding, so spaces become '+'.
     */
    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Returning Nothing lets this stand on the right of an elvis or in an expression branch.
     */
    private fun invalid(): Nothing = throw CloudException(CloudFailure.INVALID_RESPONSE)

}
