/*
 * Loads a baby's stats for a 1-, 7- or 14-day window from the cloud backend, and can also load the
 * window of the same length just before it for comparison. Each load confirms the signed-in
 * identity and reads the accessible-baby list. It then pages through the events, reads the
 * skipped-day markers and re-reads the baby list to detect changes, and passes everything to
 * BasicStatsCalculator. Every request goes through json, which re-checks the identity around the
 * network call and turns HTTP statuses into CloudFailure values.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StatsRepository(private val gateway: CloudGateway) {
    /**
     * Only auth and permission failures of the previous window propagate; any other failure there
     * leaves previous null and sets comparisonUnavailable, while the current window still loads.
     */
    suspend fun loadWithComparison(
        babyId: String,
        days: Int,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Instant = Instant.now(),
    ): BasicStats {
        val actor = gateway.identity() ?: throw CloudException(CloudFailure.AUTH_REQUIRED)
        val current = load(babyId, days, zone, now)
        // Ends at the last nanosecond of the day before the current window, e.g. now on 10 Jun
        // with days 7 gives 3 Jun 23:59:59.999999999, so the previous load covers 28 May to 3 Jun.
        val previousEnd = now.atZone(zone).toLocalDate().minusDays(days.toLong())
            .plusDays(1).atStartOfDay(zone).toInstant().minusNanos(1)
        val previous = try {
            load(babyId, days, zone, previousEnd)
        } catch (error: CloudException) {
            if (error.failure in setOf(CloudFailure.AUTH_REQUIRED, CloudFailure.FORBIDDEN)) throw error
            null
        } catch (error: IllegalArgumentException) {
            null
        }
        // Rejects the result if the identity changed at any point across both loads.
        check(actor)
        val comparison = previous?.let { previousStats ->
            val events = (previousStats.sourceEvents + current.sourceEvents)
                .groupBy { it.id }.map { event -> event.value.maxBy { it.version } }
            val expectedDates = previousStats.days.map { it.date }
            // Recomputes the previous window's expanded stats from the merged events, with the
            // current window's birth date and now as the reference time.
            val expanded = expandedStats(events, expectedDates, now, zone, current.babyBirthDate)
            val withEvents = previousStats.copy(asOf = now, expanded = expanded, sourceEvents = events)
            val coverage = listOf("feeding", "sleep", "diaper").associateWith { metric ->
                StatsCoverageCalculator.calculate(withEvents, metric)
            }
            withEvents.copy(coverages = coverage)
        }
        return current.copy(previous = comparison, comparisonUnavailable = comparison == null)
    }

    /**
     * Throws CloudException for auth, permission, conflict, capacity and malformed-response
     * failures, and IllegalArgumentException for an unsupported days value.
     */
    suspend fun load(
        babyId: String,
        days: Int,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Instant = Instant.now(),
    ): BasicStats {
        require(days in setOf(1, 7, 14))
        val baby = babyId.canonicalId()
        val actor = gateway.identity() ?: throw CloudException(CloudFailure.AUTH_REQUIRED)
        val accessible = accessible(actor)
        // accessible already guarantees unique ids, so null here means the baby is not visible to
        // this identity.
        val visible = accessible.singleOrNull { it.id == baby } ?: throw CloudException(CloudFailure.FORBIDDEN)
        val birthDate = try {
            parseCloudBirthDate(visible.birthDate, zone)
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        val currentLocalDate = now.atZone(zone).toLocalDate()
        val requested = currentLocalDate.minusDays((days - 1).toLong())
        // Clamps the window to the birth date, e.g. born 8 Jun, now 10 Jun, days 7: requested is 4
        // Jun but start becomes 8 Jun.
        val start = if (birthDate > requested) birthDate else requested
        // Events are fetched from one hour before local midnight of the first day.
        val extendedStart = start.atStartOfDay(zone).toInstant().minusSeconds(3_600)
        val end = now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()
        val movedSafeEnd = now.plusSeconds(301)
        // Uses the later of next local midnight and now plus 301 seconds, e.g. at 23:58 the query
        // runs to 00:03:01 rather than midnight.
        val movedAgainSafeEnd = if (end > movedSafeEnd) end else movedSafeEnd
        val events = mutableMapOf<String, CloudEvent>()
        read(actor, baby, extendedStart, movedAgainSafeEnd, events)
        val latestDate = now.atZone(zone).toLocalDate()
        val markerCall = HttpCall(
            "GET",
            "/rest/v1/skipped_record_days?select=baby_id,date&baby_id=eq.$baby&date=gte.$start&date=lte.$latestDate&order=date.asc&limit=200",
        )
        val markerResponse = json(actor, markerCall)
        val markerArray = markerResponse as? JsonArray ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        // The query allows 200 rows, but more than 14 markers cannot fit the longest supported
        // window and is treated as a bad response.
        if (markerArray.size > 14) throw CloudException(CloudFailure.INVALID_RESPONSE)
        val confirmedNoRecordDates = try {
            markerArray.map { marker ->
                val object_ = marker.jsonObject
                // Every marker must belong to this baby and fall between the clamped start and
                // today.
                require(requireNotNull(object_.text("baby_id")).canonicalId() == baby)
                val date = LocalDate.parse(object_.text("date")!!)
                require(date in start..latestDate)
                date
            }.toSet()
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        // Duplicate dates shrink the set, so a size mismatch rejects repeated markers.
        if (confirmedNoRecordDates.size != markerArray.size) throw CloudException(CloudFailure.INVALID_RESPONSE)
        val accessibleAfter = accessible(actor)
        val visibleAfter = accessibleAfter.singleOrNull { it.id == baby } ?: throw CloudException(CloudFailure.FORBIDDEN)
        // The baby row is fetched again and compared in full, so an edit made during the load
        // raises CONFLICT instead of mixing old and new settings.
        if (visibleAfter.raw != visible.raw) throw CloudException(CloudFailure.CONFLICT)
        check(actor)
        return BasicStatsCalculator.calculate(
            babyId = baby,
            events = events.values.toList(),
            periodDays = days,
            now = now,
            zone = zone,
            birthDate = birthDate,
            skippedDays = confirmedNoRecordDates,
            poopOnly = visible.raw.text("diaper_tracking_scope") == "poop_only",
        )
    }

    /**
     * Any decode failure, more than 1,000 rows or a repeated id turns into INVALID_RESPONSE.
     */
    private suspend fun accessible(actor: CloudIdentity): List<CloudBaby> {
        val response = json(actor, HttpCall("POST", "/rest/v1/rpc/get_accessible_babies", body = "{}"))
        val array = response as? JsonArray ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
        return try {
            require(array.size <= 1_000)
            array.map { CloudBaby.decode(it.jsonObject) }.also {
                require(it.map(CloudBaby::id).distinct().size == it.size)
            }
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }

    private suspend fun read(
        actor: CloudIdentity,
        baby: String,
        start: Instant,
        end: Instant,
        rows: MutableMap<String, CloudEvent>,
    ) {
        // Pages come newest first; the last row of a full page is the cursor for the next one.
        var cursor: CloudEvent? = null
        // Rows must be strictly descending by timestamp, then by id, which lets the cursor pair
        // resume exactly after the last row seen.
        val order = compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id }
        while (true) {
            val previous = cursor
            val body = buildJsonObject {
                put("p_baby_id", baby)
                put("p_start", start.toString())
                put("p_end", end.toString())
                put("p_limit", 200)
                // Both cursor fields are null on the first request.
                put("p_before_timestamp", previous?.timestamp?.toString()?.let(::JsonPrimitive) ?: JsonNull)
                put("p_before_id", previous?.id?.let(::JsonPrimitive) ?: JsonNull)
            }.toString()
            val response = json(actor, HttpCall("POST", "/rest/v1/rpc/get_android_stat_events_v1", body = body))
            val array = response as? JsonArray ?: throw CloudException(CloudFailure.INVALID_RESPONSE)
            val page = try {
                array.map { CloudEvent(it.jsonObject) }
            } catch (_: Exception) {
                throw CloudException(CloudFailure.INVALID_RESPONSE)
            }
            val invalid = try {
                page.any { it.babyId != baby || it.deleted || !inWindow(it, start, end) }
            } catch (_: Exception) {
                throw CloudException(CloudFailure.INVALID_RESPONSE)
            }
            // Rejects oversized pages, rows outside the baby or window, duplicate ids, rows out of
            // order, and any row not strictly after the cursor.
            if (page.size > 200 || invalid || page.map { it.id }.distinct().size != page.size ||
                page.zipWithNext().any { order.compare(it.first, it.second) >= 0 } ||
                (previous != null && page.any { order.compare(previous, it) >= 0 })
            ) {
                throw CloudException(CloudFailure.INVALID_RESPONSE)
            }
            // Caps the total across all pages at 1,000 events, with CAPACITY rather than a
            // malformed-response failure.
            if (rows.size + page.size > 1_000) throw CloudException(CloudFailure.CAPACITY)
            page.forEach { event ->
                if (event.id in rows) throw CloudException(CloudFailure.INVALID_RESPONSE)
                rows[event.id] = event
            }
            // A page shorter than 200 rows is the last one.
            if (page.size < 200) return
            cursor = page.last()
        }
    }

    private fun inWindow(event: CloudEvent, start: Instant, end: Instant): Boolean {
        // Non-sleep events count by timestamp in the half-open range [start, end).
        if (event.type != "sleep") return event.timestamp >= start && event.timestamp < end
        val sleepStart = event.data.text("sleep_start")?.let(::parseCloudInstant) ?: event.timestamp
        val sleepEnd = event.data.text("sleep_end")?.let(::parseCloudInstant)
        // A sleep counts if it overlaps the window: it starts before end and either has no end yet
        // or ends after both its own start and the window start.
        return sleepStart < end && (sleepEnd == null || sleepEnd > sleepStart && sleepEnd > start)
    }

    private fun check(actor: CloudIdentity) {
        // Any change of identity, including sign-out, is reported as AUTH_REQUIRED.
        if (gateway.identity() != actor) throw CloudException(CloudFailure.AUTH_REQUIRED)
    }

    private suspend fun json(actor: CloudIdentity, call: HttpCall): JsonElement {
        // Identity is checked before and after the call, so a response that arrives after an
        // account switch is discarded.
        check(actor)
        val response = gateway.call(call, actor)
        check(actor)
        val failure = when {
            response.status in 200..299 -> null
            response.status == 401 -> CloudFailure.AUTH_REQUIRED
            response.status == 403 -> CloudFailure.FORBIDDEN
            // Rate limiting and server errors map to NETWORK; every other non-2xx status maps to
            // REJECTED.
            response.status == 429 || response.status in 500..599 -> CloudFailure.NETWORK
            else -> CloudFailure.REJECTED
        }
        failure?.let { throw CloudException(it) }
        // Bodies over 4 MiB, measured as UTF-8 bytes, are rejected before parsing.
        if (response.body.toByteArray().size > 4 * 1024 * 1024) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
        return try {
            Json.parseToJsonElement(response.body)
        } catch (_: Exception) {
            throw CloudException(CloudFailure.INVALID_RESPONSE)
        }
    }
}
