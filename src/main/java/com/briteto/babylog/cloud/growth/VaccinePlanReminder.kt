/*
 * Holds one reminder date for a baby's vaccine plan.
 */
package com.briteto.babylog.cloud.growth

import java.time.LocalDate

data class VaccinePlanReminder(
    val planId: String,
    val babyId: String,
    val date: LocalDate,
    val resourceRevision: String
)
