/*
 * Derives section counts, unfinished section labels and whether to show the profile entry from age
 * and per-section flags.
 */
package com.briteto.babylog.cloud.baseline

data class BaselineProgress(
    val ageMonths: Int,
    val recentMeasurement: Boolean,
    val vaccineContext: Boolean,
    val milestoneRecorded: Boolean,
    val hasBirthMeasurement: Boolean,
    val historyComplete: Boolean,
) {
    /**
     * The milestone section exists from three months: at ageMonths 2 totals are 2 and
     * milestoneRecorded is ignored everywhere.
     */
    val totalSections: Int = if (ageMonths >= 3) 3 else 2
    val completedSections: Int =
        (if (recentMeasurement) 1 else 0) +
            (if (vaccineContext) 1 else 0) +
            (if (ageMonths >= 3 && milestoneRecorded) 1 else 0)
    val remainingSections: List<String> =
        listOfNotNull(
            "身长体重".takeUnless { recentMeasurement },
            "疫苗进度".takeUnless { vaccineContext },
            "里程碑".takeIf { ageMonths >= 3 && !milestoneRecorded },
        )
    val showProfileEntry: Boolean = ageMonths >= 2 && remainingSections.isNotEmpty()
}
