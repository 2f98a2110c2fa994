/*
 * Wraps one cloud event with its date and age, and reads growth values from the event's JSON data
 * for charting. value parses a metric's field. x picks the axis, either length or age in months.
 * reference checks the age window, then asks the chosen standard for the row at that axis.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text
import java.time.LocalDate
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

data class GrowthMeasurement(
    val event: CloudEvent,
    val date: LocalDate,
    val age: GrowthAge
) {
    /**
     * Only a non-string, finite, positive number counts; a quoted "3.2", a 0 or a missing field
     * yields null.
     */
    fun value(metric: GrowthMetric): Double? = (event.data[metric.field] as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.doubleOrNull
        ?.takeIf { it.isFinite() && it > 0.0 }

    val source: String?
        get() = when (text(event.data, "measurement_source")) {
            "home" -> "家里测"
            "clinic", "hospital" -> "医院/儿保测"
            else -> null
        }

    // Chart x-axis value: length for weight-for-length, otherwise age in months (average month length in days).
    fun x(metric: GrowthMetric): Double? = when (metric) {
        GrowthMetric.WEIGHT_LENGTH -> value(GrowthMetric.LENGTH)
        else -> age.referenceDays?.div(30.4375)
    }

    fun reference(
        metric: GrowthMetric,
        sex: String?,
        standard: GrowthReferenceStandard = GrowthReferenceStandard.CHINA_2022
    ): GrowthReferenceRow? {
        // Age-based references only cover the first 24 months.
        if (metric != GrowthMetric.WEIGHT_LENGTH) {
            val months = age.referenceDays?.div(30.4375) ?: return null
            // At 30.4375 days per month, 24 months is about 730.5 days; a negative or later age
            // gets no row.
            if (months !in 0.0..24.0) return null
        }
        val axis = x(metric) ?: return null
        return standard.row(metric, sex, axis)
    }
}
