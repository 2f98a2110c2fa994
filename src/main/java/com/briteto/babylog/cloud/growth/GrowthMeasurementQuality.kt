/*
 * Builds warning notes for a growth overview, keyed by event id, in three passes over the
 * measurements. The first flags weights large enough to look like grams, the second flags days
 * with several measurements, and the third flags length drops between consecutive days. Notes
 * accumulate in one map, so an event can collect several notes in pass order.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.text

object GrowthMeasurementQuality {
    fun notes(data: GrowthOverviewData): Map<String, List<String>> {
        val result = mutableMapOf<String, MutableList<String>>()
        fun add(measurement: GrowthMeasurement, note: String) {
            result.getOrPut(measurement.event.id) { mutableListOf() } += note
        }

        data.measurements.forEach { measurement ->
            val weight = measurement.value(GrowthMetric.WEIGHT)?.takeIf { it >= 100.0 }
            if (weight != null) {
                // Any weight of 100 or more is flagged; 3500 becomes 3.5 kg and gets the converted
                // hint, while 50000 gives 50 kg, falls outside 1–30 and gets the generic hint.
                val kgValue = weight / 1000
                val suggestion = when {
                    kgValue in 1.0..30.0 ->
                        "若原单位为克，换算后为${GrowthPresentation.number(kgValue)} kg；请核对后编辑。"
                    else -> "请核对原记录。"
                }
                add(measurement, "体重数值较大，请核对是否把克填写成了千克。$suggestion")
            }
        }

        val trendPoints = GrowthPresentation.trendPoints(data, GrowthMetric.WEIGHT) +
            GrowthPresentation.trendPoints(data, GrowthMetric.LENGTH) +
            GrowthPresentation.trendPoints(data, GrowthMetric.HEAD)
        // Only days with more than one measurement qualify, and each trend point on such a day is
        // noted once, deduplicated by event id.
        data.measurements.groupBy(GrowthMeasurement::date)
            .filterValues { it.size > 1 }
            .values
            .forEach { sameDay ->
                trendPoints.filter { it.date == sameDay.first().date }
                    .distinctBy { it.event.id }
                    .forEach { add(it, "同日有多次测量，趋势优先使用医院 / 儿保记录；其他原始记录仍保留。") }
            }

        // Per day, prefer clinic/hospital records over unspecified ones over home ones, then the latest.
        data.measurements.groupBy(GrowthMeasurement::date)
            .values
            .map { sameDay ->
                sameDay.maxWith(
                    compareBy<GrowthMeasurement> {
                        when (text(it.event.data, "measurement_source")) {
                            "hospital", "clinic" -> 3
                            "home" -> 1
                            else -> 2
                        }
                    }.thenBy { it.event.timestamp }.thenBy { it.event.updatedAt }
                )
            }
            .sortedBy { it.date }
            .zipWithNext()
            .forEach { (previous, current) ->
                val previousLength = previous.value(GrowthMetric.LENGTH)
                val currentLength = current.value(GrowthMetric.LENGTH)
                // Only a decrease between the chosen records of adjacent dates is noted, on the
                // later one: 70.0 then 67.5 cm (−2.5) gets the retest-at-checkup note, while 70.0
                // then 69.0 gets the milder one.
                if (previousLength != null && currentLength != null && currentLength < previousLength) {
                    add(
                        current,
                        if (currentLength - previousLength <= -2.0) {
                            "身长较上次低，建议儿保时复测并确认测量方式。"
                        } else {
                            "婴儿身长测量容易有误差，可下次复测确认。"
                        }
                    )
                }
            }
        return result
    }
}
