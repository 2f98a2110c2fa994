/*
 * Names a selected fact metric, optionally narrowed to one date; previous defaults to false.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsFactMetric
import java.time.LocalDate

 data class StatsEvidenceSelection(
    val metric: StatsFactMetric,
    val date: LocalDate? = null,
    val previous: Boolean = false,
)
