// Stand-in for the cloud backend's database functions (/rest/v1/rpc/<name>) that the app calls: each one
// computes its reply from the rows in the store and changes them as one step.
package com.briteto.babylog.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val SHARED_SETTINGS = setOf("tracking_event_types", "diaper_tracking_scope", "solid_food_started_at", "solid_food_texture_stage")
private val INVITE_COLUMNS = listOf("id", "baby_id", "code", "role", "expires_at")
private const val INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

class StubRpc(private val store: RowStore, private val tables: StubTables) {
    private val random = SecureRandom()

    /**
     * PostgREST's own PGRST202 message also lists the argument names in parentheses after the
     * function name, which this message leaves out.
     */
    fun call(name: String, p: JsonObject, user: String): Reply = when (name) {
        "get_accessible_babies" -> rows(
            store.rows("babies").filter { tables.role(it.str("id"), user) != null }.sortedBy { "${it.str("created_at")} ${it.str("id")}" },
        )
        "get_android_stat_events_v1" -> statEvents(p, user)
        "save_android_baby_events_atomically", "save_baby_events_atomically" -> saveEvents(p, user)
        "restore_baby_event_if_version" -> {
            val old = event(p.uuid("p_event_id"), user)
            writer(old, user)
            if (old.str("deleted_at") == null || old.long("version") != p.long("p_expected_version")) rows(emptyList())
            else {
                tables.saveEvent(old, mapOf("deleted_at" to JsonNull), user)
                clearSkippedDays(old.str("baby_id"), p)
                ids(listOf(old))
            }
        }
        "set_symptom_related_feeding_event" -> {
            val old = event(p.uuid("p_symptom_event_id"), user)
            writer(old, user)
            val mealId = p.str("p_related_feeding_event_id")
            val meal = mealId?.let { event(p.uuid("p_related_feeding_event_id"), user) }
            if (old.str("type") != "symptom" || old.str("deleted_at") != null ||
                meal != null && (meal.str("baby_id") != old.str("baby_id") || meal.str("type") != "feeding" || meal.str("deleted_at") != null)
            ) throw HttpError.pg(400, "22023", "invalid_related_event")
            if (old.long("version") != p.long("p_expected_version")) rows(emptyList())
            else rows(listOf(tables.saveEvent(old, mapOf("related_event_id" to (meal?.getValue("id") ?: JsonNull)), user)))
        }
        "update_baby_shared_settings_v1" -> {
            val baby = baby(p.uuid("p_baby_id"), user, MANAGERS)
            val patch = p["p_patch"] as? JsonObject ?: throw HttpError.pg(400, "22023", "invalid_patch")
            if (!SHARED_SETTINGS.containsAll(patch.keys)) throw HttpError.pg(400, "22023", "invalid_patch")
            if (baby.long("shared_settings_revision") != p.long("p_expected_revision")) {
                throw HttpError.pg(409, "40001", "shared_settings_conflict")
            }
            Reply.json(store.update("babies", baby, patch + mapOf(
                "shared_settings_revision" to JsonPrimitive(baby.long("shared_settings_revision")!! + 1),
                "updated_at" to JsonPrimitive(StubTables.now()),
            )))
        }
        "mutate_medication_history_v1" -> medicationHistory(p["p_request"] as? JsonObject ?: throw HttpError.pg(400, "22023", "MEDICATION_INVALID"), user)
        "create_android_baby_v1" -> {
            val gender = p.str("p_gender")
            val name = p.str("p_name")?.trim()
            if (name.isNullOrEmpty() || gender !in setOf("male", "female", "unknown")) throw HttpError.pg(400, "22023", "invalid_baby")
            val stamp = StubTables.now()
            rows(listOf(store.insert("babies", buildJsonObject {
                put("id", p.uuid("p_id"))
                put("user_id", user)
                put("name", name)
                put("birth_date", p.str("p_birth_date").also { instant(p, "p_birth_date") })
                put("gender", gender)
                put("owner_relationship", p.str("p_owner_relationship"))
                put("is_preterm", false)
                put("corrected_age_enabled", false)
                put("diaper_tracking_scope", "all")
                // The shared settings columns exist from the start, empty until a manager sets them.
                listOf("tracking_event_types", "solid_food_started_at", "solid_food_texture_stage").forEach { put(it, JsonNull) }
                put("shared_settings_revision", 0)
                put("created_at", stamp)
                put("updated_at", stamp)
            })))
        }
        "get_active_baby_invite" -> {
            baby(p.uuid("p_baby_id"), user, MANAGERS)
            rows(activeInvites { it.str("baby_id") == p.uuid("p_baby_id") }.map { invite -> JsonObject(invite.filterKeys(INVITE_COLUMNS::contains)) })
        }
        "create_baby_invite_v2" -> {
            val babyId = p.uuid("p_baby_id")
            baby(babyId, user, MANAGERS)
            val role = p.str("p_role")?.takeIf { it in setOf("caregiver", "viewer") } ?: throw HttpError.pg(400, "22023", "invalid_role")
            // Without Plus a baby has one family member besides its owner.
            if (store.rows("baby_members").any { it.str("baby_id") == babyId }) throw HttpError.forbidden("plus_required")
            val stamp = StubTables.now()
            activeInvites { it.str("baby_id") == babyId }.forEach { store.update("baby_invites", it, mapOf("revoked_at" to JsonPrimitive(stamp))) }
            val invite = store.insert("baby_invites", buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("baby_id", babyId)
                put("code", (1..8).map { INVITE_ALPHABET[random.nextInt(INVITE_ALPHABET.length)] }.joinToString(""))
                put("role", role)
                put("expires_at", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MICROS).toString())
                put("created_by", user)
                put("created_at", stamp)
            })
            tables.log(babyId, user, "invite_created", null, "role", role)
            rows(listOf(JsonObject(invite.filterKeys(INVITE_COLUMNS::contains))))
        }
        "join_baby_with_invite" -> {
            val invite = activeInvites { it.str("code") == p.str("p_invite_code")?.trim()?.uppercase() }.singleOrNull()
                ?: throw HttpError.pg(400, "P0001", "invite_invalid")
            val babyId = invite.str("baby_id")
            val baby = store.first("babies") { it.str("id") == babyId }!!
            if (baby.str("name")?.trim() != p.str("p_baby_name")?.trim()) throw HttpError.pg(400, "P0001", "baby_name_mismatch")
            if (tables.role(babyId, user) != null) throw HttpError.pg(409, "23505", "already_member")
            if (store.rows("baby_members").any { it.str("baby_id") == babyId }) throw HttpError.forbidden("plus_required")
            val relationship = relationship(p)
            store.insert("baby_members", buildJsonObject {
                put("baby_id", babyId)
                put("user_id", user)
                put("role", invite.str("role"))
                put("relationship", relationship)
                put("joined_at", StubTables.now())
            })
            store.update("baby_invites", invite, mapOf("used_by" to JsonPrimitive(user), "used_at" to JsonPrimitive(StubTables.now())))
            tables.log(babyId, user, "member_joined", relationship, "role", invite.str("role"))
            rows(listOf(baby))
        }
        "revoke_baby_invite" -> {
            val invite = store.first("baby_invites") { it.str("id") == p.uuid("p_invite_id") }
                ?.takeIf { tables.role(it.str("baby_id"), user) in MANAGERS } ?: throw HttpError.forbidden()
            if (invite.str("revoked_at") == null) {
                store.update("baby_invites", invite, mapOf("revoked_at" to JsonPrimitive(StubTables.now())))
                tables.log(invite.str("baby_id"), user, "invite_revoked", null, "role", invite.str("role"))
            }
            Reply(204)
        }
        "update_baby_member_role" -> {
            val member = member(p)
            val role = p.str("p_role")
            if (member.str("user_id") == user || role !in setOf("caregiver", "viewer") ||
                !tables.canManage(tables.role(member.str("baby_id"), user), member.str("role").let { if (it == "member") "admin" else it })
            ) throw HttpError.forbidden()
            store.update("baby_members", member, mapOf("role" to JsonPrimitive(role)))
            tables.log(member.str("baby_id"), user, "member_role_updated", member.str("relationship"), "new_role", role)
            Reply(204)
        }
        "update_baby_member_relationship" -> {
            val member = member(p)
            if (member.str("user_id") != user &&
                !tables.canManage(tables.role(member.str("baby_id"), user), member.str("role").let { if (it == "member") "admin" else it })
            ) throw HttpError.forbidden()
            store.update("baby_members", member, mapOf("relationship" to JsonPrimitive(relationship(p))))
            Reply(204)
        }
        "request_account_deletion" -> rows(listOf(
            store.first("account_deletion_requests") { it.str("user_id") == user && it.str("status") in setOf("requested", "processing") }
                ?: store.insert("account_deletion_requests", buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("user_id", user)
                    put("status", "requested")
                    put("requested_at", StubTables.now())
                    put("sla_due_at", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MICROS).toString())
                    put("retry_count", 0)
                    put("request_metadata", p["p_request_metadata"] ?: JsonNull)
                }),
        ))
        "export_android_baby_events_page_v1" -> exportPage(p, user)
        "record_data_exported" -> {
            val babyId = p.uuid("p_baby_id")
            baby(babyId, user, MANAGERS)
            tables.log(babyId, user, "data_exported", null, null, null)
            Reply(204)
        }
        else -> throw HttpError.pg(404, "PGRST202", "Could not find the function public.$name in the schema cache")
    }

    /** Non-deleted events of the baby in the window (a sleep when it overlaps it), newest first, before the keyset. */
    private fun statEvents(p: JsonObject, user: String): Reply {
        val babyId = p.uuid("p_baby_id")
        baby(babyId, user, null)
        val start = instant(p, "p_start")
        val end = instant(p, "p_end")
        val beforeTime = p.str("p_before_timestamp")?.let { instant(p, "p_before_timestamp") }
        val beforeId = p.str("p_before_id")
        val limit = (p["p_limit"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 1000) ?: 200
        return rows(store.rows("baby_events").filter { row ->
            val time = instant(row, "timestamp")
            val sleep = row["sleep_data"] as? JsonObject
            val sleepStart = sleep?.str("sleep_start")?.let { instant(sleep, "sleep_start") } ?: time
            val sleepEnd = sleep?.str("sleep_end")?.let { instant(sleep, "sleep_end") }
            row.str("baby_id") == babyId && row.str("deleted_at") == null &&
                (if (row.str("type") == "sleep") sleepStart < end && (sleepEnd == null || sleepEnd > sleepStart && sleepEnd > start)
                else time >= start && time < end) &&
                (beforeTime == null || time < beforeTime || time == beforeTime && beforeId != null && row.str("id")!! < beforeId)
        }.sortedWith(compareByDescending<JsonObject> { instant(it, "timestamp") }.thenByDescending { it.str("id") }).take(limit))
    }

    /**
     * Inserts the events (expected version null) or updates each one whose version is the expected
     * one; all or none. A version that moved gives an empty array.
     */
    private fun saveEvents(p: JsonObject, user: String): Reply {
        val events = (p["p_events"] as? JsonArray)?.map { it as? JsonObject ?: throw HttpError.pg(400, "22023", "invalid_events") }
            ?.takeIf { it.isNotEmpty() } ?: throw HttpError.pg(400, "22023", "invalid_events")
        val expected = p.long("p_expected_version")
        val olds = events.map { event ->
            val id = event.uuid("id")
            val babyId = event.uuid("baby_id")
            val role = tables.role(babyId, user)
            if (role !in WRITERS) throw HttpError.forbidden()
            val old = store.first("baby_events") { it.str("id") == id }
            if (expected == null) {
                if (old != null) throw HttpError.pg(409, "23505", "duplicate key value violates unique constraint \"baby_events_pkey\"")
            } else {
                if (old == null || old.str("baby_id") != babyId || old.str("deleted_at") != null || old.long("version") != expected) {
                    return rows(emptyList())
                }
                if (role == "caregiver" && old.str("recorded_by_user_id") != user) throw HttpError.forbidden()
            }
            old
        }
        val saved = events.zip(olds).map { (event, old) ->
            val kept = if (old == null) setOf("deleted_at") else setOf("id", "baby_id", "created_at", "recorded_by_user_id", "deleted_at")
            tables.saveEvent(old, event.filterKeys { it !in kept }, user).also { clearSkippedDays(it.str("baby_id"), p) }
        }
        return ids(saved)
    }

    /** create, adjust or end a medication plan, keeping one period per plan version; idempotent on request_id. */
    private fun medicationHistory(request: JsonObject, user: String): Reply {
        val requestId = request.uuid("request_id")
        val babyId = request.uuid("baby_id")
        if (tables.role(babyId, user) !in MANAGERS) throw HttpError.pg(403, "42501", "MEDICATION_FORBIDDEN")
        store.first("medication_requests") { it.str("request_id") == requestId }?.let { done ->
            if (done["request"] != request) throw HttpError.pg(409, "P0001", "MEDICATION_REQUEST_REUSED")
            return Reply.json(buildJsonObject { put("revision", done.long("revision")) })
        }
        val planId = request.uuid("medication_id")
        val effective = instant(request, "effective_from")
        val expected = request.long("expected_revision")
        if (effective > Instant.now()) throw HttpError.pg(400, "P0001", "MEDICATION_RANGE")
        val snapshot = request["snapshot"] as? JsonObject
        val operation = request.str("operation")
        if (operation != "end" && (snapshot == null || listOf("name", "unit", "start_date").any { snapshot.str(it).isNullOrBlank() } ||
                snapshot["frequency"] !is JsonObject)
        ) throw HttpError.pg(400, "22023", "MEDICATION_INVALID")
        val plan = store.first("regular_medications") { it.str("id") == planId }
        val stamp = StubTables.now()
        val revision: Long
        if (operation == "create") {
            if (plan != null) throw HttpError.pg(409, "P0001", "MEDICATION_ALREADY_EXISTS")
            if (expected != 0L) throw HttpError.pg(409, "P0001", "MEDICATION_CONFLICT")
            revision = 1
            store.insert("regular_medications", JsonObject(snapshot!!.filterKeys { it in setOf("name", "amount", "unit", "frequency", "start_date") } + buildJsonObject {
                put("id", planId)
                put("baby_id", babyId)
                put("created_at", stamp)
                put("updated_at", stamp)
                put("history_revision", revision)
            }))
        } else {
            if (operation !in setOf("adjust", "end")) throw HttpError.pg(400, "22023", "MEDICATION_INVALID")
            if (plan == null || plan.str("baby_id") != babyId || plan.str("deleted_at") != null) throw HttpError.pg(409, "P0001", "MEDICATION_NOT_CURRENT")
            if (plan.long("history_revision") != expected) throw HttpError.pg(409, "P0001", "MEDICATION_CONFLICT")
            val current = store.first("medication_periods") { it.str("regular_medication_id") == planId && it.str("is_current") == "true" }
            if (current != null && effective <= instant(current, "effective_from")) throw HttpError.pg(400, "P0001", "MEDICATION_RANGE")
            current?.let { store.update("medication_periods", it, mapOf("effective_to" to JsonPrimitive(effective.toString()), "is_current" to JsonPrimitive(false))) }
            revision = expected!! + 1
            val changes = snapshot?.filterKeys { it in setOf("name", "amount", "unit", "frequency", "start_date") }.orEmpty() +
                mapOf("history_revision" to JsonPrimitive(revision), "updated_at" to JsonPrimitive(stamp)) +
                if (operation == "end") mapOf("deleted_at" to JsonPrimitive(effective.toString())) else emptyMap()
            store.update("regular_medications", plan, changes)
        }
        if (operation != "end") store.insert("medication_periods", buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("baby_id", babyId)
            put("regular_medication_id", planId)
            listOf("name", "amount", "unit", "frequency").forEach { put(it, snapshot!![it] ?: JsonNull) }
            put("effective_from", effective.toString())
            put("schedule_anchor", snapshot!!["start_date"]!!)
            put("boundary_uncertain", false)
            put("is_current", true)
        })
        store.insert("medication_requests", buildJsonObject {
            put("request_id", requestId)
            put("baby_id", babyId)
            put("request", request)
            put("revision", revision)
        })
        return Reply.json(buildJsonObject { put("revision", revision) })
    }

    /** One page of the baby's live events by id, with a digest and count of all of them. */
    private fun exportPage(p: JsonObject, user: String): Reply {
        val babyId = p.uuid("p_baby_id")
        val baby = baby(babyId, user, MANAGERS)
        val live = store.rows("baby_events").filter { it.str("baby_id") == babyId && it.str("deleted_at") == null }.sortedBy { it.str("id") }
        if (live.size > 50_000) throw HttpError.pg(400, "P0001", "export_too_large")
        val fingerprint = MessageDigest.getInstance("MD5").digest((listOf(baby) + live).joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (p.str("p_expected_fingerprint")?.let { it != fingerprint } == true) throw HttpError.pg(409, "P0001", "export_changed")
        val after = p.str("p_after_id")
        val rest = live.filter { after == null || it.str("id")!! > after }
        val page = rest.take((p["p_limit"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 100) ?: 100)
        val more = rest.size > page.size
        return Reply.json(buildJsonObject {
            put("baby", baby)
            put("fingerprint", fingerprint)
            put("event_count", live.size)
            put("events", JsonArray(page))
            put("next_after_id", if (more) page.last().str("id") else null)
            put("has_more", more)
        })
    }

    /** The baby when the caller's role is one of [roles] (any role when null); else 403. */
    private fun baby(id: String, user: String, roles: Set<String>?): JsonObject {
        val role = tables.role(id, user)
        if (role == null || roles != null && role !in roles) throw HttpError.forbidden()
        return store.first("babies") { it.str("id") == id }!!
    }

    /** An event the caller can see; 404 otherwise. */
    private fun event(id: String, user: String): JsonObject =
        store.first("baby_events") { it.str("id") == id && tables.role(it.str("baby_id"), user) != null }
            ?: throw HttpError.pg(404, "P0002", "event_not_found")

    private fun writer(event: JsonObject, user: String) {
        val role = tables.role(event.str("baby_id"), user)
        if (role !in MANAGERS && !(role == "caregiver" && event.str("recorded_by_user_id") == user)) throw HttpError.forbidden()
    }

    private fun member(p: JsonObject): JsonObject =
        store.first("baby_members") { it.str("baby_id") == p.uuid("p_baby_id") && it.str("user_id") == p.uuid("p_user_id") }
            ?: throw HttpError.forbidden()

    private fun relationship(p: JsonObject): String {
        val value = p.str("p_relationship")?.trim().orEmpty()
        if (value.codePointCount(0, value.length) > 24) throw HttpError.pg(400, "22001", "relationship_too_long")
        return value
    }

    private fun activeInvites(test: (JsonObject) -> Boolean) = store.rows("baby_invites").filter {
        test(it) && it.str("revoked_at") == null && it.str("used_by") == null && instant(it, "expires_at") > Instant.now()
    }

    private fun clearSkippedDays(babyId: String?, p: JsonObject) {
        val dates = (p["p_skipped_record_dates"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        dates.forEach { LocalDate.parse(it) }
        store.rows("skipped_record_days").removeAll { it.str("baby_id") == babyId && it.str("date") in dates }
    }

    private fun rows(list: List<JsonElement>) = Reply.json(JsonArray(list))

    private fun ids(list: List<JsonObject>) = rows(list.map { row -> buildJsonObject { put("id", row.str("id")) } })

    /**
     * PostgreSQL's invalid input syntax errors quote the rejected value, while this helper and
     * uuid below put the parameter key in its place.
     */
    private fun instant(row: JsonObject, key: String): Instant = try {
        OffsetDateTime.parse(row.str(key)).toInstant()
    } catch (_: Exception) {
        throw HttpError.pg(400, "22007", "invalid input syntax for type timestamp with time zone: $key")
    }
}

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

private fun JsonObject.uuid(key: String): String = try {
    UUID.fromString(str(key)).toString()
} catch (_: Exception) {
    throw HttpError.pg(400, "22P02", "invalid input syntax for type uuid: $key")
}
