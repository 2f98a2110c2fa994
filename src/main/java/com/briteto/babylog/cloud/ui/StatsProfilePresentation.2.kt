package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import java.time.LocalDate
import java.time.ZoneId

internal fun statsProfilePresentation(
    baby: CloudBaby,
    zone: ZoneId = ZoneId.systemDefault(),
): StatsProfilePresentation {
    // A birth date that fails to parse becomes null instead of failing the whole presentation.
    val birthDate: LocalDate? = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
    return StatsProfilePresentation(
        birthDate = birthDate,
        poopOnly = baby.raw.text("diaper_tracking_scope") == "poop_only",
        zoneId = zone.id,
    )
}
