/*
 * Holds the measurements, milestone summary, vaccine events and total record count for one
 * overview.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent

data class GrowthOverviewData(
    val measurements: List<GrowthMeasurement>,
    val milestones: MilestoneSummary,
    val vaccines: List<CloudEvent>,
    val totalMeasurementRecords: Int
)
