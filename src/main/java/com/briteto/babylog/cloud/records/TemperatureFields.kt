package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.TextStyle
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

/**
 * Renders temperature entry: the value, the measurement method, a note for a kept method, and a
 * banner once the time parses and an assessment exists.
 */
private class TemperatureFields(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
    private val category: CareCategory,
    private val original: CloudEvent?,
    private val zone: ZoneId?,
    private val timestamp: MutableState<String>,
    private val babyBirthDate: String?
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the caller left the scope's change bits unset, the composer is asked directly, so
        // the skip check below knows whether scope changed.
        var dirty = changed
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Nothing to recompose when the inputs are stable and the composer allows skipping.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2085614250,
                    dirty,
                    -1,
                    "com.briteto.babylog.cloud.records.HealthCloudRecordEditor.<anonymous>.<anonymous> (HealthCloudRecordEditor.kt:130)"
                )
            }
            val celsius = editorInput(fields, "celsius")
            composer.startReplaceGroup(-1746271574)
            // Editing the value clears localError, so the callback must also be rebuilt when
            // localError changes.
            val invalidCelsius =
                composer.changed(formJson) or composer.changedInstance(fields) or composer.changed(localError)
            var onCelsiusChange = composer.rememberedValue()
            if (invalidCelsius || onCelsiusChange === Composer.Empty) {
                onCelsiusChange = { it: String ->
                    changeField(fields, formJson, "celsius", it)
                    localError.value = null
                }
                composer.updateRememberedValue(onCelsiusChange)
            }
            composer.endReplaceGroup()
            HealthField(
                celsius,
                onCelsiusChange as Function1<String, Unit>,
                "体温（°C）",
                "record-temperature-value",
                busy,
                true,
                false,
                composer,
                200064,
                64
            )
            // Each entry's first element is the stored method key, the same value compared against
            // measure_method below.
            val methods = healthTemperatureMethods
            val measureMethod = editorInput(fields, "measure_method")
            composer.startReplaceGroup(-1746271574)
            val invalidMethod =
                composer.changed(formJson) or composer.changedInstance(fields) or composer.changed(localError)
            var onMethodChange = composer.rememberedValue()
            if (invalidMethod || onMethodChange === Composer.Empty) {
                onMethodChange = { it: String ->
                    changeField(fields, formJson, "measure_method", it)
                    localError.value = null
                }
                composer.updateRememberedValue(onMethodChange)
            }
            composer.endReplaceGroup()
            HealthChoices(
                methods,
                measureMethod,
                onMethodChange as Function1<String, Unit>,
                category,
                !busy,
                composer,
                0
            )
            // The note sits in its own replace group, so showing or hiding it does not shift the
            // slots of the calls after it.
            composer.startReplaceGroup(1474443441)
            // A stored method that is no longer offered is kept; tell the user they may pick a current one.
            if (!editorInput(fields, "measure_method").isBlank() &&
                healthTemperatureMethods.none { it.first == editorInput(fields, "measure_method") }
            ) {
                Text(
                    "原测温方式已保留，可选择本次确认的方式。",
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodySmall,
                    composer,
                    6,
                    0,
                    65534
                )
            }
            composer.endReplaceGroup()
            // If zone is null, zone!! throws here. runCatching turns that, and any parse failure,
            // into a null time, so the banner is skipped instead of crashing.
            val time: Instant? = runCatching {
                parseRecordLocalTime(
                    timestamp.value,
                    original?.timestamp,
                    zone!!
                )
            }.getOrNull()
            // This runs only when time parsed, which means zone was non-null above, so zone!!
            // inside cannot throw. Celsius text that does not parse becomes null; for example
            // "37,5" gives null and "38.2" gives 38.2.
            val assessment: HealthTemperatureAssessment? =
                time?.let {
                    assessHealthTemperature(
                        editorInput(fields, "celsius").toDoubleOrNull(),
                        editorInput(fields, "measure_method"),
                        babyBirthDate,
                        it,
                        zone!!
                    )
                }
            if (assessment != null) {
                // BELOW_REFERENCE is shown with the informational tone. Every other level uses the
                // warning tone.
                StatusBanner(
                    assessment.level.message,
                    null,
                    if (assessment.level == HealthTemperatureLevel.BELOW_REFERENCE) BannerTone.INFO else BannerTone.WARNING,
                    null,
                    false,
                    null,
                    composer,
                    0,
                    58
                )
                // The ear caution is conditional, so it gets its own group and later slots stay
                // stable.
                composer.startReplaceGroup(1474465138)
                // The extra caution text appears only when the assessment sets this flag, on top
                // of the banner above.
                if (assessment.showsYoungInfantEarCaution) {
                    val bodySmall: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodySmall
                    Text(
                        "6个月以内宝宝耳道较小，耳温读数可能不够准确，可按体温计说明复测。",
                        null,
                        BabyLogTheme.getColors(composer, 6).secondaryText,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        bodySmall,
                        composer,
                        6,
                        0,
                        65530
                    )
                }
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
