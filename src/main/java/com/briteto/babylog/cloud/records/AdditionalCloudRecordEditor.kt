/*
 * Provides a Compose dialog for creating or editing water, solid-food and medication records, and
 * turns its form fields into a JSON patch. additionalRecordPatch compares each field with the base
 * JSON and writes only the keys that changed, using JsonNull to clear blanks. The composable keeps
 * every field in saveable state. On save it merges the patch with the meal-detail options and
 * passes a CoreEventDraft and the event id to onSave. Dirtiness compares a joined snapshot of the
 * fields with the one taken at first composition, and a confirm dialog guards closing.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.food.recentFoodMeals
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.WaterAmountPreset
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.solidMealHasKnownDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.ui.medicationUnitLabel
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.SaveBar
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Feeding events whose feeding kind is "water" or "solid" return that kind, so they open the
 * matching editor. Any other feeding kind returns "feeding", and non-feeding events return their
 * own type.
 */
fun CloudEvent.editorKind(): String {
    return if (type == "feeding" && feedingKind(data) in setOf("water", "solid"))
        feedingKind(data) else type
}

/**
 * Writes the key only when the typed text differs from the base text, so an untouched field leaves
 * the key out of the patch. Blank text becomes JsonNull. Other text must parse to a finite number
 * above zero: "120" writes 120.0, while "0" or "abc" throws. The comparison is on the raw text, so
 * " 120" against a stored "120" counts as a change.
 */
private fun JsonObjectBuilder.setNumberField(amount: String, base: JsonObject, key: String) {
    val old = text(base, key).orEmpty()
    if (amount == old) return
    val number = amount.trim().takeIf { it.isNotEmpty() }?.let {
        it.toDoubleOrNull()?.takeIf { number -> number.isFinite() && number > 0 }
            ?: throw IllegalArgumentException("用量请填写大于0的数字")
    }
    // The exception message thrown above reaches the user through saveStage's catch block.
    put(key, number?.let(::JsonPrimitive) ?: JsonNull)
}

/**
 * Uses the same change test as setNumberField but stores trimmed text, so a whitespace-only value
 * is written as JsonNull.
 */
private fun JsonObjectBuilder.setTextField(base: JsonObject, key: String, value: String) {
    val old = text(base, key).orEmpty()
    if (value != old) put(key, value.trim().takeIf { it.isNotEmpty() }?.let(::JsonPrimitive) ?: JsonNull)
}

/**
 * Returns only the keys that differ from base for one kind, and saveStage merges them over the
 * stored data. An empty base marks a new record and adds its defaults. Any kind other than water,
 * medication or solid throws.
 */
fun additionalRecordPatch(
    kind: String,
    base: JsonObject,
    amount: String,
    description: String,
    name: String,
    unit: String,
    foods: List<JsonObject>,
    waterPresetSelection: String? = null,
): JsonObject = buildJsonObject {
    // New water and solid records need these markers so that editorKind reopens them in this
    // editor.
    if (base.isEmpty() && kind in setOf("water", "solid")) {
        put("feed_type", kind)
        put("feeding_kind", kind)
        put("date_known", true)
    }
    when (kind) {
        "water" -> {
            setNumberField(amount, base, "water_ml")
            // A non-null selection means a chip was tapped in this session. Null means the chips
            // were untouched, and the free description is used instead.
            if (waterPresetSelection != null) {
                // An empty selection clears the preset.
                val selected = waterPresetSelection.takeIf { it.isNotEmpty() }?.let {
                    // A non-empty id that WaterAmountPreset.find does not know throws, and the
                    // failure shows as the dialog's error.
                    requireNotNull(WaterAmountPreset.find(it))
                }
                val id = selected?.id
                val label = selected?.label
                val primitiveValue: JsonElement = id?.let(::JsonPrimitive) ?: JsonNull
                val primitiveLabel: JsonElement = label?.let(::JsonPrimitive) ?: JsonNull
                // Compares raw elements, so a key missing from base (null) differs from JsonNull
                // and is written explicitly.
                if (base["water_amount_preset_id"] != primitiveValue) put("water_amount_preset_id", primitiveValue)
                // The preset's label replaces any hand-written description.
                if (base["amount_description"] != primitiveLabel) put("amount_description", primitiveLabel)
            } else {
                setTextField(base, "amount_description", description)
                // A hand-edited description detaches the record from its stored preset.
                if (description != text(base, "amount_description").orEmpty()) put("water_amount_preset_id", JsonNull)
            }
        }
        "medication" -> {
            setTextField(base, "name", name)
            setNumberField(amount, base, "amount")
            // The unit field starts from medicationUnitLabel's text, which need not equal the
            // stored value. So this first check alone does not prove a change.
            if (unit != text(base, "unit").orEmpty()) {
                // Known aliases, with either spelling, map to one code, for example " ML " becomes
                // "ml". Other text is kept trimmed, and blank text becomes null.
                val normalized = when (unit.trim().lowercase(Locale.ROOT)) {
                    "pill", "粒" -> "pill"
                    "drop", "滴" -> "drop"
                    "ml" -> "ml"
                    "mg" -> "mg"
                    "iu" -> "iu"
                    "packet", "包" -> "packet"
                    else -> unit.trim()
                }.takeIf { value -> value.isNotEmpty() }
                // This second check against the normalized code avoids rewriting a unit whose
                // displayed label maps back to the stored value.
                if (normalized != text(base, "unit")) put("unit", normalized?.let(::JsonPrimitive) ?: JsonNull)
            }
            // New medication records get an explicit null link to a regular medication.
            if (base.isEmpty()) {
                put("regular_medication_id", JsonNull)
            }
        }
        "solid" -> {
            // Uses list equality of JSON objects, so reordering the same foods also counts as a
            // change.
            if (foods != foodItems(base)) {
                put("food_items", JsonArray(foods))
                // On an existing meal, a changed food list clears is_new_food and attempt_number,
                // so the values stored for the old list are not kept.
                if (base.isNotEmpty()) {
                    put("is_new_food", JsonNull)
                    put("attempt_number", JsonNull)
                }
            }
            setTextField(base, "amount_description", description)
        }
        else -> error("unsupported_additional_record")
    }
}

/**
 * Every field is held in rememberSaveable state, so the form survives recreation. Several state
 * holders are handed directly to child sections, which write into them.
 */
@Composable
fun AdditionalCloudRecordEditor(
    kind: String,
    event: CloudEvent?,
    busy: Boolean,
    errorMessage: String?,
    canSave: Boolean,
    onDismiss: () -> Unit,
    onSave: (CoreEventDraft, String) -> Unit,
    onDelete: (() -> Unit)?,
    foodHistory: List<CloudEvent> = emptyList(),
    babyId: String? = event?.babyId,
    extraJson: JsonObject? = null,
    birthDate: String? = null,
    fallbackTimestamp: Instant? = null,
    initialNotes: String? = null,
    forceDirty: Boolean = false,
    onDirtyChange: (Boolean) -> Unit = {},
    externalDiscardVisible: Boolean = false,
    onExternalDiscardConfirm: () -> Unit = {},
    onExternalDiscardDismiss: () -> Unit = {},
    onCloseRequest: (() -> Boolean)? = null,
    titleSuffix: String? = null,
) {
    // Event data takes priority over extraJson. With neither, an empty base makes the patch treat
    // the record as new.
    val initialJson = event?.data ?: extraJson ?: buildJsonObject { }
    // Such meals hide the time field and keep their original timestamp on save.
    val isSolidMealWithoutKnownDate = kind == "solid" && !solidMealHasKnownDate(initialJson)
    val formatter = remember { DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT) }
    // The zone id is saved so that a restored dialog formats and parses times in the zone it
    // started with.
    val zoneId = ZoneId.of(rememberSaveable { ZoneId.systemDefault().id })
    val initial = remember { event?.timestamp ?: fallbackTimestamp ?: Instant.now() }
    // New records get a random id that is kept across recreation, so repeated save attempts reuse
    // one id.
    val existingEventId = rememberSaveable { event?.id ?: UUID.randomUUID().toString() }
    val dateState = rememberSaveable { mutableStateOf(initial.atZone(zoneId).format(formatter)) }
    var date by dateState
    val amountState = rememberSaveable { mutableStateOf(text(initialJson, if (kind == "water") "water_ml" else "amount").orEmpty()) }
    var amount by amountState
    val descriptionState = rememberSaveable { mutableStateOf(text(initialJson, "amount_description").orEmpty()) }
    var description by descriptionState
    // The null versus non-null distinction decides whether the patch uses the preset or the
    // description.
    var waterPresetSelection by rememberSaveable { mutableStateOf<String?>(null) }
    val nameState = rememberSaveable { mutableStateOf(text(initialJson, "name").orEmpty()) }
    var name by nameState
    val unitState = rememberSaveable { mutableStateOf(medicationUnitLabel(text(initialJson, "unit"))) }
    var unit by unitState
    val foodsState = rememberSaveable {
        // The foods are kept as JSON text so rememberSaveable can store them; the remember on
        // foodsJson parses them back whenever the text changes.
        mutableStateOf(JsonArray(if (kind == "solid") foodItems(initialJson) else emptyList()).toString())
    }
    var foodsJson by foodsState
    // The catalog search text, and the meal details (texture, water, reactions) merged into the payload.
    val extraState = rememberSaveable { mutableStateOf("") }
    // Holds JSON object text that starts as "{}" and is merged over the patch at save.
    val extraOptionsState = rememberSaveable { mutableStateOf("{}") }
    var extraOptions by extraOptionsState
    // These three values, shared with RecentFoodsSection, track a reused meal and are cleared
    // together.
    val newFoodBeforeState = rememberSaveable { mutableStateOf<String?>(null) }
    var newFoodBefore by newFoodBeforeState
    val newFoodAppliedState = rememberSaveable { mutableStateOf<String?>(null) }
    var newFoodApplied by newFoodAppliedState
    val newFoodSelectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var newFoodSelected by newFoodSelectedState
    val foods = remember(foodsJson) { Json.parseToJsonElement(foodsJson).jsonArray.map { it.jsonObject } }
    val notesState = rememberSaveable { mutableStateOf(event?.notes ?: initialNotes.orEmpty()) }
    var notes by notesState
    val errState = rememberSaveable { mutableStateOf<String?>(null) }
    var err by errState
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }

    // The order and contents of this list define dirtiness, so a field missing from it, such as
    // the catalog search text, never marks the dialog dirty.
    fun snapshot() = listOf(date, amount, description, waterPresetSelection, name, unit, foodsJson, notes, extraOptions)
    // The same form as RecentFoodsSection's applied draft, so a reuse stays applied until a field changes.
    fun reuseSnapshot() = buildJsonObject {
        put("food_json", foodsJson)
        put("description", description)
        put("details", extraOptions)
        put("notes", notes)
    }.toString()

    // Forget an applied reuse once the reused fields no longer match it.
    LaunchedEffect(foodsJson, description, extraOptions, notes) {
        // The effect reruns whenever any of the four reused fields changes. Once they no longer
        // match the applied draft, all three reuse states are cleared.
        if (newFoodApplied != null && newFoodApplied != reuseSnapshot()) {
            newFoodBefore = null
            newFoodApplied = null
            newFoodSelected = null
        }
    }
    // The fields are joined with a NUL separator, so moving text between adjacent fields still
    // changes the string. The snapshot is saved, so dirtiness survives recreation.
    val initialState = rememberSaveable { snapshot().joinToString("\u0000") }
    val fallbackDate = initial.atZone(zoneId).toLocalDate()
    // While the typed time fails to parse, the preview keeps the initial date.
    val previewLocalDate = runCatching {
        parseRecordLocalTime(date, event?.timestamp ?: initial, zoneId).atZone(zoneId).toLocalDate()
    }.getOrDefault(fallbackDate)
    // Gives whole months from birth to the record date, or null if either date fails to parse.
    val ageMonths = birthDate?.let { runCatching { ChronoUnit.MONTHS.between(parseCloudBirthDate(it, zoneId), previewLocalDate) }.getOrNull() }
    // For solid food, ageMonths of 12 or more picks the first label, while 11 or an unknown age
    // (treated as -1) picks the second.
    val subjectLabel = if (kind == "water") "喝水" else if (kind == "solid") if ((ageMonths ?: -1L) >= 12L) "餐食" else "辅食" else "补剂"
    val category = if (kind == "water") CareCategory.WATER else if (kind == "solid") CareCategory.SOLID_FOOD else CareCategory.MEDICATION
    val saveStage: () -> Unit = {
        try {
            val now = Instant.now()
            // The patch comes first, and the meal-detail options are merged over it, so on a key
            // clash the options win.
            var payload = mergeCloudJson(
                additionalRecordPatch(kind, initialJson, amount, description, name, unit, foods, waterPresetSelection),
                Json.parseToJsonElement(extraOptions).jsonObject,
            )
            if (event == null) {
                // The patch only holds changes relative to initialJson, so a new record needs that
                // base merged underneath.
                payload = mergeCloudJson(initialJson, payload)
                if (kind in setOf("solid", "water")) {
                    // A non-empty extraJson skips the markers in additionalRecordPatch, so they
                    // are forced here. date_known keeps any value already present.
                    payload = JsonObject(
                        payload + mapOf(
                            "feed_type" to JsonPrimitive(kind),
                            "feeding_kind" to JsonPrimitive(kind),
                            "date_known" to (payload["date_known"] ?: JsonPrimitive(true)),
                        )
                    )
                }
            }
            val type = if (kind == "medication") kind else "feeding"
            // Meals with an unknown date keep their stored timestamp, because the time field is
            // hidden for them.
            val timestamp = if (isSolidMealWithoutKnownDate && event != null) {
                event.timestamp
            } else {
                parseRecordLocalTime(date, event?.timestamp, zoneId)
            }
            // Unchanged notes keep the stored value as it was, including null. Changed notes are
            // trimmed, and blank notes become null.
            val draftNotes = if (notes == event?.notes.orEmpty()) {
                event?.notes
            } else {
                notes.trim().takeIf { it.isNotEmpty() }
            }
            val draft = CoreEventDraft(type, timestamp, payload, draftNotes)
            // draft.event runs before onSave, so any exception it throws stops the save and shows
            // up in err.
            draft.event(
                event?.babyId ?: "00000000-0000-0000-0000-000000000001",
                "00000000-0000-0000-0000-000000000002",
                now,
                event,
                existingEventId,
            )
            onSave(draft, existingEventId)
        } catch (error: Exception) {
            // A null message, or Kotlin's default require message starting "Failed requirement",
            // is replaced by a fixed general message.
            err = error.message?.takeIf { !it.startsWith("Failed requirement") }
                ?: "请检查填写内容，时间不能晚于现在5分钟，备注请控制在120字以内"
        }
    }
    val dirty = snapshot().joinToString("\u0000") != initialState
    // Reports the dirty flag after every successful composition.
    SideEffect { onDirtyChange(dirty) }
    var dialogTitle = (if (event == null) "记录" else "编辑") + subjectLabel
    if (!titleSuffix.isNullOrBlank()) dialogTitle += " · $titleSuffix"
    // forceDirty lets the caller treat the dialog as dirty even when no field changed.
    val dirtyChange = dirty || forceDirty
    RecordSheet(
        dialogTitle,
        category,
        busy,
        dirtyChange,
        onDismiss,
        {
            // If onCloseRequest returns true, the caller has handled the close. Otherwise the
            // discard confirmation opens.
            if (onCloseRequest == null || !onCloseRequest()) confirmDiscard = true
        },
        err ?: errorMessage,
        {
            SaveBar(
                if (busy) "保存中…" else "保存记录",
                saveStage,
                enabled = canSave && !busy,
                deleteLabel = if (onDelete != null) "删除记录" else null,
                onDelete = onDelete,
            )
        },
    ) {
        if (!isSolidMealWithoutKnownDate) {
            // Every field edit clears err, so a stale save error disappears.
            AdditionalTextField(date, { date = it; err = null }, "时间", "record-local-time", busy)
        }
        when (kind) {
            "water" -> {
                WaterAmountChoices(
                    waterPresetSelection ?: text(initialJson, "water_amount_preset_id"),
                    {
                        err = null
                        // Deselecting sends "", which is still non-null: it clears the preset on
                        // save and keeps the description field hidden.
                        waterPresetSelection = it
                    },
                    !busy,
                )
                AdditionalTextField(amount, { amount = it; err = null }, "估计毫升数", "record-water-detail-amount", busy, decimal = true)
                // The description field stays hidden once a chip has been tapped in this session.
                if (waterPresetSelection == null) {
                    AdditionalTextField(description, { description = it; err = null }, "饮用说明", "record-water-detail-description", busy)
                }
            }
            "solid" -> {
                // A meal whose date is unknown keeps its foods as recorded; others pick from the catalog.
                if (isSolidMealWithoutKnownDate) {
                    FoodHistoricalSection(foods, busy, foodsState)
                } else {
                    FoodPickerSection(initial, event, foodHistory, babyId.orEmpty(), foods, foodsState, errState, extraState, busy, false, zoneId, dateState)
                    // Recent meals are found relative to the typed time, falling back to the
                    // initial time while that text is invalid.
                    val reference = runCatching { parseRecordLocalTime(date, event?.timestamp ?: initial, zoneId) }.getOrDefault(initial)
                    val meals = babyId?.let { recentFoodMeals(foodHistory, it, reference, event?.id) }.orEmpty()
                    if (babyId != null && meals.isNotEmpty()) {
                        // The section is shown only when history holds meals for this baby. It
                        // writes the reused values straight into these state holders.
                        RecentFoodsSection(meals, busy, newFoodSelectedState, newFoodAppliedState, foodsState, descriptionState, extraOptionsState, notesState, foodHistory, babyId, reference, newFoodBeforeState)
                    }
                }
                AdditionalCloudRecordEditorFoodSection(descriptionState, errState, busy, initialJson, extraOptionsState, birthDate.orEmpty(), initial, zoneId, event, dateState)
            }
            else -> AdditionalCloudRecordEditorMedicationSection(nameState, errState, busy, initialJson, amountState, unitState)
        }
        AdditionalTextField(notes, { notes = it; err = null }, "备注", "record-note", busy, multiline = true)
    }
    // One dialog serves both the internal close request and a caller-driven discard prompt.
    if (confirmDiscard || externalDiscardVisible) {
        // Closes the internal flag and notifies the caller only when the caller opened the dialog.
        val dismissAfterConfirm = {
            confirmDiscard = false
            if (externalDiscardVisible) onExternalDiscardDismiss()
        }
        AlertDialog(
            onDismissRequest = dismissAfterConfirm,
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    if (externalDiscardVisible) onExternalDiscardConfirm() else onDismiss()
                }) { Text("放弃") }
            },
            dismissButton = {
                TextButton(onClick = dismissAfterConfirm) { Text("继续编辑") }
            },
            title = { Text("放弃修改？") },
            text = { Text("未保存的内容将会丢失。") },
        )
    }
}

@Composable
internal fun AdditionalTextField(value: String, onValueChange: (String) -> Unit, label: String, testTag: String, busy: Boolean, decimal: Boolean = false, multiline: Boolean = false) {
    // busy disables the field. Multiline fields grow up to four lines; all others stay on a single
    // line.
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth().testTag(testTag),
        enabled = !busy,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = !multiline,
        maxLines = if (multiline) 4 else 1,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WaterAmountChoices(selected: String?, onSelect: (String) -> Unit, enabled: Boolean, tagPrefix: String? = "record-water-preset") {
    // Tapping the already selected chip sends "" to deselect it. Each chip is at least 48dp tall,
    // and its test tag appends the preset id to tagPrefix.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        WaterAmountPreset.entries.forEach { preset ->
            FilterChip(selected = selected == preset.id, onClick = { onSelect(if (selected == preset.id) "" else preset.id) }, label = { Text(preset.label) }, modifier = Modifier.heightIn(min = 48.dp).testTag("$tagPrefix-${preset.id}"), enabled = enabled)
        }
    }
}
