/*
 * Provides a Compose bottom-sheet editor for three kinds of growth record (body measurements,
 * vaccinations and milestones), plus the pure functions that turn its form into a save request.
 * The editor keeps every input as text in one saveable JSON string, rebuilt on each keystroke and
 * reparsed into a map. On save, growthRecordPatch compares that map with the stored data and emits
 * only the changed keys, growthRecordTimestamp checks the chosen date, and growthEditorSaveData
 * picks the payload. The result goes to onSave as a CoreEventDraft. Catalog and discard dialogs
 * write back into the same field state.
 */
package com.briteto.babylog.cloud.records

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.validateGrowthData
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.SaveBar
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keys seeded into the editor's field state from the record data. The editor puts every one of
 * them into the map, so in the editor each "key in fields" check in the patch helpers is true, and
 * a change is decided only by comparing text with the stored value.
 */
private val growthInputKeys = listOf(
    "height_cm", "weight_kg", "head_circumference_cm", "measurement_source",
    "name", "dose_number", "manufacturer", "batch_number", "catalog_vaccine_id",
    "title", "milestone_preset_id", "milestone_category", "milestone_is_custom",
    "date_known",
)

/**
 * If the preset id resolves in the milestone catalog, the catalog's category wins over the
 * requested one. Otherwise the requested category is set, the preset id is blanked and the record
 * is marked custom. For example, an unknown id with category "motor" yields milestone_category
 * "motor", milestone_preset_id "" and milestone_is_custom "true".
 */
fun recategorizeMilestoneFields(fields: Map<String, String>, category: String): Map<String, String> {
    val preset = GrowthMilestoneCatalog.find(fields["milestone_preset_id"])
    return if (preset != null) fields + ("milestone_category" to preset.category)
    else fields + ("milestone_category" to category) +
        ("milestone_preset_id" to "") + ("milestone_is_custom" to "true")
}

/**
 * A missing key reads as an empty string, so absent and blank inputs compare the same against
 * stored text.
 */
internal fun Map<String, String>.enteredValue(key: String) = this[key].orEmpty()

/**
 * Writes a key only when it was entered and its raw text differs from the stored text. The trimmed
 * value is written, and blank input becomes JsonNull, which clears the stored value. Because the
 * comparison is on untrimmed text, a stored "A" with input "A " still writes "A".
 */
private fun JsonObjectBuilder.putText(fields: Map<String, String>, base: JsonObject, key: String) {
    if (key in fields && fields.enteredValue(key) != base.text(key).orEmpty()) {
        put(key, fields.enteredValue(key).trim().takeIf(String::isNotEmpty)?.let(::JsonPrimitive) ?: JsonNull)
    }
}

/**
 * The same change test as putText, but the value is parsed. Failures come from requireNotNull,
 * which throws IllegalArgumentException with a user-facing message that the editor's save handler
 * shows.
 */
private fun JsonObjectBuilder.putNumber(
    fields: Map<String, String>,
    base: JsonObject,
    key: String,
    integer: Boolean = false,
) {
    if (key !in fields || fields.enteredValue(key) == base.text(key).orEmpty()) return
    val raw = fields.enteredValue(key).trim()
    put(
        key,
        when {
            // Clearing a number field sends JsonNull instead of failing validation.
            raw.isEmpty() -> JsonNull
            // The dose must be a positive Int: "2" gives 2, while "0", "1.5" and "abc" are all
            // rejected.
            integer -> JsonPrimitive(requireNotNull(raw.toIntOrNull()?.takeIf { it > 0 }) { "剂次请填写大于0的整数" })
            else -> JsonPrimitive(
                requireNotNull(raw.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }) { "测量值请填写大于0的数字" },
            )
        },
    )
}

/**
 * Builds a sparse patch for one record type. base is the stored data (empty for a new record), and
 * only keys whose entered text differs from base are written. Any other type fails with
 * IllegalStateException from error().
 */
fun growthRecordPatch(type: String, base: JsonObject, fields: Map<String, String>): JsonObject =
    buildJsonObject {
        when (type) {
            "measurement" -> {
                listOf("height_cm", "weight_kg", "head_circumference_cm").forEach { putNumber(fields, base, it) }
                putText(fields, base, "measurement_source")
            }
            "vaccine" -> {
                listOf("name", "manufacturer", "batch_number", "catalog_vaccine_id")
                    .forEach { putText(fields, base, it) }
                // The dose is parsed as a positive integer; the other vaccine keys stay text.
                putNumber(fields, base, "dose_number", integer = true)
                // The entered catalog id is used when present; otherwise the stored one applies,
                // so a patch without that key still knows whether the product came from the
                // catalog.
                val catalogId = if ("catalog_vaccine_id" in fields) {
                    fields.enteredValue("catalog_vaccine_id")
                } else {
                    base.text("catalog_vaccine_id").orEmpty()
                }
                // && binds tighter than ||. The product counts as changed when the catalog id
                // itself changed, or when there is no catalog id and the free-text name changed.
                // In either case the stored product_profile_id is cleared.
                val productSelectionChanged =
                    "catalog_vaccine_id" in fields && catalogId != base.text("catalog_vaccine_id").orEmpty() ||
                        catalogId.isBlank() && "name" in fields &&
                        fields.enteredValue("name") != base.text("name").orEmpty()
                if (productSelectionChanged) put("product_profile_id", JsonNull)
            }
            "milestone" -> {
                listOf("title", "milestone_preset_id", "milestone_category")
                    .forEach { putText(fields, base, it) }
                // When editing a record whose title, preset id and category are all unchanged, no
                // catalog entry is re-derived, so stored values stay untouched. Otherwise the
                // entry is taken from the preset id, falling back to an exact title match.
                val selected = GrowthMilestoneCatalog.find(fields.enteredValue("milestone_preset_id")).let { found ->
                    if (base.isNotEmpty() && listOf("title", "milestone_preset_id", "milestone_category")
                            .none { key -> key in fields && fields.enteredValue(key) != base.text(key).orEmpty() }
                    ) {
                        null
                    } else {
                        found ?: GrowthMilestoneCatalog.exactMatch(fields.enteredValue("title"))
                    }
                }
                // These puts replace the text values written just above, so a resolved catalog
                // entry always dictates the preset id and category.
                selected?.let {
                    put("milestone_preset_id", JsonPrimitive(it.id))
                    put("milestone_category", JsonPrimitive(it.category))
                }
                // A stored flag that is absent or not a boolean reads as false.
                val storedCustom = (base["milestone_is_custom"] as? JsonPrimitive)?.booleanOrNull == true
                // A resolved catalog entry forces custom to false. Otherwise the entered flag
                // counts only when it is exactly "true". With no entered flag, an edit keeps the
                // stored flag and a new record defaults to custom.
                val custom = selected == null && (
                    fields["milestone_is_custom"]?.let { it == "true" } ?: if (base.isNotEmpty()) storedCustom else true
                )
                // An edit writes the flag only when it differs from the stored flag; a new record
                // always writes it.
                if (base.isNotEmpty()) {
                    if (custom != storedCustom) put("milestone_is_custom", JsonPrimitive(custom))
                } else {
                    put("milestone_is_custom", JsonPrimitive(custom))
                }
            }
            else -> error("unsupported_growth_record")
        }
        // Measurements never carry date_known. For other types, the flag is considered on a new
        // record or when the key was entered.
        if (type != "measurement" && (base.isEmpty() || "date_known" in fields)) {
            // Any text other than exactly "false" counts as known, so "", "true" and "no" all give
            // true.
            val dateKnown = fields.enteredValue("date_known") != "false"
            if (base.isNotEmpty()) {
                // A stored flag that is missing or not a boolean reads as known, matching the
                // default above.
                val storedDateKnown = (base["date_known"] as? JsonPrimitive)?.booleanOrNull != false
                if (dateKnown != storedDateKnown) put("date_known", JsonPrimitive(dateKnown))
            } else {
                put("date_known", JsonPrimitive(dateKnown))
            }
        }
    }

/**
 * Resolves the instant to store. An unknown date keeps the original timestamp, or uses the start
 * of today in zone for a new record. A known date must parse as an ISO local date and not be after
 * today, or IllegalArgumentException is thrown.
 */
fun growthRecordTimestamp(
    date: String,
    dateKnown: Boolean,
    original: CloudEvent?,
    now: Instant,
    zone: ZoneId,
): Instant {
    val today = now.atZone(zone).toLocalDate()
    if (!dateKnown) return original?.timestamp
        ?: today.atStartOfDay(zone).toInstant()
    val selected = runCatching { LocalDate.parse(date) }.getOrNull()
        ?: throw IllegalArgumentException("请填写有效日期，如2026-10-26")
    require(selected <= today) { "日期不能晚于今天" }
    // If the original falls on the chosen local day, its exact instant is kept. For example, an
    // original at 14:30 stays 14:30 if the day is unchanged. Choosing another day stores that
    // day's midnight in zone.
    return original?.timestamp?.takeIf { it.atZone(zone).toLocalDate() == selected }
        ?: selected.atStartOfDay(zone).toInstant()
}

/**
 * An edit sends only the changed keys. A new record's patch was diffed against initialData, so
 * prefilled values the user left alone are missing from it; merging restores them into the full
 * payload.
 */
fun growthEditorSaveData(
    original: CloudEvent?,
    initialData: JsonObject?,
    patch: JsonObject,
): JsonObject = if (original != null) patch
else mergeCloudJson(initialData ?: buildJsonObject {}, patch)

@Composable
fun GrowthCloudRecordEditor(
    type: String,
    event: CloudEvent?,
    busy: Boolean,
    babyName: String?,
    canSave: Boolean,
    onDismiss: () -> Unit,
    onSave: (CoreEventDraft, String) -> Unit,
    onDelete: (() -> Unit)?,
    initialData: JsonObject? = null,
    initialTime: Instant? = null,
    initialNotes: String? = null,
    saveAlways: Boolean = false,
    onDirtyChange: (Boolean) -> Unit = {},
    externalDiscardVisible: Boolean = false,
    onDiscard: () -> Unit = {},
    onExternalDiscardDismiss: () -> Unit = {},
    canLeave: (() -> Boolean)? = null,
    subtitle: String? = null,
    choices: List<String> = emptyList(),
) {
    // The record's own data takes precedence over prefill data; both fall back to an empty object,
    // which also marks the patch logic's new-record path.
    val data = event?.data ?: initialData ?: buildJsonObject {}
    // The zone id is saved, so a recreated screen interprets the date in the same zone it was
    // first shown in.
    val zone = ZoneId.of(rememberSaveable { ZoneId.systemDefault().id })
    // This value only seeds the saveable date below, so it need not survive recreation itself.
    val baseTime = remember { event?.timestamp ?: initialTime ?: Instant.now() }
    // The id is kept across recreation, so a new record reports the same draft id on every save
    // attempt.
    val draftId = rememberSaveable { event?.id ?: UUID.randomUUID().toString() }
    // All inputs live in one JSON string because a String can be saved by rememberSaveable, while
    // a map cannot.
    val fieldsState = rememberSaveable {
        mutableStateOf(
            buildJsonObject {
                growthInputKeys.forEach { put(it, JsonPrimitive(data.text(it).orEmpty())) }
            }.toString(),
        )
    }
    val fieldJson = fieldsState.value
    // The map is reparsed only when the string changes. Booleans written by the handlers come back
    // as the text "true" or "false" through content.
    val fields = remember(fieldJson) {
        Json.parseToJsonElement(fieldJson).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }
    val date = rememberSaveable { mutableStateOf(baseTime.atZone(zone).toLocalDate().toString()) }
    val notes = rememberSaveable { mutableStateOf(event?.notes ?: initialNotes.orEmpty()) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmDiscard = rememberSaveable { mutableStateOf(false) }
    val showCatalog = rememberSaveable { mutableStateOf(false) }
    // Captured once from the initial values and joined with NUL, a character unlikely in typed
    // text, so field boundaries cannot blend. dirty compares against it with the same join.
    val snapshot = rememberSaveable {
        listOf(fieldsState.value, date.value, notes.value).joinToString("\u0000")
    }
    val category = when (type) {
        "measurement" -> CareCategory.GROWTH
        "vaccine" -> CareCategory.VACCINE
        else -> CareCategory.MILESTONE
    }
    val typeName = when (type) {
        "measurement" -> "身体测量"
        "vaccine" -> "疫苗接种"
        else -> "里程碑"
    }
    // Measurements always have a known date. For other types, only an entered "false" marks the
    // date unknown.
    val dateKnown = type == "measurement" || (fields["date_known"] ?: "") != "false"
    // Order matters here. The patch is merged onto the data only so the full result can be
    // validated against the old data. Then the date is resolved and the payload chosen. Any
    // IllegalArgumentException along the way, such as a bad number, a bad or future date, or
    // overlong notes, is shown in the error line and onSave is not called.
    val save: () -> Unit = {
        try {
            val now = Instant.now()
            val patch = growthRecordPatch(type, data, fields)
            val cloudData = mergeCloudJson(data, patch)
            validateGrowthData(type, cloudData, event?.data)
            val instant = growthRecordTimestamp(date.value, dateKnown, event, now, zone)
            val payloadData = growthEditorSaveData(event, initialData, patch)
            // Unchanged notes pass through exactly as stored. Changed notes are trimmed, and empty
            // text becomes null.
            val notesChanged = notes.value != event?.notes.orEmpty()
            val draft = CoreEventDraft(
                type = type,
                timestamp = instant,
                data = payloadData,
                notes = if (notesChanged) notes.value.trim().ifEmpty { null } else event?.notes,
            )
            // Length is counted in code points, so an emoji counts as one character. The limit is
            // checked only when notes changed.
            require(!notesChanged || notes.value.codePointCount(0, notes.value.length) <= 120) {
                "备注请控制在120字以内"
            }
            onSave(draft, draftId)
        } catch (e: IllegalArgumentException) {
            error.value = e.message ?: "请检查填写内容"
        }
    }
    val dirty = listOf(fieldsState.value, date.value, notes.value).joinToString("\u0000") != snapshot
    // Reports the dirty state to the caller after every composition.
    SideEffect { onDirtyChange(dirty) }
    RecordSheet(
        title = buildString {
            // The title reads as new or edit plus the type name. A non-blank subtitle takes
            // precedence over the baby name as the suffix.
            append(if (event == null) "记录" else "编辑")
            append(typeName)
            (subtitle ?: babyName)?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
        },
        category = category,
        busy = busy,
        confirmClose = dirty || saveAlways,
        onDismiss = onDismiss,
        onDiscardRequest = { if (canLeave?.invoke() != true) confirmDiscard.value = true },
        error = error.value,
        saveBar = {
            SaveBar(
                if (busy) "保存中…" else "保存记录",
                save,
                enabled = canSave && !busy,
                deleteLabel = if (onDelete != null) "删除记录" else null,
                onDelete = onDelete,
            )
        },
    ) {
        when (type) {
            "measurement" -> {
                // Each input handler copies every current field into a new object and overrides
                // one key. Writing that string back to fieldsState triggers the reparse above.
                GrowthField(fields["height_cm"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("height_cm", JsonPrimitive(it))
                }.toString() }, "身高（厘米）", "record-height", busy, numeric = true)
                GrowthField(fields["weight_kg"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("weight_kg", JsonPrimitive(it))
                }.toString() }, "体重（公斤）", "record-weight", busy, numeric = true)
                GrowthField(fields["head_circumference_cm"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("head_circumference_cm", JsonPrimitive(it))
                }.toString() }, "头围（厘米）", "record-head-circumference", busy, numeric = true)
                GrowthField(fields["measurement_source"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("measurement_source", JsonPrimitive(it))
                }.toString() }, "测量方式", "record-measurement-source", busy, multiline = true)
            }
            "vaccine" -> {
                if (choices.isNotEmpty()) {
                    // A non-empty current name that is not in choices is appended so that the
                    // selected tile stays visible.
                    GrowthChoices(choices = fields["name"].orEmpty().let { if (it.isEmpty() || it in choices) choices else choices + it }
                        .map { it to it },
                        selected = fields["name"] ?: "", onSelect = { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("name", JsonPrimitive(it))
                }.toString() }, category = category, enabled = !busy)
                } else {
                    GrowthField(fields["name"] ?: "", { fieldsState.value = buildJsonObject {
                        fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                        put("name", JsonPrimitive(it))
                    }.toString() }, "疫苗名称", "record-vaccine-name", busy)
                }
                // The catalog link is hidden while busy, so the dialog cannot change fields during
                // a save.
                if (!busy) {
                    Text(
                        "常见疫苗目录",
                        modifier = Modifier.testTag("record-growth-open-catalog")
                            .clickable { showCatalog.value = true },
                        color = BabyLogTheme.colors.tone(category).strong,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                GrowthField(fields["dose_number"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("dose_number", JsonPrimitive(it))
                }.toString() }, "剂次", "record-dose-number", busy, numeric = true)
                GrowthField(fields["manufacturer"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("manufacturer", JsonPrimitive(it))
                }.toString() }, "厂家", "record-vaccine-manufacturer", busy)
                GrowthField(fields["batch_number"] ?: "", { fieldsState.value = buildJsonObject {
                    fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                    put("batch_number", JsonPrimitive(it))
                }.toString() }, "批号", "record-vaccine-batch", busy)
            }
            else -> {
                val preset = GrowthMilestoneCatalog.find(fields["milestone_preset_id"])
                GrowthField(fields["title"] ?: "", { value ->
                    fieldsState.value = buildJsonObject {
                        fields.forEach { (key, item) -> put(key, JsonPrimitive(item)) }
                        put("title", JsonPrimitive(value))
                        // An exact catalog title match links the preset and its category and
                        // clears the custom flag.
                        val exact = GrowthMilestoneCatalog.exactMatch(value)
                        if (exact != null) {
                            put("milestone_preset_id", JsonPrimitive(exact.id))
                            put("milestone_category", JsonPrimitive(exact.category))
                            put("milestone_is_custom", JsonPrimitive(false))
                        } else if (exact?.id != fields["milestone_preset_id"]) {
                            put("milestone_preset_id", JsonPrimitive(""))
                            put("milestone_is_custom", JsonPrimitive(true))
                        }
                    }.toString()
                }, "名称", "record-milestone-title", busy)
                if (!busy) {
                    Text(
                        "常见里程碑目录",
                        modifier = Modifier.testTag("record-growth-open-catalog")
                            .clickable { showCatalog.value = true },
                        color = BabyLogTheme.colors.tone(category).strong,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Shows the resolved preset's category label and, when the preset has ageMonths,
                // the month. Without a preset it shows the custom label.
                Text(
                    preset?.let {
                        val month = it.ageMonths?.let { value -> "对应${value}个月" }
                        listOfNotNull("类别：${GrowthMilestoneCatalog.categoryLabel(it.category)}", month)
                            .joinToString(" · ")
                    } ?: "类别：自定义",
                    modifier = Modifier.padding(vertical = 8.dp).testTag("record-milestone-category"),
                    color = BabyLogTheme.colors.tone(category).strong,
                    style = MaterialTheme.typography.labelMedium,
                )
                if (!busy) {
                    // Offers the first six ordinary catalog titles as tiles. Each selection is
                    // resolved again by exact title, and an unmatched title is stored as custom
                    // with a blank preset id.
                    GrowthChoices(GrowthMilestoneCatalog.ordinary.take(6).map { it.title to it.title }, fields["title"] ?: "", { selected ->
                        fieldsState.value = buildJsonObject {
                            fields.forEach { (key, item) -> put(key, JsonPrimitive(item)) }
                            GrowthMilestoneCatalog.exactMatch(selected)?.let {
                                put("title", JsonPrimitive(it.title))
                                put("milestone_preset_id", JsonPrimitive(it.id))
                                put("milestone_category", JsonPrimitive(it.category))
                            } ?: run {
                                put("title", JsonPrimitive(selected))
                                put("milestone_preset_id", JsonPrimitive(""))
                            }
                            put("milestone_is_custom", JsonPrimitive(GrowthMilestoneCatalog.exactMatch(selected) == null))
                        }.toString()
                    }, category, enabled = true)
                    // Recent choices that have no catalog match are offered as custom tiles, up to
                    // three.
                    val recentCustom = choices.filterNot { GrowthMilestoneCatalog.exactMatch(it) != null }.take(3)
                    if (recentCustom.isNotEmpty()) {
                        GrowthChoices(recentCustom.map { it to it }, fields["title"] ?: "", { selected -> fieldsState.value = buildJsonObject {
                            fields.forEach { (key, item) -> put(key, JsonPrimitive(item)) }
                            put("title", JsonPrimitive(selected))
                            put("milestone_preset_id", JsonPrimitive(""))
                            put("milestone_is_custom", JsonPrimitive(true))
                        }.toString() }, category, enabled = true)
                    }
                }
            }
        }
        if (type != "measurement") {
            // A missing flag displays as "true". Free text is accepted here, and only exactly
            // "false" is read as unknown elsewhere.
            GrowthField(fields["date_known"] ?: "true", { fieldsState.value = buildJsonObject {
                fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                put("date_known", JsonPrimitive(it))
            }.toString() }, "是否已知确切日期（true/false）", "record-date-known", busy)
        }
        GrowthDateField(date.value, { date.value = it }, busy)
        GrowthField(notes.value, { notes.value = it }, "备注", "record-notes", busy, multiline = true)
        error.value?.let {
            Text(it, color = BabyLogTheme.colors.tone(category).strong, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Ids come from the dialog's own catalog search results. A vaccine pick sets the catalog id
    // and name and leaves dose, manufacturer and batch as they were. A milestone pick sets the
    // preset, title and category, and marks the record as not custom.
    if (showCatalog.value) GrowthCatalogDialog(
        type = type,
        onDismiss = { showCatalog.value = false },
        onSelect = { id ->
            fieldsState.value = buildJsonObject {
                fields.forEach { (key, item) -> put(key, JsonPrimitive(item)) }
                if (type == "vaccine") {
                    requireNotNull(GrowthVaccineCatalog.find(id)).let { preset ->
                        put("catalog_vaccine_id", JsonPrimitive(preset.id))
                        put("name", JsonPrimitive(preset.name))
                    }
                } else {
                    requireNotNull(GrowthMilestoneCatalog.find(id)).let { preset ->
                        put("milestone_preset_id", JsonPrimitive(preset.id))
                        put("title", JsonPrimitive(preset.title))
                        put("milestone_category", JsonPrimitive(preset.category))
                        put("milestone_is_custom", JsonPrimitive("false"))
                    }
                }
            }.toString()
            showCatalog.value = false
            error.value = null
        },
    )
    // One dialog serves both the sheet's own discard request and a caller-driven one. Closing it
    // resets the local flag and notifies the caller only for the external case.
    if (confirmDiscard.value || externalDiscardVisible) {
        val closeDiscard = {
            confirmDiscard.value = false
            if (externalDiscardVisible) onExternalDiscardDismiss()
        }
        AlertDialog(
            onDismissRequest = closeDiscard,
            confirmButton = {
                TextButton({
                    confirmDiscard.value = false
                    // Confirming an external discard goes to onDiscard; a local one simply
                    // dismisses the sheet.
                    if (externalDiscardVisible) onDiscard() else onDismiss()
                }) { Text("放弃修改") }
            },
            dismissButton = { TextButton(onClick = closeDiscard) { Text("继续编辑") } },
            title = { Text("放弃未保存修改？") },
            text = { Text("返回后，当前编辑内容不会保存。") },
        )
    }
}

@Composable
private fun GrowthCatalogDialog(
    type: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The query survives recreation, and the entries are searched again on every recomposition.
    var query by rememberSaveable { mutableStateOf("") }
    // Each entry is an id, a display title and a detail. Vaccines have an empty detail; milestones
    // use their category label.
    val entries = if (type == "vaccine") {
        GrowthVaccineCatalog.search(query).map { Triple(it.id, it.name, "") }
    } else {
        GrowthMilestoneCatalog.search(query).map {
            Triple(it.id, it.title, GrowthMilestoneCatalog.categoryLabel(it.category).orEmpty())
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text(if (type == "vaccine") "疫苗目录" else "里程碑目录") },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth().testTag("record-growth-catalog-search"),
                    label = { Text("搜索目录") },
                    singleLine = true,
                )
                // The empty-result hint is shown above an empty list rather than in place of it.
                if (entries.isEmpty()) Text("没有匹配项，可以返回后自行填写。", Modifier.padding(vertical = 16.dp))
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Items are keyed by catalog id, so the ids must be distinct within the
                    // results, as LazyColumn requires. Empty details are dropped from the label,
                    // so no separator is left dangling.
                    items(entries, key = { it.first }) { (id, title, detail) ->
                        Text(
                            listOf(title, detail).filterNot(String::isEmpty).joinToString(" · "),
                            Modifier.fillMaxWidth().testTag("record-growth-catalog-$id")
                                .clickable { onSelect(id) }.padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
    )
}

@Composable
internal fun GrowthChoices(
    choices: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    category: CareCategory,
    enabled: Boolean,
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Lays the choices out in rows of at most three; seven choices give rows of 3, 3 and 1.
    choices.chunked(3).forEach { row ->
        ChoiceTiles(row, selected, onSelect, category, enabled = enabled)
    }
}

@Composable
internal fun GrowthDateField(value: String, onValueChange: (String) -> Unit, busy: Boolean) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    GrowthField(value, onValueChange, "日期（年-月-日）", "record-date", busy)
    // An unparsable typed date opens the picker on today. The picker's months are zero-based,
    // hence the -1 and +1. maxDate blocks future picks in the picker only, while typed dates are
    // checked by growthRecordTimestamp.
    TextButton(onClick = {
        val parsed = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
        DatePickerDialog(
            context,
            { _, year, month, day -> onValueChange(LocalDate.of(year, month + 1, day).toString()) },
            parsed.year, parsed.monthValue - 1, parsed.dayOfMonth,
        ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
    }, Modifier.testTag("record-date-picker"), enabled = !busy) { Text("选择日期") }
    }
}

/**
 * A numeric field gets the decimal keyboard. A multiline field grows to four lines; any other
 * field stays on one line.
 */
@Composable
internal fun GrowthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    busy: Boolean,
    numeric: Boolean = false,
    multiline: Boolean = false,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.fillMaxWidth().testTag(testTag),
    enabled = !busy,
    label = { Text(label) },
    keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
    singleLine = !multiline,
    maxLines = if (multiline) 4 else 1,
)
