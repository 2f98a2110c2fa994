// Stand-in for the cloud backend's database and its PostgREST query language: one in-memory row store
// for every table, and the parser of the filters, `or`/`and` groups, `select`, `order` and `limit` that
// the app puts in its /rest/v1 paths.
package com.briteto.babylog.stubs

import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** The columns of each table: an inserted row gets JSON null for each one it leaves out. */
private val COLUMNS = mapOf(
    "babies" to "id user_id name birth_date gender owner_relationship is_preterm gestational_age_weeks " +
        "gestational_age_days due_date corrected_age_enabled tracking_event_types diaper_tracking_scope " +
        "solid_food_started_at solid_food_texture_stage shared_settings_revision created_at updated_at",
    "baby_members" to "baby_id user_id role relationship joined_at",
    "baby_invites" to "id baby_id code role expires_at created_by created_at revoked_at used_by used_at",
    "baby_events" to "id baby_id type timestamp created_at updated_at version deleted_at deleted_by_user_id " +
        "recorded_by_user_id updated_by_user_id raw_text source notes related_event_id record_group_id " +
        "feeding_data sleep_data diaper_data medication_data measurement_data vaccine_data milestone_data " +
        "temperature_data symptom_data custom_data",
    "skipped_record_days" to "baby_id date",
    "planned_vaccines" to "id baby_id name dose_number plan_type planned_date window_end_date notes " +
        "catalog_vaccine_id catalog_dose_id product_profile_id source created_at updated_at deleted_at",
    "regular_medications" to "id baby_id name amount unit frequency start_date created_at updated_at deleted_at " +
        "history_revision",
    "medication_periods" to "id baby_id regular_medication_id name amount unit frequency effective_from " +
        "effective_to schedule_anchor boundary_uncertain is_current",
    "medication_requests" to "request_id baby_id request revision",
    "baby_activity_logs" to "id baby_id actor_user_id action target_summary metadata created_at",
    "baby_event_revisions" to "id baby_id event_id actor_user_id action summary created_at changed_at",
    "account_deletion_requests" to "id user_id status requested_at sla_due_at completed_at retry_count " +
        "request_metadata",
).mapValues { it.value.split(' ') }

private val KEYS = mapOf(
    "baby_members" to listOf("baby_id", "user_id"),
    "skipped_record_days" to listOf("baby_id", "date"),
    "medication_requests" to listOf("request_id"),
)

class RowStore {
    private val tables = COLUMNS.keys.associateWith { mutableListOf<JsonObject>() }

    fun rows(table: String): MutableList<JsonObject> =
        tables[table] ?: throw HttpError.pg(404, "PGRST205", "Could not find the table 'public.$table'")

    fun first(table: String, test: (JsonObject) -> Boolean): JsonObject? = rows(table).firstOrNull(test)

    /** Adds the row with the columns it leaves out as null; a key already stored gives 409. */
    fun insert(table: String, row: JsonObject): JsonObject {
        val key = KEYS[table] ?: listOf("id")
        if (rows(table).any { old -> key.all { old[it] == row[it] } }) {
            throw HttpError.pg(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
        }
        val full = JsonObject(COLUMNS.getValue(table).associateWith { JsonNull as JsonElement } + row)
        rows(table) += full
        return full
    }

    /** Replaces [old] by [old] with [changes] over it. */
    fun update(table: String, old: JsonObject, changes: Map<String, JsonElement>): JsonObject {
        val list = rows(table)
        val updated = JsonObject(old + changes)
        list[list.indexOfFirst { it === old }] = updated
        return updated
    }
}

/** One PostgREST request's query string: filters, select, order and limit. */
class Query(rawQuery: String?) {
    private val filters = mutableListOf<(JsonObject) -> Boolean>()
    private var select: List<String>? = null
    private val order = mutableListOf<Triple<String, Boolean, Boolean>>()
    private var limit: Int? = null

    init {
        rawQuery.orEmpty().split('&').filter(String::isNotEmpty).forEach { pair ->
            val key = decode(pair.substringBefore('='))
            val value = decode(pair.substringAfter('=', ""))
            // A negated group key such as not.or takes the column branch below and ends in a 400
            // parse error here, while PostgREST accepts it and negates the whole group.
            when (key) {
                "select" -> select = value.split(',').map(String::trim).takeUnless { it == listOf("*") }
                "order" -> value.split(',').forEach { term ->
                    val parts = term.split('.')
                    val desc = parts.getOrNull(1) == "desc"
                    order += Triple(parts[0], desc, parts.getOrNull(2)?.let { it == "nullsfirst" } ?: desc)
                }
                "limit" -> limit = value.toIntOrNull() ?: throw HttpError.pg(400, "PGRST102", "invalid limit")
                "or", "and" -> filters += group(key, value)
                else -> filters += condition(key, value)
            }
        }
    }

    fun matches(row: JsonObject): Boolean = filters.all { it(row) }

    /** The rows that match, in the requested order, up to the limit. */
    fun apply(rows: List<JsonObject>): List<JsonObject> =
        rows.filter(::matches).sortedWith(::compareRows).let { list -> limit?.let(list::take) ?: list }

    /**
     * A selected JSON path keeps the whole path, such as sleep_data->>sleep_end, as its key in
     * this stub, while PostgREST names the field after the last step (sleep_end).
     */
    fun project(row: JsonObject): JsonObject =
        select?.let { columns -> buildJsonObject { columns.forEach { put(it, value(row, it) ?: JsonNull) } } } ?: row

    private fun compareRows(a: JsonObject, b: JsonObject): Int {
        for ((column, desc, nullsFirst) in order) {
            val x = value(a, column).takeUnless { it == JsonNull }
            val y = value(b, column).takeUnless { it == JsonNull }
            if (x == null || y == null) {
                if (x == null && y == null) continue
                return if ((x == null) == nullsFirst) -1 else 1
            }
            val result = compareValues(x, text(y))
            if (result != 0) return if (desc) -result else result
        }
        return 0
    }

    private fun group(kind: String, body: String): (JsonObject) -> Boolean {
        val parts = splitTopLevel(body.removeSurrounding("(", ")")).map { part ->
            val nested = Regex("^(and|or)(\\(.*\\))$").matchEntire(part)
            if (nested != null) group(nested.groupValues[1], nested.groupValues[2])
            else condition(part.substringBefore('.'), part.substringAfter('.'))
        }
        return if (kind == "or") { row -> parts.any { it(row) } } else { row -> parts.all { it(row) } }
    }

    private fun condition(column: String, expression: String): (JsonObject) -> Boolean {
        val negate = expression.startsWith("not.")
        val operation = expression.removePrefix("not.")
        val operator = operation.substringBefore('.')
        val operand = operation.substringAfter('.', "")
        val test: (JsonElement) -> Boolean = when (operator) {
            "eq" -> { v -> compareValues(v, operand) == 0 }
            "neq" -> { v -> compareValues(v, operand) != 0 }
            "gt" -> { v -> compareValues(v, operand) > 0 }
            "gte" -> { v -> compareValues(v, operand) >= 0 }
            "lt" -> { v -> compareValues(v, operand) < 0 }
            "lte" -> { v -> compareValues(v, operand) <= 0 }
            "in" -> {
                val options = splitTopLevel(operand.removeSurrounding("(", ")")).map { it.removeSurrounding("\"") }
                ({ v -> options.any { compareValues(v, it) == 0 } })
            }
            "is" -> return { row ->
                val v = value(row, column) ?: JsonNull
                val result = when (operand) {
                    "null" -> v == JsonNull
                    "true", "false" -> (v as? JsonPrimitive)?.contentOrNull == operand
                    else -> throw HttpError.pg(400, "PGRST100", "failed to parse filter (is.$operand)")
                }
                result != negate
            }
            else -> throw HttpError.pg(400, "PGRST100", "failed to parse filter ($expression)")
        }
        // As in SQL, a comparison with a null column is never true, negated or not.
        return { row -> value(row, column)?.takeUnless { it == JsonNull }?.let { test(it) != negate } ?: false }
    }

    companion object {
        private val timestampStart = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T")

        private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)

        /** A column, or a JSON path such as `sleep_data->>sleep_end`. */
        fun value(row: JsonObject, path: String): JsonElement? {
            val steps = path.split("->")
            // ->> is handled here exactly like ->, so a number or object stays JSON, while in
            // PostgREST ->> yields the value as text.
            return steps.drop(1).fold(row[steps[0]]) { element, step -> (element as? JsonObject)?.get(step.removePrefix(">")) }
        }

        fun text(element: JsonElement): String = (element as? JsonPrimitive)?.content ?: element.toString()

        fun instant(value: String): Instant? =
            if (timestampStart.containsMatchIn(value)) runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull() else null

        /** Numbers compare as numbers, timestamps as instants, everything else as text. */
        fun compareValues(element: JsonElement, operand: String): Int {
            val content = text(element)
            if (element is JsonPrimitive && !element.isString) {
                val number = content.toBigDecimalOrNull()
                val other = operand.toBigDecimalOrNull()
                if (number != null && other != null) return number.compareTo(other)
            }
            val x = instant(content)
            val y = instant(operand)
            return if (x != null && y != null) x.compareTo(y) else content.compareTo(operand)
        }

        /** Splits on the commas outside parentheses and quotes. */
        fun splitTopLevel(value: String): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var quoted = false
            var start = 0
            value.forEachIndexed { i, c ->
                when {
                    c == '"' -> quoted = !quoted
                    quoted -> Unit
                    c == '(' -> depth++
                    c == ')' -> depth--
                    c == ',' && depth == 0 -> { parts += value.substring(start, i); start = i + 1 }
                }
            }
            if (value.isNotEmpty()) parts += value.substring(start)
            return parts
        }
    }
}
