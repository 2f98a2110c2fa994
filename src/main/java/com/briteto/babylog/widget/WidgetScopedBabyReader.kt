/*
 * Builds a home-screen widget snapshot for one explicitly chosen baby, reading only through the
 * cloud gateway under one fixed identity. Each public read picks its target by canonical id or by
 * a 64-character hex hash. readTargetSnapshot then lists the accessible babies, resolves the
 * caller's role and loads a recent event window. When a tracked category has no valid recent
 * event, it pages backwards toward fourteen days to fill the gap. Every request passes through
 * callJson, which compares the gateway identity with the expected one before and after the call,
 * so a session switch aborts the read. Except for cancellation, failures are returned as
 * ScopedBabyReadOutcome values rather than thrown.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.records.isMilkFeeding
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy

import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state besides the gateway, so each read starts from scratch and repeats its own baby,
 * role and event requests.
 */
internal class WidgetScopedBabyReader(
    private val gateway: CloudGateway
) {
    /** Reads one explicit positive canonical-id selection; never substitutes another baby. */
    suspend fun readSnapshot(
        identity: CloudIdentity,
        babyId: String,
        privacy: WidgetPrivacySettings,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): ScopedBabyReadOutcome {
        // Any exception from canonicalId ends the read as Inaccessible before any network request
        // is made.
        val canonicalBabyId = runCatching { canonicalId(babyId) }.getOrNull()
            ?: return ScopedBabyReadOutcome.Inaccessible
        return readTargetSnapshot(
            identity = identity,
            target = TargetSpec.ById(canonicalBabyId),
            privacy = privacy,
            now = now,
            zone = zone
        )
    }

    /**
     * Reads the exact baby currently represented by a stored canonical-id hash.
     * A miss never means "latest baby" or another fallback baby.
     */
    suspend fun readSnapshotByHash(
        identity: CloudIdentity,
        babyHash: String,
        privacy: WidgetPrivacySettings,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): ScopedBabyReadOutcome {
        // The whole string must be exactly 64 lowercase hex characters, so an uppercase or shorter
        // hash is rejected without a network request.
        if (!HASH_REGEX.matches(babyHash)) return ScopedBabyReadOutcome.Inaccessible
        return readTargetSnapshot(
            identity = identity,
            target = TargetSpec.ByHash(babyHash),
            privacy = privacy,
            now = now,
            zone = zone
        )
    }

    /**
     * Shared body of both public reads. Every network failure, malformed reply or identity change
     * is converted into an outcome in the catch blocks below, so callers only ever see
     * ScopedBabyReadOutcome.
     */
    private suspend fun readTargetSnapshot(
        identity: CloudIdentity,
        target: TargetSpec,
        privacy: WidgetPrivacySettings,
        now: Instant,
        zone: ZoneId
    ): ScopedBabyReadOutcome {
        return try {
            val babies = loadAccessibleBabies(identity)
            // Ids were checked for duplicates in loadAccessibleBabies, so at most one baby matches
            // by id. A missing match never falls back to another baby.
            val baby = when (target) {
                is TargetSpec.ById -> babies.firstOrNull { it.id == target.canonicalBabyId }
                is TargetSpec.ByHash -> babies.firstOrNull { widgetHash(it.id) == target.babyHash }
            } ?: return ScopedBabyReadOutcome.Inaccessible
            val babyId = baby.id
            // Throws FORBIDDEN when the caller is neither the owner nor a listed member, and the
            // catch below turns that into Inaccessible.
            val role = loadRole(identity, baby)
            val date = now.atZone(zone).toLocalDate()
            val windowStart = recentWindowStart(now, zone)
            // The end is exclusive for non-sleep rows. At 23:58 local time, tomorrow's midnight is
            // only 2 minutes away, so now+301s wins and still covers diaper and sleep rows up to
            // 300 seconds ahead, which the validity checks accept.
            val windowEnd = maxOf(date.plusDays(1).atStartOfDay(zone).toInstant(), now.plusSeconds(301))
            val events = readStatWindow(identity, babyId, windowStart, windowEnd, PAGE_SIZE)
            // A full page means the recent window may hold more rows than were returned.
            val fallbackTruncated = events.size == PAGE_SIZE

            val enabled = HomeTrackingPolicy.enabled(baby.raw)
            val trackingFeeding = "feeding" in enabled
            val trackingSleep = "sleep" in enabled
            val trackingDiaper = "diaper" in enabled
            // Counts whole calendar months between the birth date and today. An unparseable birth
            // date gives null, so age then never makes solids expected.
            val ageMonths = runCatching { parseCloudBirthDate(baby.birthDate, zone) }
                .getOrNull()
                ?.let { ChronoUnit.MONTHS.between(it, date) }

            val hasRecentMilk = events.any { it.isValidMilkEvent(now) }
            val hasRecentSleepSignal = events.any { it.isValidSleepSignal(now) }
            val hasRecentDiaperEvent = events.any { it.isValidDiaperEvent(now) }
            val hasRecentSolid = events.any { it.isValidSolidEvent(now) }
            // Solids are expected only while feeding is tracked and one of three holds: a recent
            // solid exists, solid_food_started_at is a non-blank string, or the baby is at least 4
            // months old.
            val solidExpected = trackingFeeding && (hasRecentSolid || optStr(baby.raw, "solid_food_started_at")
                ?.isNotBlank() == true || (ageMonths != null && ageMonths >= 4L))
            val missingMilk = trackingFeeding && !hasRecentMilk
            val missingSleep = trackingSleep && !hasRecentSleepSignal
            val missingDiaper = trackingDiaper && !hasRecentDiaperEvent
            val missingSolid = solidExpected && !hasRecentSolid
            val needsFallback = missingMilk || missingSleep || missingDiaper || missingSolid

            val statEvents: List<CloudEvent>
            val openSleep: CloudEvent?
            val isComplete: Boolean
            val olderEventAt: Instant?
            var truncated: Boolean
            // There are three cases. The window is complete and nothing is missing, so it is used
            // as is. The window is complete but a category is missing, so a backfill runs. The
            // window is full, so no backfill runs and the stats are marked incomplete.
            if (!fallbackTruncated && !needsFallback) {
                statEvents = events
                isComplete = true
                olderEventAt = null
                truncated = false
                // The open sleep is the newest sleep row with no string sleep_end.
                openSleep = statEvents
                    .filter { it.type == "sleep" && optStr(it.data, "sleep_end") == null }
                    .maxByOrNull { it.timestamp }
            } else if (!fallbackTruncated) {
                // The backfill range runs from midnight 14 days ago up to windowStart. Non-sleep
                // rows therefore cannot overlap the recent window, but sleep spans crossing
                // windowStart can appear in both.
                val fallback = readFourteenDayBackfill(
                    identity = identity,
                    babyId = babyId,
                    start = date.minusDays(14).atStartOfDay(zone).toInstant(),
                    end = windowStart,
                    now = now,
                    trackingFeeding = trackingFeeding,
                    needMilk = missingMilk,
                    needSleep = missingSleep,
                    needDiaper = missingDiaper,
                    needSolid = missingSolid
                )
                // distinctBy keeps the first copy, which is the recent-window row. The sort
                // restores the newest-first, id-descending order that readStatWindow enforces.
                statEvents = (events + fallback.supplementedEvents)
                    .distinctBy { it.id }
                    .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id })
                truncated = fallback.truncated
                isComplete = !truncated
                olderEventAt = if (truncated) {
                    // When the backfill loaded nothing, the oldest recent-window row serves as the
                    // boundary.
                    fallback.oldestLoadedTimestamp ?: events.lastOrNull()?.timestamp
                } else {
                    null
                }
                if (truncated) {
                    // With truncated data the newest open sleep may not be among the loaded rows,
                    // so it is queried directly.
                    openSleep = readOpenSleep(identity, babyId)
                } else {
                    openSleep = statEvents
                        .filter { it.type == "sleep" && optStr(it.data, "sleep_end") == null }
                        .maxByOrNull { it.timestamp }
                }
            } else {
                statEvents = events
                isComplete = false
                // last() cannot fail here because this branch requires exactly PAGE_SIZE (200)
                // rows.
                olderEventAt = events.last().timestamp
                truncated = true
                openSleep = readOpenSleep(identity, babyId)
            }

            // The baby list is read again after the event reads, so access lost during the read
            // yields Inaccessible. The snapshot uses this later copy of the baby.
            val finalBaby = loadAccessibleBabies(identity).firstOrNull { it.id == babyId }
                ?: return ScopedBabyReadOutcome.Inaccessible
            ensureIdentity(identity)
            // canControlCaregiver is true for owner, admin (including stored "member") and
            // caregiver. It is false for viewer.
            val snapshot = WidgetSnapshotBuilder.build(
                baby = finalBaby,
                recentEvents = statEvents,
                now = now,
                zone = zone,
                privacy = privacy,
                statsTruncated = truncated,
                oldestLoadedEventTimestamp = olderEventAt,
                openSleepEvent = openSleep,
                bounded14d = true,
                isAuthenticated = false,
                isStale = false,
                canControlCaregiver = role == "owner" || role == "admin" || role == "caregiver",
                statsComplete = isComplete
            )
            ScopedBabyReadOutcome.Success(finalBaby, snapshot)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a TransientFailure. Kotlin's
            // CancellationException is this same JVM class.
            throw e
        } catch (e: AuthException) {
            when (e.reason) {
                // SESSION_CHANGED from ensureIdentity falls to the else branch and is treated as
                // transient.
                AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED ->
                    ScopedBabyReadOutcome.AuthRequired
                else -> ScopedBabyReadOutcome.TransientFailure
            }
        } catch (e: CloudException) {
            when (e.failure) {
                CloudFailure.AUTH_REQUIRED -> ScopedBabyReadOutcome.AuthRequired
                // CAPACITY, INVALID_RESPONSE, NETWORK and REJECTED all fall to TransientFailure.
                CloudFailure.FORBIDDEN -> ScopedBabyReadOutcome.Inaccessible
                else -> ScopedBabyReadOutcome.TransientFailure
            }
        } catch (_: Exception) {
            ScopedBabyReadOutcome.TransientFailure
        }
    }

    /**
     * Pages newest-first through the older range using a keyset cursor. It collects the first
     * valid event of each still-missing kind, the first water event, and, while feeding is
     * tracked, every later milk event whose reference time is within 72 hours. It stops once all
     * four needed kinds are found, on a short page, or after 1000 rows (five full pages), which is
     * the only truncated result.
     */
    private suspend fun readFourteenDayBackfill(
        identity: CloudIdentity,
        babyId: String,
        start: Instant,
        end: Instant,
        now: Instant,
        trackingFeeding: Boolean,
        needMilk: Boolean,
        needSleep: Boolean,
        needDiaper: Boolean,
        needSolid: Boolean
    ): FallbackReadResult {
        // A kind that is not needed starts as already found, so it never blocks the early stop.
        var milkFound = !needMilk
        var sleepFound = !needSleep
        var diaperFound = !needDiaper
        var solidFound = !needSolid
        var waterFound = false
        val oldestCutoff = now.minus(Duration.ofHours(72L))
        var oldest: Instant? = null
        var after: CloudEvent? = null
        val supplemented = ArrayList<CloudEvent>()
        var total = 0
        val seenIds = HashSet<String>()
        while (true) {
            val page = readStatWindow(identity, babyId, start, end, PAGE_SIZE, after)
            for (event in page) {
                // An id repeated across pages means the cursor did not advance, and the whole read
                // is rejected.
                if (!seenIds.add(event.id)) {
                    throw CloudException(CloudFailure.INVALID_RESPONSE)
                }
            }
            total += page.size
            // Pages are newest first, so the last row of the latest non-empty page is the oldest
            // loaded.
            page.lastOrNull()?.let { oldest = it.timestamp }
            for (event in page) {
                var includeMatchingEvent = false
                if (event.isValidMilkEvent(now)) {
                    if (!milkFound) {
                        milkFound = true
                        includeMatchingEvent = true
                    } else if (trackingFeeding && milkEventReferenceAt(event) >= oldestCutoff) {
                        includeMatchingEvent = true
                    }
                }
                if (!solidFound && event.isValidSolidEvent(now)) {
                    solidFound = true
                    includeMatchingEvent = true
                }
                if (!waterFound && event.isValidWaterEvent(now)) {
                    waterFound = true
                    includeMatchingEvent = true
                }
                if (!diaperFound && event.isValidDiaperEvent(now)) {
                    diaperFound = true
                    includeMatchingEvent = true
                }
                if (!sleepFound && event.isValidSleepSignal(now)) {
                    sleepFound = true
                    includeMatchingEvent = true
                }
                // An event that satisfies several kinds is added only once.
                if (includeMatchingEvent) supplemented.add(event)
            }
            // Water is not part of this stop condition.
            if (milkFound && sleepFound && diaperFound && solidFound) {
                return FallbackReadResult(supplemented, truncated = false, oldest)
            }
            if (page.size < PAGE_SIZE) return FallbackReadResult(supplemented, truncated = false, oldest)
            if (total >= MAX_FALLBACK_ROWS) return FallbackReadResult(supplemented, truncated = true, oldest)
            // The next page must contain only rows strictly older in (timestamp, id) order than
            // this row.
            after = page.last()
        }
    }

    /**
     * Uses ended_at when it parses. A missing or unparseable ended_at falls back to the start
     * timestamp.
     */
    private fun milkEventReferenceAt(event: CloudEvent): Instant =
        optStr(event.data, "ended_at")?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
            ?: event.timestamp

    /**
     * A valid milk event must be a non-deleted milk feeding with a known record date and a start
     * no later than now. Its ended_at, or its start when ended_at is absent, must lie between the
     * start and now. An ended_at before the start fails the check.
     */
    private fun CloudEvent.isValidMilkEvent(now: Instant): Boolean {
        if (type != "feeding" || deleted || !hasKnownRecordDate() || !isMilkFeeding(data)) return false
        if (timestamp > now) return false
        val endedAt = optStr(data, "ended_at")?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
            ?: timestamp
        return endedAt >= timestamp && endedAt <= now
    }

    private fun CloudEvent.isValidSolidEvent(now: Instant): Boolean {
        if (type != "feeding" || deleted || !hasKnownRecordDate() || feedingKind(data) != "solid") return false
        if (timestamp > now) return false
        val endedAt = optStr(data, "ended_at")?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
            ?: timestamp
        return endedAt >= timestamp && endedAt <= now
    }

    /**
     * Unlike milk and solid events, ended_at is not checked here.
     */
    private fun CloudEvent.isValidWaterEvent(now: Instant): Boolean =
        type == "feeding" && !deleted && hasKnownRecordDate() && feedingKind(data) == "water" &&
            timestamp <= now

    /**
     * Allows up to 5 minutes of clock skew into the future and does not require a known record
     * date.
     */
    private fun CloudEvent.isValidDiaperEvent(now: Instant): Boolean =
        type == "diaper" && !deleted && timestamp <= now.plusSeconds(300)

    /**
     * A sleep that started up to 5 minutes ahead still counts. An open sleep (no string sleep_end)
     * always counts. An ended sleep counts only if sleep_end parses and is not after now.
     */
    private fun CloudEvent.isValidSleepSignal(now: Instant): Boolean {
        if (type != "sleep" || deleted) return false
        if (timestamp > now.plusSeconds(300)) return false
        val sleepEnd = optStr(data, "sleep_end") ?: return true
        return runCatching { parseCloudInstant(sleepEnd) }.getOrNull()?.let { it <= now } == true
    }

    /**
     * Rejects more than 1000 babies as CAPACITY. Any row that fails to decode, and any repeated
     * id, make the whole list INVALID_RESPONSE.
     */
    private suspend fun loadAccessibleBabies(identity: CloudIdentity): List<CloudBaby> {
        val call = HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}")
        val array = callJson(identity, call) as? JsonArray
            ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        if (array.size > MAX_FALLBACK_ROWS) throw CloudException(CloudFailure.CAPACITY)
        val babies = try {
            array.map { CloudBaby.decode(it.jsonObject) }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        if (babies.map { it.id }.distinct().size != babies.size) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return babies
    }

    /**
     * Requests 1001 rows so that more than 1000 members can be detected. The member list is
     * validated before the owner check, so a malformed list fails even for the owner. Otherwise it
     * returns the caller's single mapped role, or FORBIDDEN.
     */
    private suspend fun loadRole(identity: CloudIdentity, baby: CloudBaby): String {
        val call = HttpCall(
            "GET",
            "/rest/v1/baby_members?baby_id=eq.${baby.id}&select=user_id,role&limit=${MAX_FALLBACK_ROWS + 1}"
        )
        val array = callJson(identity, call) as? JsonArray
            ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        if (array.size > MAX_FALLBACK_ROWS) throw CloudException(CloudFailure.CAPACITY)
        val members = try {
            array.map { element ->
                val row = element.jsonObject
                val userId = requireNotNull(optStr(row, "user_id")).let(::canonicalId)
                val storedRole = requireNotNull(optStr(row, "role"))
                // Any other stored role, including "owner", rejects the whole member list.
                require(storedRole in setOf("admin", "caregiver", "viewer", "member"))
                userId to if (storedRole == "member") "admin" else storedRole
            }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        if (members.map { it.first }.distinct().size != members.size) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        if (baby.ownerId == identity.userId) return "owner"
        return members.singleOrNull { it.first == identity.userId }?.second
            ?: throw CloudException(CloudFailure.FORBIDDEN)
    }

    /**
     * Posts one keyset-paginated page request and accepts it only when every row fits the request.
     * Every row must belong to this baby, be undeleted and lie inside the window. The rows must be
     * at most limit in number, unique, strictly newest-first by (timestamp, id), and strictly past
     * the cursor.
     */
    private suspend fun readStatWindow(
        identity: CloudIdentity,
        babyId: String,
        start: Instant,
        end: Instant,
        limit: Int,
        after: CloudEvent? = null
    ): List<CloudEvent> {
        val body = buildJsonObject {
            put("p_baby_id", babyId)
            put("p_start", start.toString())
            put("p_end", end.toString())
            put("p_limit", limit)
            // Without a cursor, both cursor fields are sent as JSON null to request the first
            // page.
            put("p_before_timestamp", after?.timestamp?.toString()?.let(::JsonPrimitive) ?: JsonNull)
            put("p_before_id", after?.id?.let(::JsonPrimitive) ?: JsonNull)
        }.toString()
        val call = HttpCall("POST", "/rest/v1/rpc/get_android_stat_events_v1", body = body)
        val array = callJson(identity, call) as? JsonArray
            ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        val events = try {
            array.map { CloudEvent(it.jsonObject) }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        // Android accepts no out-of-contract row.
        if (events.size > limit || events.map { it.id }.distinct().size != events.size) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        if (events.any { it.babyId != babyId || it.deleted || !inStatWindow(it, start, end) }) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        // compare < 0 under a descending comparator means the earlier row is strictly newer, or
        // equal in time with a larger id.
        val ordered = events.zipWithNext().all { (earlier, later) ->
            compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id }
                .compare(earlier, later) < 0
        }
        // With a cursor, no returned row may sort at or before it.
        if (!ordered || (after != null && events.any {
                compareByDescending<CloudEvent> { event -> event.timestamp }
                    .thenByDescending { event -> event.id }.compare(after, it) >= 0
            })) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return events
    }

    /**
     * Asks for the single newest undeleted sleep whose sleep_data->>sleep_end is null, then
     * re-checks the reply locally. More than one row, or a row that is ended, deleted, of another
     * type or for another baby, is rejected.
     */
    suspend fun readOpenSleep(identity: CloudIdentity, babyId: String): CloudEvent? {
        // Encodes the JSON-path operator characters so the filter key survives in the query
        // string.
        val jsonKey = URLEncoder.encode("sleep_data->>sleep_end", Charsets.UTF_8.name())
        val call = HttpCall(
            "GET",
            "/rest/v1/baby_events?select=*&baby_id=eq.$babyId&deleted_at=is.null&type=eq.sleep" +
                "&$jsonKey=is.null&order=timestamp.desc,id.desc&limit=1"
        )
        val array = callJson(identity, call) as? JsonArray
            ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        val events = try {
            array.map { CloudEvent(it.jsonObject) }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        if (events.size > 1 || events.any {
                it.babyId != babyId || it.deleted || it.type != "sleep" ||
                    optStr(it.data, "sleep_end") != null
            }
        ) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return events.singleOrNull()
    }

    /**
     * Non-sleep rows must start within [start, end). A sleep row must overlap the window instead.
     * With a window starting at midnight, a sleep from 22:00 to 02:00 is kept. Exceptions from
     * parseCloudInstant are not wrapped here.
     */
    private fun inStatWindow(event: CloudEvent, start: Instant, end: Instant): Boolean {
        if (event.type != "sleep") return event.timestamp >= start && event.timestamp < end
        val sleepStart = optStr(event.data, "sleep_start")?.let(::parseCloudInstant) ?: event.timestamp
        val sleepEnd = optStr(event.data, "sleep_end")?.let(::parseCloudInstant)
        return sleepStart < end && (sleepEnd == null || (sleepEnd > sleepStart && sleepEnd > start))
    }

    private fun ensureIdentity(expected: CloudIdentity) {
        // A missing identity becomes AuthRequired. A different identity becomes SESSION_CHANGED,
        // which is reported as transient.
        val current = gateway.identity() ?: throw AuthException(AuthFailure.SIGN_IN_REQUIRED)
        if (current != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
    }

    /**
     * Checks the identity on both sides of the request, so a reply received after a sign-out or
     * account switch is never used.
     */
    private suspend fun callJson(expected: CloudIdentity, call: HttpCall): JsonElement {
        ensureIdentity(expected)
        val reply = gateway.call(call, expected)
        ensureIdentity(expected)
        if (reply.status !in 200..299) {
            throw CloudException(
                when (reply.status) {
                    401 -> CloudFailure.AUTH_REQUIRED
                    403 -> CloudFailure.FORBIDDEN
                    // Rate limiting and server errors become NETWORK. Any other non-2xx status,
                    // such as 404, becomes REJECTED.
                    429, in 500..599 -> CloudFailure.NETWORK
                    else -> CloudFailure.REJECTED
                }
            )
        }
        // Bodies over 4 MiB are rejected.
        if (reply.body.toByteArray(Charsets.UTF_8).size > 4194304) {
            // The limit is measured in UTF-8 bytes, not characters.
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return try {
            Json.parseToJsonElement(reply.body)
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }

    /**
     * Only JSON string values are returned. A number, a JSON null or a missing key gives null, so
     * "sleep_end": null counts as an open sleep.
     */
    private fun optStr(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * oldestLoadedTimestamp is null when no backfill page had rows.
     */
    private data class FallbackReadResult(
        val supplementedEvents: List<CloudEvent>,
        val truncated: Boolean,
        val oldestLoadedTimestamp: Instant?
    )

    /**
     * Keeps the two kinds of lookup apart so that neither one falls back to the other.
     */
    private sealed interface TargetSpec {
        data class ById(val canonicalBabyId: String) : TargetSpec
        data class ByHash(val babyHash: String) : TargetSpec
    }

    companion object {
        private const val PAGE_SIZE = 200
        /**
         * This caps backfill rows, baby count and member count alike.
         */
        private const val MAX_FALLBACK_ROWS = 1000
        private val HASH_REGEX = Regex("[a-f0-9]{64}")

        /**
         * At 10:00 local time, yesterday's midnight is 34 hours back and the 72-hour cutoff is
         * earlier, so the 72-hour cutoff is returned.
         */
        internal fun recentWindowStart(now: Instant, zone: ZoneId): Instant {
            val midnightCutoff = now.atZone(zone).toLocalDate().minusDays(1L)
                .atStartOfDay(zone).toInstant()
            val milkCutoff = now.minus(Duration.ofHours(72L))
            return minOf(midnightCutoff, milkCutoff)
        }
    }
}
