/*
 * Builds the bottom-sheet form that creates or edits a temperature, symptom or custom health
 * record, and turns the form into JSON for saving. The form keeps its inputs as JSON strings in
 * saveable state; `change` rewrites that string on each edit, and the `fields` map is parsed back
 * from it on the next composition. On save, `healthRecordPatch` compares `fields` against the
 * stored data and keeps only the keys whose text changed. The result is validated and passed to
 * `onSave`: a new record sends the merged full object, an edit sends just the patch. A snapshot of
 * all inputs, taken when the sheet opens, decides whether the form is dirty and whether closing
 * asks for confirmation.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.healthDataEditable
import com.briteto.babylog.cloud.model.healthJaundiceAreas
import com.briteto.babylog.cloud.model.healthJaundiceMethods
import com.briteto.babylog.cloud.model.healthRecordTypes
import com.briteto.babylog.cloud.model.healthSymptomOptions
import com.briteto.babylog.cloud.model.healthTemperatureMethods
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.optionalNumber
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.validateHealthData
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.SaveBar

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every key here is seeded into the form state as a string, whatever the record type, so `fields`
 * always holds all of them and `change` can rewrite the whole object.
 */
private val healthInputKeys = listOf(
    "celsius", "measure_method", "symptom_type", "title", "value", "measurement_method",
    "bilirubin_value", "bilirubin_unit", "doctor_notes"
)

/**
 * `uuuu` is the proleptic year; with the STRICT resolver, `yyyy` would need an era and every parse
 * would fail. STRICT also rejects dates like 2-30 instead of adjusting them.
 */
internal val healthEditTime = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Returns only changed keys; a cleared input becomes JsonNull rather than being omitted.
 * `observationAreas` of null leaves the stored areas untouched. Any type other than the three
 * handled throws IllegalStateException, which `submit` shows as the form error.
 */
fun healthRecordPatch(
    type: String,
    base: JsonObject,
    fields: Map<String, String>,
    observationAreas: Set<String>? = null
): JsonObject = buildJsonObject {
    when (type) {
        "temperature" -> {
            // Example: base celsius stored as 37.5 and the field still reads the same text, so no
            // key is written; if the field reads "38", celsius becomes 38.0.
            patchNumber(fields, base, "celsius")
            patchText(fields, base, "measure_method")
        }
        "symptom" -> {
            patchText(fields, base, "symptom_type")
            // An edited symptom type takes priority over the stored one, so switching from fever
            // to jaundice patches the jaundice keys in the same save.
            val currentType = fields["symptom_type"] ?: base.text("symptom_type")
            // Temperature keys are patched only when the stored record already holds a non-null
            // celsius; the form shows those inputs under the same condition.
            if (currentType == "fever" && base["celsius"] != null && base["celsius"] !is JsonNull) {
                patchNumber(fields, base, "celsius")
                patchText(fields, base, "measure_method")
            }
            if (currentType == "jaundice") {
                listOf(
                    "measurement_method", "bilirubin_unit", "doctor_notes"
                ).forEach { patchText(fields, base, it) }
                patchNumber(fields, base, "bilirubin_value")
                // Stored areas are read as a set, ignoring non-text entries, so a reordered but
                // equal selection writes nothing.
                val before =
                    (base["observation_areas"] as? JsonArray)?.mapNotNull {
                        (it as? JsonPrimitive)?.contentOrNull
                    }?.toSet().orEmpty()
                if (observationAreas != null && observationAreas != before) {
                    // Sorting gives the same array for the same set, whatever order the chips were
                    // tapped in.
                    put("observation_areas", JsonArray(observationAreas.sorted().map { JsonPrimitive(it) }))
                }
            }
        }
        "custom" -> {
            patchText(fields, base, "title")
            patchText(fields, base, "value")
        }
        else -> error("暂不支持编辑这类记录")
    }
}.let {
    // The cleanup below applies only to jaundice symptoms; every other patch is returned as built.
    if (type != "symptom") return@let it
    val currentType = fields["symptom_type"] ?: base.text("symptom_type")
    if (currentType != "jaundice") return@let it
    // `complete` is the record as it would look after the save; the unit and method rules use it
    // instead of the bare patch.
    val complete = mergeCloudJson(base, it)
    val isNew = base.isEmpty()
    val hasNewBilirubin = complete.optionalNumber("bilirubin_value") != null
    // A new jaundice record without a bilirubin value keeps no unit.
    val removeEmptyDefaultUnit = isNew && !hasNewBilirubin
    buildJsonObject {
        it.forEach { (key, value) ->
            if (!(removeEmptyDefaultUnit && key == "bilirubin_unit")) put(key, value)
        }
        // A new jaundice record that reaches this point with a blank method still gets "visual".
        if (isNew && complete.text("measurement_method").isNullOrBlank()) {
            put("measurement_method", "visual")
        }
        // A value with no unit, on a new record or an edit, takes the "mg/dL" the form shows.
        if (hasNewBilirubin && complete.text("bilirubin_unit").isNullOrBlank()) {
            // Also applies when the value was stored earlier but the unit is blank in the merged
            // result.
            put("bilirubin_unit", "mg/dL")
        } else if (!isNew && complete.optionalNumber("bilirubin_value") == null &&
            (it.containsKey("bilirubin_value") || it.containsKey("bilirubin_unit"))
        ) {
            // Example: an edit clears a stored value 12 mg/dL, so the patch sets bilirubin_value
            // to JsonNull; the unit is then nulled too, so a unit is not left without its value.
            put("bilirubin_unit", JsonNull)
        }
    }
}

/**
 * Skips keys absent from the form, and values equal to the stored text (a missing stored key
 * counts as ""). Otherwise it writes the trimmed text, or JsonNull when only whitespace was
 * entered.
 */
private fun JsonObjectBuilder.patchText(
    fields: Map<String, String>,
    base: JsonObject,
    key: String
) {
    // The comparison uses the untrimmed input, so adding only spaces still writes a key, though
    // its trimmed value may match the stored one.
    if (!fields.containsKey(key) || fields[key] == base.text(key).orEmpty()) return
    val value = fields.stringValue(key).trim()
    put(key, if (value.isEmpty()) JsonNull else JsonPrimitive(value))
}

/**
 * Same skip rule as `patchText`. A non-empty value must parse as a finite Double: "abc", "NaN" or
 * an overflowing "1e400" make `requireNotNull` throw IllegalArgumentException with the message
 * shown to the user.
 */
private fun JsonObjectBuilder.patchNumber(
    fields: Map<String, String>,
    base: JsonObject,
    key: String
) {
    if (!fields.containsKey(key) || fields[key] == base.text(key).orEmpty()) return
    val raw = fields.stringValue(key).trim()
    val value = if (raw.isBlank()) {
        JsonNull
    } else {
        JsonPrimitive(requireNotNull(raw.toDoubleOrNull()?.takeIf(Double::isFinite)) { "请填写有效数字" })
    }
    put(key, value)
}

/**
 * A missing key reads as "", which is what the text fields and the patch comparison expect.
 */
internal fun Map<String, String>.stringValue(key: String): String = this[key].orEmpty()

/**
 * Rebuilds the whole object from the current map plus the one new value and stores its string. The
 * `fields` map updates only after recomposition re-parses it.
 */
internal fun Map<String, String>.change(name: MutableState<String>, key: String, value: String) {
    name.value = JsonObject(mapValues { JsonPrimitive(it.value) } + (key to JsonPrimitive(value))).toString()
}

@Composable
fun HealthCloudRecordEditor(
    type: String,
    event: CloudEvent?,
    busy: Boolean,
    error: String?,
    canSave: Boolean,
    onDismiss: () -> Unit,
    onSave: (CoreEventDraft, String) -> Unit,
    onDelete: (() -> Unit)?,
    admissionTime: String? = null,
    initialData: JsonObject? = null,
    initialTimestamp: Instant? = null,
    initialNotes: String? = null,
    symptomType: String? = null,
    allowEmptySubmit: Boolean = false,
    onEditingDirtyChanged: (Boolean) -> Unit = {},
    externalDiscardVisible: Boolean = false,
    onExternalDiscardConfirm: () -> Unit = {},
    onExternalDiscardDismiss: () -> Unit = {},
    onRequestClose: (() -> Boolean)? = null,
    babyName: String? = null
) {
    // Stored event data wins over `initialData`; with neither, the form starts from an empty
    // object, which `healthRecordPatch` treats as a new record.
    val currentData = event?.data ?: initialData ?: JsonObject(emptyMap())
    // The zone id is saved, so a recreated sheet keeps reading and writing times in the zone it
    // opened with.
    val zone = ZoneId.of(rememberSaveable { ZoneId.systemDefault().id })
    val initialTime = remember {
        (event?.timestamp ?: initialTimestamp ?: Instant.now())
    }
    // A new record keeps one generated id across recreation and repeated saves, so a retried save
    // reuses the same id.
    val id = rememberSaveable { event?.id ?: UUID.randomUUID().toString() }
    val fieldsJson = rememberSaveable {
        mutableStateOf(
            buildJsonObject {
                healthInputKeys.forEach { key ->
                    var value = ""
                    // Jaundice defaults apply only to a fresh record opened for jaundice, with no
                    // event and no initial data.
                    if (type == "symptom" && event == null && initialData == null && symptomType == "jaundice") {
                        when (key) {
                            "symptom_type" -> value = "jaundice"
                            "bilirubin_unit" -> value = "mg/dL"
                            "measurement_method" -> value = "visual"
                        }
                    }
                    // Stored text overrides any default; keys absent from the data stay "" or keep
                    // their default.
                    value = currentData.text(key) ?: value
                    put(key, value)
                }
            }.toString()
        )
    }
    val fields = remember(fieldsJson.value) {
        // Recomputed only when the JSON string changes; every value is read back as primitive
        // content.
        Json.parseToJsonElement(fieldsJson.value).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }
    val areasJson = rememberSaveable {
        mutableStateOf((currentData["observation_areas"] as? JsonArray ?: JsonArray(emptyList())).toString())
    }
    val observationAreas = remember(areasJson.value) {
        // Non-string entries are dropped, so they never count as selected.
        Json.parseToJsonElement(areasJson.value).jsonArray.mapNotNull {
            (it as? JsonPrimitive)?.takeIf { value -> value.isString }?.contentOrNull
        }.toSet()
    }
    val timeValue = rememberSaveable {
        mutableStateOf(initialTime.atZone(zone).format(healthEditTime))
    }
    val notes = rememberSaveable { mutableStateOf(event?.notes ?: initialNotes.orEmpty()) }
    val formError = rememberSaveable { mutableStateOf<String?>(null) }
    val shouldConfirmDiscard = rememberSaveable { mutableStateOf(false) }
    // Saved with the other inputs, so a sheet restored after recreation still compares against
    // what it first showed, not against the restored edits. The NUL separator keeps the four
    // values from running into each other.
    val initialFormSnapshot = rememberSaveable {
        listOf(fieldsJson.value, areasJson.value, timeValue.value, notes.value).joinToString("\u0000")
    }
    val currentFormSnapshot = listOf(fieldsJson.value, areasJson.value, timeValue.value, notes.value)
        .joinToString("\u0000")
    // New records need only a known type; edits also need the stored data to pass
    // `healthDataEditable`, or every input becomes read-only.
    val supported = type in healthRecordTypes && (event == null || healthDataEditable(type, currentData))
    val category = when (type) {
        "temperature" -> CareCategory.TEMPERATURE
        "symptom" -> CareCategory.SYMPTOM
        else -> CareCategory.OTHER
    }
    val recordName = when (type) {
        "temperature" -> "体温"
        "symptom" -> "症状"
        else -> "自定义事件"
    }
    val isEditingDirty = currentFormSnapshot != initialFormSnapshot
    // Reports dirtiness after every successful composition, not only when it changes.
    SideEffect { onEditingDirtyChanged(isEditingDirty) }
    // With `allowEmptySubmit` the sheet behaves as changed even when untouched; this value is what
    // `confirmClose` receives.
    val canPressSave = isEditingDirty || allowEmptySubmit
    val action = if (event == null) "记录" else "编辑"
    val sheetTitle = buildString {
        append(action); append(recordName)
        if (!babyName.isNullOrBlank()) { append(" · "); append(babyName) }
    }

    // Checks run in order: supported type, time parse, at most 300 seconds (5 minutes) ahead of
    // now, patch building, validation of the merged record, then note length. The first failure
    // sets `formError` and `onSave` is not called.
    fun submit() {
        try {
            require(supported) { "暂不支持编辑这类记录" }
            // `parseRecordLocalTime` also receives the stored timestamp.
            val time = parseRecordLocalTime(timeValue.value, event?.timestamp, zone)
            if (time > Instant.now().plusSeconds(300)) {
                throw IllegalArgumentException("记录时间不能晚于现在5分钟")
            }
            val patch = healthRecordPatch(type, currentData, fields, observationAreas)
            validateHealthData(type, mergeCloudJson(currentData, patch), event?.data)
            // Length is counted in code points, so an emoji counts as one. An unchanged note is
            // never rejected, even if it is longer than 120.
            if (notes.value != event?.notes.orEmpty() &&
                notes.value.codePointCount(0, notes.value.length) > 120
            ) throw IllegalArgumentException("备注请控制在120字以内")
            // A new record sends the merged full object; an edit sends only the changed keys.
            val data = if (event == null) mergeCloudJson(currentData, patch) else patch
            onSave(
                CoreEventDraft(
                    type = type,
                    timestamp = time,
                    data = data,
                    notes = if (notes.value == event?.notes.orEmpty()) event?.notes
                    else notes.value.trim().takeIf { it.isNotEmpty() }
                ),
                id
            )
        } catch (throwable: Exception) {
            // A date or time that does not parse gets its own message; any other exception shows
            // its message, or a generic one when it has none.
            formError.value = when (throwable) {
                is DateTimeParseException -> "请检查记录日期和时间"
                else -> throwable.message ?: "请检查填写内容"
            }
        }
    }

    fun requestClose() {
        // `onRequestClose` returning true means the caller handled the close; otherwise, or when
        // it is null, the discard dialog opens.
        if (onRequestClose == null || !onRequestClose()) shouldConfirmDiscard.value = true
    }

    RecordSheet(
        title = sheetTitle,
        category = category,
        busy = busy,
        confirmClose = canPressSave,
        onDismiss = onDismiss,
        onDiscardRequest = ::requestClose,
        error = formError.value ?: error,
        saveBar = {
            SaveBar(
                if (busy) "保存中…" else "保存记录",
                ::submit,
                enabled = supported && canSave && !busy,
                deleteLabel = if (onDelete != null) "删除记录" else null,
                onDelete = onDelete
            )
        }
    ) {
        // Each record type shows its own inputs. All of them write through `change`, so the dirty
        // check and the patch see every edit.
        when (type) {
            "temperature" -> {
                HealthField(fields.stringValue("celsius"), {
                    fields.change(fieldsJson, "celsius", it)
                }, "体温（℃）", "healthCelsius", !supported, decimal = true)
                Spacer(Modifier.height(12.dp))
                HealthChoices(
                    healthTemperatureMethods,
                    fields.stringValue("measure_method"),
                    { fields.change(fieldsJson, "measure_method", it) },
                    category,
                    supported
                )
            }
            "symptom" -> {
                // A blank type displays as fever, but `fields` still holds the blank value until a
                // chip is chosen.
                val currentType = fields.stringValue("symptom_type").ifBlank { "fever" }
                HealthChoices(
                    healthSymptomOptions,
                    currentType,
                    { fields.change(fieldsJson, "symptom_type", it) },
                    category,
                    supported
                )
                Spacer(Modifier.height(12.dp))
                // As the patch does, a fever shows its temperature only when the stored record has one.
                if (currentType == "fever" && currentData["celsius"] != null && currentData["celsius"] !is JsonNull) {
                    HealthField(
                        fields.stringValue("celsius"), {
                            fields.change(fieldsJson, "celsius", it)
                        }, "体温（℃）", "healthCelsius", !supported, decimal = true
                    )
                    Spacer(Modifier.height(12.dp))
                    HealthChoices(
                        healthTemperatureMethods,
                        fields.stringValue("measure_method"),
                        { fields.change(fieldsJson, "measure_method", it) },
                        category,
                        supported
                    )
                } else if (currentType == "jaundice") {
                    HealthChoices(
                        healthJaundiceMethods,
                        fields.stringValue("measurement_method").ifBlank { "visual" },
                        { fields.change(fieldsJson, "measurement_method", it) },
                        category,
                        supported
                    )
                    Spacer(Modifier.height(8.dp))
                    HealthField(
                        fields.stringValue("bilirubin_value"), {
                            fields.change(fieldsJson, "bilirubin_value", it)
                        }, "胆红素（可不填）", "healthBilirubin", !supported, decimal = true
                    )
                    Spacer(Modifier.height(8.dp))
                    // The stored value "umol/L" differs from its label "µmol/L"; only the first of
                    // each pair is saved.
                    HealthChoices(
                        listOf("mg/dL" to "mg/dL", "umol/L" to "µmol/L"),
                        fields.stringValue("bilirubin_unit").ifBlank { "mg/dL" },
                        { fields.change(fieldsJson, "bilirubin_unit", it) },
                        category,
                        supported
                    )
                    Spacer(Modifier.height(8.dp))
                    HealthField(
                        fields.stringValue("doctor_notes"), {
                            fields.change(fieldsJson, "doctor_notes", it)
                        }, "医嘱备注（可不填）", "healthDoctor", !supported, multiline = true
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("观察部位", style = MaterialTheme.typography.labelMedium)
                    // Areas are laid out four per row. Each chip writes a new sorted array, so
                    // toggling an area on and then off returns the same string.
                    healthJaundiceAreas.chunked(4).forEach { rowAreas ->
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            rowAreas.forEach { (value, label) ->
                                val selected = value in observationAreas
                                FilterChip(
                                    selected = selected, enabled = supported, onClick = {
                                        areasJson.value = JsonArray(
                                            (if (selected) observationAreas - value else observationAreas + value)
                                                .sorted().map { JsonPrimitive(it) }
                                        ).toString()
                                    },
                                    label = { Text(label, maxLines = 1) }
                                )
                            }
                        }
                    }
                }
            }
            "custom" -> {
                HealthField(
                    fields.stringValue("title"), {
                        fields.change(fieldsJson, "title", it)
                    }, "事件名称", "healthTitle", !supported
                )
                Spacer(Modifier.height(8.dp))
                HealthField(
                    fields.stringValue("value"), {
                        fields.change(fieldsJson, "value", it)
                    }, "内容（可不填）", "healthValue", !supported
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The time is typed in `healthEditTime` format and is parsed only on submit.
        HealthField(
            value = timeValue.value,
            onValueChange = { timeValue.value = it },
            label = "记录时间",
            testTag = "healthTime",
            readOnly = !supported
        )
        Spacer(Modifier.height(8.dp))
        HealthField(
            notes.value, { notes.value = it }, "备注（可选）", "healthNotes", !supported,
            multiline = true
        )
    }
    // Opens for an internal close request or when the caller raises it. Both buttons clear the
    // internal flag. Confirming calls the external callback when the caller opened the dialog, and
    // `onDismiss` otherwise.
    if (shouldConfirmDiscard.value || externalDiscardVisible) {
        AlertDialog(
            onDismissRequest = {
                shouldConfirmDiscard.value = false
                if (externalDiscardVisible) onExternalDiscardDismiss()
            },
            confirmButton = {
                TextButton(onClick = {
                    shouldConfirmDiscard.value = false
                    if (externalDiscardVisible) onExternalDiscardConfirm() else onDismiss()
                }) { Text("放弃修改") }
            },
            dismissButton = {
                TextButton(onClick = {
                    shouldConfirmDiscard.value = false
                    if (externalDiscardVisible) onExternalDiscardDismiss()
                }) { Text("继续填写") }
            }, title = { Text("放弃未保存修改？") },
            text = { Text("当前内容尚未保存，确认后不会写入婴记。") }
        )
    }
}

@Composable
internal fun HealthChoices(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    category: CareCategory,
    enabled: Boolean
) {
    // Options are laid out three per row, and each row is a separate `ChoiceTiles` with the same
    // selection and callback.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items.chunked(3).forEach { row ->
            ChoiceTiles(row, selected, onSelect, category, enabled = enabled)
        }
    }
}

@Composable
internal fun HealthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    readOnly: Boolean,
    decimal: Boolean = false,
    multiline: Boolean = false
) {
    // `readOnly` disables the field instead of only locking the text. `decimal` changes only the
    // keyboard, so non-numbers still reach `patchNumber`. Multiline fields grow to four lines.
    OutlinedTextField(
        value, onValueChange, Modifier
            .fillMaxWidth()
            .testTag(testTag), enabled = !readOnly, label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal
            else KeyboardType.Text
        ), singleLine = !multiline, maxLines = if (multiline) 4 else 1
    )
}
