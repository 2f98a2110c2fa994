/*
 * Renders the temperature part of a health record form: a Celsius input, a measuring-method picker
 * and, once the record time can be parsed, a banner with the assessment of the entered reading.
 * Edits to either input go into formJson through fields.change and clear localError. The
 * assessment is recomputed on every composition from the current fields, the timestamp state, the
 * zone and babyBirthDate. It is never stored, so it tracks whatever the inputs currently hold.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.HealthTemperatureAssessment
import com.briteto.babylog.cloud.model.HealthTemperatureLevel
import com.briteto.babylog.cloud.model.assessHealthTemperature
import com.briteto.babylog.cloud.model.healthTemperatureMethods
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.StatusBanner
import java.time.Instant
import java.time.ZoneId

internal class TemperatureFields(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
    private val category: CareCategory,
    private val original: CloudEvent?,
    private val zone: ZoneId?,
    private val timestamp: MutableState<String>,
    private val babyBirthDate: String?
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val celsius = fields.stringValue("celsius")
        val onCelsiusChange = remember(formJson, fields, localError) {
            { it: String ->
                fields.change(formJson, "celsius", it)
                localError.value = null
            }
        }
        HealthField(celsius, onCelsiusChange, "体温（°C）", "record-temperature-value", busy, true, false)
        val methods = healthTemperatureMethods
        val measureMethod = fields.stringValue("measure_method")
        val onMethodChange = remember(formJson, fields, localError) {
            { it: String ->
                fields.change(formJson, "measure_method", it)
                localError.value = null
            }
        }
        HealthChoices(methods, measureMethod, onMethodChange, category, !busy)
        // A stored method that is no longer offered is kept; tell the user they may pick a current one.
        if (!fields.stringValue("measure_method").isBlank() &&
            healthTemperatureMethods.none { it.first == fields.stringValue("measure_method") }
        ) {
            Text("原测温方式已保留，可选择本次确认的方式。", style = MaterialTheme.typography.bodySmall)
        }
        // Any failure while parsing, including the exception that zone!! throws when zone is null,
        // is caught and yields null. A null time skips the assessment and the banner entirely.
        val time: Instant? = runCatching {
            parseRecordLocalTime(
                timestamp.value,
                original?.timestamp,
                zone!!
            )
        }.getOrNull()
        val assessment: HealthTemperatureAssessment? =
            time?.let {
                assessHealthTemperature(
                    fields.stringValue("celsius").toDoubleOrNull(),
                    fields.stringValue("measure_method"),
                    babyBirthDate,
                    it,
                    zone!!
                )
            }
        if (assessment != null) {
            StatusBanner(
                assessment.level.message,
                tone = if (assessment.level == HealthTemperatureLevel.BELOW_REFERENCE) BannerTone.INFO else BannerTone.WARNING,
            )
            // The ear-temperature caution can only appear together with a banner, because it sits
            // inside the non-null assessment branch.
            if (assessment.showsYoungInfantEarCaution) {
                Text(
                    "6个月以内宝宝耳道较小，耳温读数可能不够准确，可按体温计说明复测。",
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
