/*
 * Renders the vaccine part of a record form: a catalog button, fields for name, dose, manufacturer
 * and batch, tappable past manufacturers, and a note. Every change rebuilds one JSON object from
 * the `fields` snapshot plus the edited key and stores it in `formJson`. Values always go in as
 * JSON strings. A name edit may also clear `catalog_vaccine_id`. Name edits, dose edits and picked
 * suggestions reset `localError`. Typing a manufacturer or batch does not reset it.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.ui.BabyLogTheme
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * `busy` disables every button and is passed on to every field. `manufacturerSuggestions` decides
 * whether the suggestion block is drawn at all.
 */
internal class VaccineFormSection(
    private val busy: Boolean,
    private val catalogOpen: MutableState<Boolean>,
    private val fields: Map<String, String>,
    private val formJson: MutableState<String>,
    private val localError: MutableState<String?>,
    private val manufacturerSuggestions: List<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            OutlinedButton(
                onClick = { catalogOpen.value = true },
                modifier = Modifier.fillMaxWidth().testTag("record-vaccine-catalog"),
                enabled = !busy,
            ) { Text("常见接种疫苗") }

            GrowthField(fields.enteredValue("name"), { value ->
                // Keep the stored catalog id only while the name still matches that preset exactly.
                val catalogVaccineId = fields.enteredValue("catalog_vaccine_id")
                    .takeIf { it == GrowthVaccineCatalog.exactMatch(value)?.id }
                    .orEmpty()
                // Both overrides sit on the right, so they replace the old name and id and keep
                // every other field.
                val merged = fields.mapValues { JsonPrimitive(it.value) } + mapOf(
                    "name" to JsonPrimitive(value),
                    "catalog_vaccine_id" to JsonPrimitive(catalogVaccineId),
                )
                formJson.value = JsonObject(merged).toString()
                localError.value = null
            }, "疫苗名称", "record-vaccine-name", busy)

            // The numeric flag affects only the input field. The dose is still stored as a string
            // primitive, and an empty entry stores "".
            GrowthField(fields.enteredValue("dose_number"), { value ->
                (fields.mapValues { JsonPrimitive(it.value) } + mapOf("dose_number" to JsonPrimitive(value)))
                    .also { formJson.value = JsonObject(it).toString() }
                localError.value = null
            }, "第几剂（选填）", "record-vaccine-dose", busy, numeric = true)

            // Free typing here replaces the manufacturer exactly like choosing a suggestion,
            // except that the error is not cleared.
            GrowthField(fields.enteredValue("manufacturer"), { value ->
                formJson.value = JsonObject(
                    fields.mapValues { JsonPrimitive(it.value) } + mapOf("manufacturer" to JsonPrimitive(value)),
                ).toString()
            }, "厂家（选填）", "record-vaccine-manufacturer", busy)

            // An empty list hides both the label and the buttons.
            if (manufacturerSuggestions.isNotEmpty()) {
                Text(
                    "历史厂家",
                    style = MaterialTheme.typography.labelMedium,
                    color = BabyLogTheme.colors.secondaryText,
                )
                // The list index is part of each test tag, so tags follow list order. Repeated
                // names each get their own button.
                manufacturerSuggestions.forEachIndexed { index, manufacturer ->
                    TextButton(
                        onClick = {
                            selectManufacturer(manufacturer, fields, formJson, localError)
                        },
                        enabled = !busy,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("vaccine-manufacturer-suggestion-$index"),
                    ) {
                        Text(manufacturer)
                    }
                }
            }

            // Stored as typed; an empty value writes "" rather than removing the key.
            GrowthField(fields.enteredValue("batch_number"), { value ->
                formJson.value = JsonObject(
                    fields.mapValues { JsonPrimitive(it.value) } + mapOf("batch_number" to JsonPrimitive(value)),
                ).toString()
            }, "批号（选填）", "record-vaccine-batch", busy)

            Text(
                "按接种凭证填写；具体程序以接种门诊确认为准。",
                style = MaterialTheme.typography.bodySmall,
            )
    }

    /**
     * The parameters have the same names as the class properties and receive those same objects
     * from the suggestion buttons. The manufacturer value replaces the old one, and the error is
     * cleared.
     */
    private fun selectManufacturer(
        manufacturer: String,
        fields: Map<String, String>,
        formJson: MutableState<String>,
        localError: MutableState<String?>,
    ) {
        formJson.value = JsonObject(
            fields.mapValues { JsonPrimitive(it.value) } + mapOf("manufacturer" to JsonPrimitive(manufacturer)),
        ).toString()
        localError.value = null
    }
}
