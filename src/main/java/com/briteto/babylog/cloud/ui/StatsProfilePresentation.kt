/*
 * Captures the profile settings a stats result depends on. statsProfilePresentation builds them
 * from a CloudBaby, and accepts then requires the result to match the baby id, birth date,
 * poop-only flag and zone id.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.BasicStats
import java.time.LocalDate
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import java.time.ZoneId

 data class StatsProfilePresentation(
    val birthDate: LocalDate?,
    val poopOnly: Boolean,
    val zoneId: String,
) {
    /** 결과가 이 아기와 현재 프로필 설정(생일, 대변 전용, 시간대)으로 계산된 것인지 확인한다. */
    fun accepts(result: BasicStats, babyId: String): Boolean =
        result.babyId == babyId &&
            result.babyBirthDate == birthDate &&
            result.poopOnly == poopOnly &&
            result.zoneId == zoneId
}

internal fun statsProfilePresentation(
    baby: CloudBaby,
    zone: ZoneId = ZoneId.systemDefault(),
): StatsProfilePresentation {
    // An unparsable birth date becomes null instead of throwing, so accepts then only matches a
    // result whose birth date is also null.
    val birthDate: LocalDate? = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
    // poopOnly is true only when diaper_tracking_scope is exactly "poop_only".
    return StatsProfilePresentation(
        birthDate = birthDate,
        poopOnly = baby.raw.text("diaper_tracking_scope") == "poop_only",
        zoneId = zone.id,
    )
}
