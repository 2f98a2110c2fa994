// Stand-in for the cloud backend's /rest/v1/<table> routes and their row-level security: who sees and
// who may change which rows, and the columns the backend keeps itself (event versions, updated_at,
// updated_by_user_id, the revision and activity logs).
package com.briteto.babylog.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

val MANAGERS = setOf("owner", "admin")
val WRITERS = setOf("owner", "admin", "caregiver")

private val EXPOSED = setOf(
    "babies", "baby_members", "baby_events", "skipped_record_days", "planned_vaccines", "regular_medications",
    "medication_periods", "baby_activity_logs", "baby_event_revisions", "account_deletion_requests",
)
private val PROFILE = setOf(
    "name", "birth_date", "gender", "owner_relationship", "is_preterm", "gestational_age_weeks",
    "gestational_age_days", "due_date", "corrected_age_enabled", "updated_at",
)
private val EVENT_SYSTEM = setOf("version", "updated_at", "updated_by_user_id", "deleted_by_user_id")

class StubTables(private val store: RowStore) {
    /** The caller's role for the baby (a stored legacy "member" counts as admin), or null. */
    fun role(babyId: String?, userId: String): String? {
        val baby = store.first("babies") { it.str("id") == babyId } ?: return null
        if (baby.str("user_id") == userId) return "owner"
        val role = store.first("baby_members") { it.str("baby_id") == babyId && it.str("user_id") == userId }?.str("role")
        return if (role == "member") "admin" else role
    }

    /** An owner manages any member, an admin only caregivers and viewers. */
    fun canManage(role: String?, target: String?) =
        role == "owner" || role == "admin" && target in setOf("caregiver", "viewer")

    fun visible(table: String, row: JsonObject, userId: String): Boolean = when (table) {
        "account_deletion_requests" -> row.str("user_id") == userId
        "babies" -> role(row.str("id"), userId) != null
        "baby_activity_logs" -> role(row.str("baby_id"), userId) in MANAGERS
        else -> role(row.str("baby_id"), userId) != null
    }

    private fun writable(method: String, table: String, row: JsonObject, userId: String): Boolean {
        val role = role(row.str(if (table == "babies") "id" else "baby_id"), userId)
        return when ("$method $table") {
            "PATCH babies", "DELETE babies" -> role == "owner"
            "DELETE baby_members" -> row.str("user_id") == userId || canManage(role, row.str("role"))
            "PATCH baby_events" -> role in MANAGERS || role == "caregiver" && row.str("recorded_by_user_id") == userId
            "DELETE skipped_record_days" -> role in WRITERS
            "POST planned_vaccines", "PATCH planned_vaccines" -> role in MANAGERS
            else -> false
        }
    }

    fun handle(request: Request, table: String, userId: String): Reply {
        if (table !in EXPOSED) throw HttpError.pg(404, "PGRST205", "Could not find the table 'public.$table'")
        val query = Query(request.query)
        val visible = store.rows(table).filter { visible(table, it, userId) }
        val changed: List<JsonObject> = when (request.method) {
            "GET" -> return Reply.json(JsonArray(query.apply(visible).map(query::project)))
            "POST" -> {
                val body = request.json()
                (if (body is JsonArray) body.toList() else listOf(body)).map { row ->
                    if (row !is JsonObject) throw HttpError.pg(400, "PGRST102", "Empty or invalid json")
                    if (!writable("POST", table, row, userId)) {
                        throw HttpError.forbidden("new row violates row-level security policy for table \"$table\"")
                    }
                    row
                }.map { store.insert(table, it) }
            }
            // Rows the caller may see but not change are left alone, as row-level security does.
            "PATCH" -> {
                val patch = request.json() as? JsonObject ?: throw HttpError.pg(400, "PGRST102", "Empty or invalid json")
                val allowed = when (table) {
                    "babies" -> PROFILE
                    "baby_events" -> patch.keys - EVENT_SYSTEM - setOf("id", "baby_id", "created_at", "recorded_by_user_id")
                    else -> patch.keys - setOf("id", "baby_id", "created_at")
                }
                if (!allowed.containsAll(patch.keys)) throw HttpError.forbidden("permission denied for table $table")
                query.apply(visible).filter { writable("PATCH", table, it, userId) }.map { row ->
                    when (table) {
                        "baby_events" -> saveEvent(row, patch, userId)
                        "babies" -> store.update(table, row, mapOf("updated_at" to JsonPrimitive(now())) + patch)
                        else -> store.update(table, row, patch)
                    }
                }
            }
            "DELETE" -> query.apply(visible).filter { writable("DELETE", table, it, userId) }.onEach { row ->
                store.rows(table).remove(row)
                when (table) {
                    // A baby takes every row that belongs to it along.
                    "babies" -> listOf("baby_members", "baby_invites", "baby_events", "skipped_record_days", "planned_vaccines",
                        "regular_medications", "medication_periods", "medication_requests", "baby_activity_logs",
                        "baby_event_revisions").forEach { t -> store.rows(t).removeAll { it.str("baby_id") == row.str("id") } }
                    "baby_members" -> log(row.str("baby_id"), userId, "member_removed", row.str("relationship"), "role", row.str("role"))
                }
            }
            else -> throw HttpError.pg(405, "PGRST117", "Unsupported HTTP method: ${request.method}")
        }
        val created = request.method == "POST"
        return if (request.headers["prefer"].orEmpty().contains("return=representation")) {
            Reply.json(JsonArray(changed.map(query::project)), if (created) 201 else 200)
        } else Reply(if (created) 201 else 204)
    }

    /**
     * Creates ([old] null) or changes an event the way the backend keeps them: the version goes to 1
     * or up by one, updated_at and updated_by_user_id name this change, deleted_by_user_id follows
     * deleted_at, and a revision row records the action.
     */
    fun saveEvent(old: JsonObject?, changes: Map<String, JsonElement>, userId: String): JsonObject {
        val stamp = JsonPrimitive(now())
        val wasDeleted = old?.str("deleted_at") != null
        val deleted = (changes["deleted_at"] ?: old?.get("deleted_at"))?.let { it != JsonNull } ?: false
        val system = mapOf(
            "version" to JsonPrimitive(((old?.get("version") as? JsonPrimitive)?.longOrNull ?: 0) + 1),
            "updated_at" to stamp,
            "updated_by_user_id" to JsonPrimitive(userId),
            "deleted_by_user_id" to if (!deleted) JsonNull else if (wasDeleted) old!!.getValue("deleted_by_user_id") else JsonPrimitive(userId),
        )
        val row = if (old == null) {
            store.insert("baby_events", JsonObject(mapOf("created_at" to stamp) + changes + system))
        } else store.update("baby_events", old, changes + system)
        val action = when {
            old == null -> "created"
            deleted && !wasDeleted -> "deleted"
            wasDeleted && !deleted -> "restore"
            else -> "updated"
        }
        store.insert("baby_event_revisions", buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("baby_id", row.str("baby_id"))
            put("event_id", row.str("id"))
            put("actor_user_id", userId)
            put("action", action)
            put("created_at", stamp)
            put("changed_at", stamp)
        })
        return row
    }

    /** Writes a family activity row; [metadataKey] names the role that the app reads back. */
    fun log(babyId: String?, actor: String, action: String, target: String?, metadataKey: String?, role: String?) {
        store.insert("baby_activity_logs", buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("baby_id", babyId)
            put("actor_user_id", actor)
            put("action", action)
            put("target_summary", target?.takeIf(String::isNotBlank))
            put("metadata", buildJsonObject { if (metadataKey != null) put(metadataKey, role) })
            put("created_at", now())
        })
    }

    companion object {
        /**
         * Instant.toString writes the UTC time with a trailing Z, while PostgreSQL writes a
         * timestamptz in JSON with a numeric offset such as +00:00, so the timestamps this stub
         * stores differ in form from the real backend's even though both keep microseconds.
         */
        fun now(): String = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()
    }
}
